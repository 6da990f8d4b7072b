/*
 * Probes what the process may do inside a given directory by running a fixed sequence of
 * file-system operations on a test folder and a test file there and logging each outcome. It also
 * offers a reusable helper that runs the external chmod command. testFilePermission drives the
 * probes in order: create and remove the folder, then create, chmod, write, read and delete the
 * file, so each file step works on what the step before left behind. No probe throws or stops the
 * sequence; failures only become log lines.
 */
package com.teltario.livedemoservice.tool;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

public class PermissionUtils {
	private final static String LOG_TAG = "LiveDemoSrv3:PermissionUtils";
	
	/**
	 * Both names are resolved directly under the directory passed to testFilePermission.
	 */
	private final static String TEST_FOLDER_NAME = "Morgan";
	private final static String TEST_FILE_NAME = "Morgan.txt";
	
	/**
	 * Returns nothing; results show only in the log. aDirectory must not be null, since its path
	 * is read before any probe runs.
	 */
	public static void testFilePermission(File aDirectory) {
		ZLogger.d(LOG_TAG, "(testFilePermission) [##################################################################]");
		ZLogger.d(LOG_TAG, "(testFilePermission) aDirectory = ["+aDirectory.getAbsolutePath()+"]");
		
			ZLogger.d(LOG_TAG, "(testFilePermission) [------------------------------------------------------------------]");
			ZLogger.d(LOG_TAG, "(testFilePermission) testCreateFolder(" + aDirectory.getAbsolutePath() + ");");
			testCreateFolder(aDirectory);
			
			ZLogger.d(LOG_TAG, "(testFilePermission) [------------------------------------------------------------------]");
			ZLogger.d(LOG_TAG, "(testFilePermission) testDeleteFolder(" + aDirectory.getAbsolutePath() + ");");
			// Runs right after creation, so on success the folder is gone again before the file
			// probes; it is still empty here, which File.delete needs to remove a directory.
			testDeleteFolder(aDirectory);
			
			ZLogger.d(LOG_TAG, "(testFilePermission) [------------------------------------------------------------------]");
			ZLogger.d(LOG_TAG, "(testFilePermission) testCreateFile(" + aDirectory.getAbsolutePath() + ");");
			testCreateFile(aDirectory);
			
			ZLogger.d(LOG_TAG, "(testFilePermission) [------------------------------------------------------------------]");
			ZLogger.d(LOG_TAG, "(testFilePermission) testChmodFile(" + aDirectory.getAbsolutePath() + ");");
			// Must come after testCreateFile: if the file was not created, chmod exits non-zero,
			// and the returned false is ignored here.
			testChmodFile(aDirectory);
			
			ZLogger.d(LOG_TAG, "(testFilePermission) [------------------------------------------------------------------]");
			ZLogger.d(LOG_TAG, "(testFilePermission) testUpdateFile(" + aDirectory.getAbsolutePath() + ");");
			testUpdateFile(aDirectory);
			
			ZLogger.d(LOG_TAG, "(testFilePermission) [------------------------------------------------------------------]");
			ZLogger.d(LOG_TAG, "(testFilePermission) testReadFile(" + aDirectory.getAbsolutePath() + ");");
			// Runs after testUpdateFile, so when the write succeeded the logged content is the
			// text written there.
			testReadFile(aDirectory);
			
			ZLogger.d(LOG_TAG, "(testFilePermission) [------------------------------------------------------------------]");
			ZLogger.d(LOG_TAG, "(testFilePermission) testDeleteFile(" + aDirectory.getAbsolutePath() + ");");
			// Runs last and removes the test file, so the next run's createNewFile does not find a
			// leftover file and report a failure.
			testDeleteFile(aDirectory);
			
			ZLogger.d(LOG_TAG, "(testFilePermission) [------------------------------------------------------------------]");
			ZLogger.d(LOG_TAG, "(testFilePermission) [##################################################################]");
	}
	
	private static void testCreateFolder(File aDirectory) {
		String strChris = aDirectory.getAbsolutePath() + "/" + TEST_FOLDER_NAME;
		File pathChris = new File(strChris);
		// mkdirs returns false both when the folder cannot be made and when it already exists, so
		// a leftover folder from an earlier run is logged as a failure.
		if (pathChris.mkdirs()) {
			ZLogger.d(LOG_TAG, "(testCreateFolder) [" + strChris + "] : create folder success.");
		} else {
			ZLogger.e(LOG_TAG, "(testCreateFolder) [" + strChris + "] : create folder failed.");
		}
	}
	
	private static void testDeleteFolder(File aDirectory) {
		String strChris = aDirectory.getAbsolutePath() + "/" + TEST_FOLDER_NAME;
		File pathChris = new File(strChris);
		// The exists check separates a folder that was never created from one that could not be
		// removed.
		if (pathChris.exists()) {
			if (pathChris.delete()) {
				ZLogger.d(LOG_TAG, "(testDeleteFolder) [" + strChris + "] : delete folder success.");
			} else {
				ZLogger.e(LOG_TAG, "(testDeleteFolder) [" + strChris + "] : delete folder failed.");
			}
		} else {
			ZLogger.e(LOG_TAG, "(testDeleteFolder) [" + strChris + "] : folder not exist.");
		}
	}
	
	private static void testCreateFile(File aDirectory) {
		String strChris = aDirectory.getAbsolutePath() + "/" + TEST_FILE_NAME;
		File fileChris = new File(strChris);
		try {
			// createNewFile returns false if the file already exists and throws IOException when
			// the directory is missing or not writable; both cases end as error log lines.
			if (fileChris.createNewFile()) {
				ZLogger.d(LOG_TAG, "(testCreateFile) [" + strChris + "] : create file success.");
			} else {
				ZLogger.e(LOG_TAG, "(testCreateFile) [" + strChris + "] : create file failed.");
			}
		} catch (IOException e) {
			ZLogger.e(LOG_TAG, e);
		}
	}
	
	private static void testChmodFile(File aDirectory) {
		String strChris = aDirectory.getAbsolutePath() + "/" + TEST_FILE_NAME;
		ZLogger.d(LOG_TAG, "(testChmodFile) [" + strChris + "] : chmod");
		// The int 777 becomes the text "777" in the command, which chmod reads as an octal mode
		// granting read, write and execute to everyone.
		chmod(strChris, 777);
	}
	
	private static void testUpdateFile(File aDirectory) {
		String strChris = aDirectory.getAbsolutePath() + "/" + TEST_FILE_NAME;
		ZLogger.d(LOG_TAG, "(testUpdateFile) [" + strChris + "] : update file");
		try {
			// An IOException from the write is only logged, so testReadFile still runs afterwards.
			Utils.saveToExtFile(strChris, "I am Morgan");
		} catch (IOException e) {
			ZLogger.e(LOG_TAG, e);
		}
	}
	private static void testReadFile(File aDirectory) {
		String strChris = aDirectory.getAbsolutePath() + "/" + TEST_FILE_NAME;
		File fileChris = new File(strChris);
		ZLogger.d(LOG_TAG, "(testReadFile) [" + strChris + "] : read file");
		try {
			String content = Utils.readExtFileAsString(fileChris);
			ZLogger.e(LOG_TAG, "(testReadFile) content = [" + content + "]");
		} catch (IOException e) {
			ZLogger.e(LOG_TAG, e);
		}
	}
	
	private static void testDeleteFile(File aDirectory) {
		String strChris = aDirectory.getAbsolutePath() + "/" + TEST_FILE_NAME;
		File pathChris = new File(strChris);
		if (pathChris.exists()) {
			if (pathChris.delete()) {
				ZLogger.d(LOG_TAG, "(testDeleteFile) [" + strChris + "] : delete file success.");
			} else {
				ZLogger.e(LOG_TAG, "(testDeleteFile) [" + strChris + "] : delete file failed.");
			}
		} else {
			ZLogger.e(LOG_TAG, "(testDeleteFile) [" + strChris + "] : file not exist.");
		}
	}
	
	/**
	 * Runs "chmod -R <permission> <pathfile>" as a separate process and returns true when its exit
	 * code is 0. The path is passed as one argument, spaces included.
	 */
	public static boolean chmod(String pathfile, int permission) {
        Process process = null;
        // Stays -1 whenever exec or waitFor fails, so those paths make the method return false.
        int exitCode = -1;
        
        BufferedReader reader = null;
        BufferedReader errorBr = null;
        
        StringBuilder output = new StringBuilder();
        StringBuilder errOutput = new StringBuilder();
        
        try {
            StringBuilder chmodStr = new StringBuilder();
            // Used only for the log line; the process gets an argument array, so no shell parses
            // the path.
            chmodStr.append("chmod -R ").append(permission).append(" ").append(pathfile);
            ZLogger.d(LOG_TAG, "(chmod) command = ["+chmodStr.toString()+"]");
            process = Runtime.getRuntime().exec(new String[] { "chmod", "-R", String.valueOf(permission), pathfile });
            // stderr and stdout are read to the end before waiting for chmod to exit, so a long
            // error output cannot fill the pipe and block it.
            
            String strErr = null;
            errorBr = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            while ((strErr = errorBr.readLine()) != null) {
                errOutput.append(strErr+"\n");
            }
            ZLogger.d(LOG_TAG, "(chmod) -- errOutput = ["+errOutput.toString().trim()+"]");
            
            String line = null;
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            while ((line = reader.readLine()) != null) {
                output.append(line+"\n");
            }
            ZLogger.d(LOG_TAG, "(chmod) -- output = ["+output.toString().trim()+"]");
            // Reached only after both streams hit end of file, which happens once chmod has closed
            // them.
            exitCode = process.waitFor();
            ZLogger.d(LOG_TAG, "(chmod) -- exitCode = ["+exitCode+"]");
            
        } catch (IOException ioException) {
            ZLogger.e(LOG_TAG, ioException);
        } catch (InterruptedException interruptedException) {
        	ZLogger.e(LOG_TAG, interruptedException);
        	// Restores the interrupt flag that catching InterruptedException cleared, so callers
        	// further up can still see it.
        	Thread.currentThread().interrupt();
        } finally {
            if (process != null) {
                // Ensures the process is ended on the exception paths too; after a normal waitFor
                // it has already exited.
                process.destroy();
            }
            
        }
        return (exitCode == 0);
    }
}
