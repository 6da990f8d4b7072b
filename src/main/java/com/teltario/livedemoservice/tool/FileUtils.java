/*
 * Helpers for an update service's file handling: unzipFiles extracts an update archive into a temp
 * folder and then copies it into a destination taken from a map, and cleanUpdateFile deletes the
 * update leftovers. Other helpers walk, zip, copy, clean and list directory trees. getFileList
 * fills the two static lists and doZipFiles reads them right after calling it, so both lists are
 * shared by every caller and reset on each walk. Deletion comes in two styles: deleteFile ignores
 * failures, while cleanDirectory, forceDelete and deleteDirectory call each other recursively and
 * throw IOException.
 */
package com.teltario.livedemoservice.tool;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileUtils {
	private static final String LOG_TAG = "LiveDemoSrv3:FileUtils";
	/**
	 * Doubles as getFileList's queue of folders still to visit; it starts with the root and ends
	 * holding every folder reached.
	 */
	public static ArrayList<String> mFolderList = new ArrayList<String>(); 
	/**
	 * Paths of plain files found by the last getFileList call; doZipFiles zips exactly these.
	 */
	public static ArrayList<String> mFileList = new ArrayList<String>(); 
	//Unzip the update files to system follder.
	public static boolean unzipFiles(String path_src, String tempPath, Map<String, String> UpdateMap) {
		if(ZLogger.isDebug) {
			ZLogger.d(LOG_TAG, "(unzipFiles) path_src:[" + path_src + "], tempPath:[" + tempPath + "]");
		}
		boolean success = true;
		String file_temp = tempPath;
		// Built before file_temp gets its subfolder suffix, so the archive is read from tempPath
		// itself.
		String file_src = file_temp + path_src;
		String file_dest = UpdateMap.get(path_src);

		if(path_src.equals("xml.zip")) {
			file_temp += "XML/";
		} else {
			file_temp += file_dest.substring(file_dest.lastIndexOf('/') + 1) + "/";
		}
		
		File destFile = new File(file_dest);
		File srcFile = new File(file_temp);

		if(ZLogger.isDebug) {
			ZLogger.d(LOG_TAG, "(unzipFiles) file_dest = [" + file_dest + "] is [" + (destFile.exists() ? "exist" : "not exist") + "]");
			ZLogger.d(LOG_TAG, "(unzipFiles) file_temp = [" + file_temp + "] is [" + (srcFile.exists() ? "exist" : "not exist") + "]");
		}

		// mkdir creates only the last level, so tempPath itself has to exist already.
		if (!srcFile.exists()) {
			srcFile.mkdir();
			if(ZLogger.isDebug) {
                ZLogger.d(LOG_TAG, "(unzipFiles) srcFile = [" + file_temp + "] is [" + (srcFile.exists() ? "exist" : "not exist") + "]");
            }
        }

		if (!destFile.exists()) {
			destFile.mkdir();
			if(ZLogger.isDebug) {
                ZLogger.d(LOG_TAG, "(unzipFiles) destFile = [" + file_dest + "] is [" + (destFile.exists() ? "exist" : "not exist") + "]");
            }
		}

		Utils.ChangeMod(destFile.getPath(), "775");

		Decompress decompress = new Decompress(file_src, file_temp);
		if(decompress.unzip()) {
			// Copying runs only after a successful extraction; if the extract folder is missing,
			// the result stays true with nothing copied.
			if (srcFile.exists()) {				
				try {
					Utils.CopyDir(srcFile, destFile);
				} catch (IOException e) {
					success = false;
					ZLogger.e(LOG_TAG, e);
				}
			}
		} else {
			success = false;
		}
		
		if(ZLogger.isDebug) {
			ZLogger.d(LOG_TAG, "(unzipFiles) success = [" + success + "]");
		}
		
		return success;
	}
	
	/**
	 * Removes the service APK copy in the hidden partition and both the offline and online update
	 * temp folders, each only if present; delete results are not checked.
	 */
	public static void cleanUpdateFile() {
		if(ZLogger.isDebug) {
            ZLogger.d(LOG_TAG, "(cleanUpdateFile) start ...");
        }
		File file_serviec_apk = new File(Const.Hidden_Partition_Media_Path + "/m_AsusLiveDemoService.apk");
		if(ZLogger.isDebug) {
            ZLogger.d(LOG_TAG, "(cleanUpdateFile) file_serviec_apk = [" + file_serviec_apk.getAbsolutePath() + "]");
        }
		
		File file_off = new File(Const.UPDATE_TEMP_PATH_OFFLINE);
		if(ZLogger.isDebug) {
            ZLogger.d(LOG_TAG, "(cleanUpdateFile) file_off = [" + file_off.getAbsolutePath() + "]");
        }
		
		File file_online = new File(Const.UPDATE_TEMP_PATH);
		if(ZLogger.isDebug) {
            ZLogger.d(LOG_TAG, "(cleanUpdateFile) file_online = [" + file_online.getAbsolutePath() + "]");
        }
		
		if (file_serviec_apk != null && file_serviec_apk.exists()) {
			if(ZLogger.isDebug) {
                ZLogger.d(LOG_TAG, "(cleanUpdateFile) file_serviec_apk.delete()");
            }
			file_serviec_apk.delete();
		}
		
		// list() is non-null only for an existing, readable directory. deleteFile removes the
		// folder with everything in it.
		if (file_off != null && file_off.exists() && file_off.list() != null) {
			if(ZLogger.isDebug) {
                ZLogger.d(LOG_TAG, "(cleanUpdateFile) deleteFile(file_off)");
            }
			deleteFile(file_off);
		}
		
		if (file_online != null && file_online.exists() && file_online.list() != null) {
			if(ZLogger.isDebug) {
                ZLogger.d(LOG_TAG, "(cleanUpdateFile) deleteFile(file_online)");
            }
			deleteFile(file_online);
		}		
	}

	/**
	 * Breadth-first walk without recursion; folders that cannot be listed are skipped. Example:
	 * root /a holding file x and folder b with file y ends with mFolderList [/a, /a/b] and
	 * mFileList [/a/x, /a/b/y].
	 */
	public static void getFileList(String srcParentPath){
		if(ZLogger.isDebug) {
			ZLogger.d(LOG_TAG, "(getFileList) srcParentPath:[" + srcParentPath + "]");
		}
		
		mFolderList.clear();
		mFileList.clear();
		mFolderList.add(srcParentPath);
		
		// size() is read again on each pass, so folders appended inside the loop are visited too.
		for(int index = 0; index < mFolderList.size(); index++){
			File srcF = new File(mFolderList.get(index));
			File[] allfiles = srcF.listFiles();
			
			if(allfiles != null){
				for(int i = 0; i < allfiles.length; i++){
					if(allfiles[i].isDirectory()){
						mFolderList.add(allfiles[i].getPath());
					}else{
						mFileList.add(allfiles[i].getPath());
					}
				}
			}
		}
			
		if(ZLogger.isDebug) {
			ZLogger.d(LOG_TAG, "(getFileList) [===============================================================]");
			for(int i = 0; i < mFileList.size(); i++){
				String sFile = mFileList.get(i);
				ZLogger.d(LOG_TAG, "(getFileList) " + i + ". sFile = [" + sFile + "]");
			}
			ZLogger.d(LOG_TAG, "(getFileList) [===============================================================]");
		}
	}
	
	/**
	 * Returns 0 on success and -1 on any exception, after which the zip at dstParentDest may be
	 * partly written.
	 */
	public static int doZipFiles(String srcParent, String dstParentDest){
		if(ZLogger.isDebug) {
			ZLogger.d(LOG_TAG, "(doZipFiles) srcParent:[" + srcParent + "], dstParentDest:[" + dstParentDest + "]");
		}
		
		int flag = 0;
		getFileList(srcParent);
		
		ZipOutputStream zipOut = null;
		FileInputStream fileIn = null;
		try{
			zipOut = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(dstParentDest)));
			
			for(int i = 0; i < mFileList.size(); i++){
				String str = mFileList.get(i);
				fileIn = new FileInputStream(str);
				
				// The entry name is the path from its first "/APD" on, e.g.
				// "/data/x/APD/img/a.png" becomes "/APD/img/a.png"; a path without "/APD" makes
				// indexOf return -1, substring throws, and the result is -1.
				zipOut.putNextEntry(new ZipEntry(str.substring(str.indexOf("/APD"))));
				byte[] buf = new byte[1024];
				
				while(true){
					int readedBytes = fileIn.read(buf);
					// read returns -1 at end of stream; with a non-empty buffer it never returns
					// 0, so this ends the copy only at the end.
					if(readedBytes <= 0){
						break;
					}
					zipOut.write(buf, 0, readedBytes);
				}
				
				fileIn.close();
				// Nulled after closing so the finally block does not close the stream a second
				// time; zipOut is handled the same way below.
				fileIn = null;
				zipOut.closeEntry();
			}
			
			zipOut.close();
			zipOut = null;
		}catch(Exception e){
			flag = -1;
			ZLogger.e(LOG_TAG, e);
		}finally{
			// Closes whatever an exception left open, so a failed run does not keep file handles.
			try{
				if(fileIn != null){fileIn.close();}
				if(zipOut != null){zipOut.close();}
			}catch(IOException e){
				ZLogger.e(LOG_TAG, e);
			}
		}
		return flag;
	}
	
	/**
	 * Delete a file or Directory.
	 * @param file
	 */
	public static void deleteFile(File file) {
		// Depth-first: children go before their folder, since File.delete removes only empty
		// folders. Delete results are ignored, so failures pass silently.
		if(ZLogger.isDebug) {
			ZLogger.d(LOG_TAG, "(deleteFile) file = [" + file.getAbsolutePath() + "]");
		}
        if (file.exists()) { // 判断文件是否存在
            if (file.isFile()) { // 判断是否是文件
                file.delete(); // 删除文件
            } else if (file.isDirectory()) { // 否则如果它是一个目录
                File[] files = file.listFiles(); // 声明目录下所有的文件 files[];
            	
                // An unlistable folder is left in place, with nothing under it touched.
                if (files == null) {
					return;
				}
                
                for (int i = 0; i < files.length; i++) { // 遍历目录下所有的文件
                    deleteFile(files[i]); // 把每个文件用这个方法进行迭代
                }
            }
            file.delete(); // 删除文件夹
        }
    }

	/**
	 * 复制整个目录的内容
	 * @param src
	 * @param dest
	 * @throws IOException
	 */
	public static void copyDir(File src, File dest) throws IOException {
		// Mirrors src into dest recursively: folders are created and walked by child name, files
		// are copied byte for byte. A null argument returns silently. An exception while copying a
		// file is logged and rethrown, ending the whole walk at that file.
		if(ZLogger.isDebug) {
			ZLogger.d(LOG_TAG, "(copyDir) src = [" + src + "], dest = [" + dest + "]");
		}
		
		if(src == null || dest == null) {
			return;
		}
		
		if (src.isDirectory()) {
			if(ZLogger.isDebug) {
				ZLogger.d(LOG_TAG, "(copyDir) src = [" + src.getAbsolutePath() + "] is directory.");
				ZLogger.d(LOG_TAG, "(copyDir) dest = [" + dest.getAbsolutePath() + "] is directory. - [" + (dest.exists() ? "exist" : "not exist") + "]");
			}
			
			if (!dest.exists()) { // 如果文件夹不存在
				// mkdirs is tried once more on failure; the result is only logged, and a folder
				// still missing shows up later when a file inside it cannot be opened.
				boolean success = dest.mkdirs();
				if(!success) {
					success = dest.mkdirs();
				}
				
				if(ZLogger.isDebug) {
					ZLogger.d(LOG_TAG, "(copyDir) dest = [" + dest.getAbsolutePath() + "] create directory <" + (success ? "success" : "failed") + ">.");
					ZLogger.d(LOG_TAG, "(copyDir) dest = [" + dest.getAbsolutePath() + "] - [" + (dest.exists() ? "exist" : "not exist") + "]");
				}
			}
			
			Utils.ChangeMod(dest.getPath(), "775");
			String[] children = src.list();
			
			if(ZLogger.isDebug) {
				ZLogger.d(LOG_TAG, "(copyDir) children.length = [" + (children == null ? "NULL" : String.valueOf(children.length)) + "]");
			}
			
			if(children != null) {
				for (int i = 0; i < children.length; i++) {
					copyDir(new File(src, children[i]), new File(dest, children[i]));
				}
			}
		} else { // 如果是文件
			try {
				if(ZLogger.isDebug) {
					ZLogger.d(LOG_TAG, "(copyDir) src = [" + src.getAbsolutePath() + "] is file.");
				}
				
				if (!dest.getParentFile().exists()) {
					if(ZLogger.isDebug) {
						ZLogger.d(LOG_TAG, "(copyDir) [" + dest.getParent() + "] is not exist.");
					}
					
					if (!dest.getParentFile().mkdirs()) {
						boolean result = dest.getParentFile().mkdirs();
						if(ZLogger.isDebug) {
							ZLogger.d(LOG_TAG, "(copyDir) create folder:[" + dest.getParent() + "] is [" + (result ? "success" : "failed") + "].");
						}
					}
				}
				
				// The input is opened first, so the finally block below can always close it even
				// if opening the output fails.
				InputStream in = new FileInputStream(src); 
				OutputStream out = null;
				try {
					out = new FileOutputStream(dest); 
					byte[] buf = new byte[1024]; 
					int len;
					
					while ((len = in.read(buf)) > 0) {
						out.write(buf, 0, len);
					}
				} finally {
					in.close();
					if (out != null) {
						out.close();
					}
				}
				
				Utils.ChangeMod(dest.getPath(), "775");
			} catch (Exception e) {
				ZLogger.e(LOG_TAG, e);
				// The caller learns that the copy failed.
				throw e;
			}
		}
	} 
	
		/**
	     * Cleans a directory without deleting it.
	     *
	     * @param directory directory to clean
	     * @throws IOException in case cleaning is unsuccessful
	     */
	    public static void cleanDirectory(String directory) throws IOException {
	    	// Converts the path and delegates; the same exceptions apply.
	    	cleanDirectory(new File(directory));
	    }
	    
	    /**
	     * Cleans a directory
	     * without deleting it.
	     *
	     * @param directory directory to clean
	     * @throws IOException in case cleaning is unsuccessful
	     */
	    public static void cleanDirectory(File directory) throws IOException {
	        // A missing path or a plain file gives IllegalArgumentException, and an unlistable
	        // folder gives IOException. Every entry is tried even after a failure, and only the
	        // last IOException is rethrown at the end.
	        if (!directory.exists()) {
	            String message = "[" + directory + "] does not exist";
	            throw new IllegalArgumentException(message);
	        }
	    
	        if (!directory.isDirectory()) {
	            String message = "[" + directory + "] is not a directory";
	            throw new IllegalArgumentException(message);
	        }
	    
	        File[] files = directory.listFiles();
	        if (files == null) {  // null if security restricted
	            throw new IOException("Failed to list contents of [" + directory + "]");
	        }
	    
	        IOException exception = null;
	        for (File file : files) {
	            try {
	                forceDelete(file);
	            } catch (IOException ioe) {
	                exception = ioe;
	            }
	        }
	    
	        if (null != exception) {
	            throw exception;
	        }
	    }
	    
	    /**
	     * Deletes a file. If file is a directory, delete it and all sub-directories.
	     * <p>
	     * The difference between File.delete() and this method is:
	     * <ul>
	     * <li>A directory to be deleted does not have to be empty.</li>
	     * </ul>
	     *
	     * @param file file or directory to delete
	     * @throws IOException in case deletion is unsuccessful
	     */
	    public static void forceDelete(File file) throws IOException {
	        // A folder goes through deleteDirectory, which recurses back here through
	        // cleanDirectory for each entry. For a file, whether it existed is read before the
	        // delete, so a failed delete can be reported as FileNotFoundException (was missing) or
	        // IOException (could not be removed).
	        if (file.isDirectory()) {
	            deleteDirectory(file);
	        } else {
	            boolean filePresent = file.exists();
	            if (!file.delete()) {
	                if (!filePresent){
	                    throw new FileNotFoundException("File does not exist: [" + file + "]");
	                }
	                String message =
	                        "Unable to delete file: [" + file + "].";
	                throw new IOException(message);
	            }
	        }
	    }
	    
	    /**
	     * Deletes a directory recursively.
	     *
	     * @param directory  directory to delete
	     * @throws IOException in case deletion is unsuccessful
	     */
	    public static void deleteDirectory(File directory) throws IOException {
	        // A missing folder counts as already deleted, unlike cleanDirectory, which throws for
	        // it.
	        if (!directory.exists()) {
	            return;
	        }
	    
	        cleanDirectory(directory);
	    
	        // The folder can only be removed after cleanDirectory has emptied it.
	        if (!directory.delete()) {
	            String message =
	                    "Unable to delete directory [" + directory + "].";
	            throw new IOException(message);
	        }
	    }
	    
	    /**
	     * Recursively navigate the file tree inside the given directory,
	     * and return the file system listing (files and folders) in a <code>List</code>.
	     * Sorted by the natural sort
	     */
	    public static List<File> getFileListing(File aStartingDir) throws FileNotFoundException {
	    	return getFileListing(aStartingDir, false);
	    }
	    
	    /**
	     * Checks the start folder, collects entries recursively, adds the start folder itself and
	     * sorts by File's natural pathname order. Example: /r holding b and a.txt gives [/r,
	     * /r/a.txt, /r/b]. With onlyFolder, only folders are kept, the start folder included.
	     */
	    public static List<File> getFileListing(File aStartingDir, boolean onlyFolder) throws FileNotFoundException {
	      validateDirectory(aStartingDir);
	      List<File> result = getFileListingNoSort(aStartingDir, onlyFolder);
	      result.add(aStartingDir);
	      Collections.sort(result);
	      return result;
	    }
	    
	    // PRIVATE //
	    /** 
	     * 遍历文件树
	     */
	    private static List<File> getFileListingNoSort(File aStartingDir, boolean onlyFolder) throws FileNotFoundException {
	      List<File> result = new ArrayList<File>();
	      
	      // A folder that cannot be listed returns an empty list instead of failing the whole
	      // walk.
	      File[] filesAndDirs = aStartingDir.listFiles();
	      if (filesAndDirs == null) {
	        // A folder that cannot be read adds nothing.
	        return result;
	      }
	      List<File> filesDirs = Arrays.asList(filesAndDirs);
	      
	      for(File file : filesDirs) {
	    	  // onlyFolder only filters what is added; descending still depends on the isFile
	    	  // check below, so folders are walked either way.
	    	  if (onlyFolder) {
	    		  if (file.isDirectory()) {
	    			  result.add(file);
		          }
			  } else {
				  result.add(file);
			  }
	        // Entries that are neither files nor folders also recurse here; listFiles returns null
	        // for them, so they add nothing.
	        if ( ! file.isFile() ) {
	          //must be a directory
	          //recursive call!
	          List<File> deeperList = getFileListingNoSort(file, onlyFolder);
	          result.addAll(deeperList);
	        }
	      }
	      return result;
	    }
	    
	    /**
	     * Directory is valid if it exists, does not represent a file, and can be read.
	     */
	    private static void validateDirectory (File aDirectory) throws FileNotFoundException {
	      // The null check comes first so the later calls cannot fail on null; only a missing
	      // folder gives FileNotFoundException, and the other cases give IllegalArgumentException.
	      if (aDirectory == null) {
	        throw new IllegalArgumentException("Directory should not be null.");
	      }
	      if (!aDirectory.exists()) {
	        throw new FileNotFoundException("Directory does not exist: " + aDirectory);
	      }
	      if (!aDirectory.isDirectory()) {
	        throw new IllegalArgumentException("Is not a directory: " + aDirectory);
	      }
	      if (!aDirectory.canRead()) {
	        throw new IllegalArgumentException("Directory cannot be read: " + aDirectory);
	      }
	    }
}
