/*
 * Static helpers for deleting directory trees and copying a file, with each call logged through
 * PlumeLog. deleteDirectoryList runs deleteDirectory on each entry of a list. deleteDirectory
 * clears a directory's children, recursing into subdirectories, and then removes the directory
 * itself. copyFile moves the bytes with a single FileChannel.transferTo call and closes both
 * channels in its finally block.
 */
package com.bridatra.touiteur.pictures;

import com.bridatra.touiteur.log.PlumeLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.List;

public class FileUtils {

	public static boolean deleteDirectoryList(List<File> files) {
		PlumeLog.logDebug(FileUtils.class, "deleteDirectoryList files: " + files);
		
		boolean isFileDeleted = false;

		// A null list returns false, and so does an empty one, because the loop never runs.
		if (files == null) {
			return isFileDeleted;
		}
			
		// only the result of the last deletion is returned
		for (File file: files) {
			isFileDeleted = deleteDirectory(file);
		}
		
		return isFileDeleted;
	}

	/**
	 * Delete the directory and its content recursively
	 * 
	 * @param path directory to delete
	 */
	public static boolean deleteDirectory(File path) {
		PlumeLog.logDebug(FileUtils.class, "deleteDirectory path: " + path);
		if (path == null) return false;
		if(path.exists()) {
			// listFiles gives null for a plain file or on an I/O error, so a plain file skips the
			// loop and is still deleted by the call below.
			File[] files = path.listFiles();
			 if (files != null) {
				for(File file : files) {
					if(file.isDirectory()) {
						// Results of nested deletions are ignored; only the final delete of path
						// reports success, and that delete fails if any child is still there.
						deleteDirectory(file);
					}
					else {
						file.delete();
					}
				}
			}
			return path.delete();
		}
		// A path that does not exist counts as not deleted.
		return false;
	}
	
	/**
	 * Copy the file source to the new file destination
	 * 
	 * @param src source file
	 * @param dst destination file
	 * @throws IOException 
	 */
	public static void copyFile(File src, File dst) throws IOException {
		PlumeLog.logDebug(FileUtils.class, "copyFile src: " + src + ", dst: " + dst);
		
		// A null source or destination returns without copying and without throwing.
		if ( (src != null) && (dst != null) ) {
			if (!src.exists()) {
				PlumeLog.logWarning(FileUtils.class, "source of copy " + src.getAbsolutePath() + " doesn't exist");
				return;
			}
			
	    	FileChannel inFileChannel = null;
	    	FileChannel outFileChannel = null;
			try {
				inFileChannel = new FileInputStream(src).getChannel();
				// Passing false truncates and overwrites an existing destination instead of
				// appending to it.
				outFileChannel = new FileOutputStream(dst, false).getChannel();
				// A zero byte count, which an empty source also produces, is only logged and not
				// thrown.
				if (inFileChannel.transferTo(0, inFileChannel.size(), outFileChannel) == 0) {
					PlumeLog.logError(FileUtils.class, "nothing copied in " + dst.getAbsolutePath());
				}
			}
	        finally {
	        	// Close failures are logged and swallowed, so only open and transfer errors reach
	        	// the caller as IOException.
	        	try {
		        	if (inFileChannel != null) {
		        		inFileChannel.close();
		        	}
	
		        	if (outFileChannel != null) {
		        		outFileChannel.close();
		        	}
				} catch (Exception e) {
					PlumeLog.logError(FileUtils.class, e.getMessage(), e);
				}
	        }
		}
	}
}
