/*
 * Extracts every entry of one zip archive below a target folder. unzip reads the entries in order
 * and creates the folders for directory entries. For file entries it creates the parent folders
 * and streams the bytes through copy. Any IOException stops the extraction, is logged through
 * ZLogger and makes unzip return false; entries written before it stay on disk.
 */
package com.teltario.livedemoservice.tool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extracts a zip file into a folder, keeping its folder structure.
 */
public class Decompress {

	private static final String LOG_TAG = "LiveDemoSrv3:Decompress";

	private final String mZipFile;
	private final String mLocation;

	public Decompress(String zipFile, String location) {
		mZipFile = zipFile;
		mLocation = location;
	}

	/**
	 * Returns false when the zip cannot be read or an entry cannot be written.
	 */
	public boolean unzip() {
		File dir = new File(mLocation);
		try (ZipInputStream zin = new ZipInputStream(new FileInputStream(mZipFile))) {
			ZipEntry ze;
			while ((ze = zin.getNextEntry()) != null) {
				File out = new File(dir, ze.getName());
				if (ze.isDirectory()) {
					out.mkdirs();
				} else {
					out.getParentFile().mkdirs();
					// copy reads zin only up to the end of the current entry, because
					// ZipInputStream reports end of stream per entry; closeEntry then moves on to
					// the next one.
					copy(zin, out);
				}
				zin.closeEntry();
			}
			return true;
		} catch (IOException e) {
			ZLogger.e(LOG_TAG, e);
			return false;
		}
	}

	private static void copy(InputStream in, File out) throws IOException {
		try (OutputStream os = new FileOutputStream(out)) {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				os.write(buf, 0, n);
			}
		}
	}
}
