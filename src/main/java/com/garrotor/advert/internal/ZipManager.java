/*
 * Static helpers that pack files into a zip archive and unpack one into a folder. Both zip
 * overloads copy each file through an 81920-byte buffer into an entry named after the bare file
 * name, with no folders. They return false if any exception is caught. unzip creates folders as
 * needed, skips entries whose path resolves outside the target, and on error only logs and stops.
 */
package com.garrotor.advert.internal;

import android.content.Context;

import com.garrotor.advert.AdSdkLogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipManager {

	/**
	 * Used both as the read buffer size and as the size of the copy array.
	 */
	private static final int bufferSize = 81920;

	/**
	 * zipFile is a name inside Utils.getFilesDir(context); an existing file is replaced. Failing
	 * to delete or create it is only logged, and opening the output stream decides the outcome.
	 */
	public static boolean zip(Context context, File[] files, String zipFile) {

		boolean res = false;

		try {
			File zipFileHandle = new File(Utils.getFilesDir(context), zipFile);

			if (zipFileHandle.exists()) {
				if (!zipFileHandle.delete()) {
					Logger.logDebug("Cannot delete file: " + zipFile);
				}
			}

			if (!zipFileHandle.createNewFile()) {
				Logger.logDebug("Cannot create new file: " + zipFile);
			}

			BufferedInputStream origin = null;
			FileOutputStream dest = new FileOutputStream(zipFileHandle);

			ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));

			byte data[] = new byte[bufferSize];

			for (File f : files) {
				Logger.logDebug("Compress", "Adding: " + f.getName());
				FileInputStream fi = new FileInputStream(f);
				origin = new BufferedInputStream(fi, bufferSize);

				// Flat names mean two files with the same name from different folders give a
				// duplicate entry; putNextEntry then throws a ZipException and the method returns
				// false.
				ZipEntry entry = new ZipEntry(f.getName());
				out.putNextEntry(entry);
				int count;

				while ((count = origin.read(data, 0, bufferSize)) != -1) {
					out.write(data, 0, count);
				}

				origin.close();
			}

			out.close();

			res = true;
		} catch (Exception e) {
			Logger.logError("Failed zip: " + e.getMessage());
		}

		return res;
	}

	/**
	 * Takes full paths; the archive's parent folder is created when missing.
	 */
	public static boolean zip(String[] files, String zipFile) {

		boolean res = false;

		try {
			File parentFile = new File(zipFile).getParentFile();
			if (!parentFile.exists()) {
				if (!parentFile.mkdirs()) {
					AdSdkLogger.logDebug("Cannot create folder!");
				}
			}

			BufferedInputStream origin = null;
			FileOutputStream dest = new FileOutputStream(zipFile);

			ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));

			byte data[] = new byte[bufferSize];

			for (String f : files) {
				Logger.logDebug("Compress", "Adding: " + f);
				FileInputStream fi = new FileInputStream(f);
				origin = new BufferedInputStream(fi, bufferSize);

				// Entry name is the text after the last '/', e.g. "/data/logs/a.txt" becomes
				// "a.txt".
				ZipEntry entry = new ZipEntry(f.substring(f.lastIndexOf('/') + 1));
				out.putNextEntry(entry);
				int count;

				while ((count = origin.read(data, 0, bufferSize)) != -1) {
					out.write(data, 0, count);
				}

				origin.close();
			}

			out.close();

			res = true;
		} catch (Exception e) {
			Logger.logError("Failed zip: " + e.getMessage());
		}

		return res;
	}

	/**
	 * Paths are built by string concatenation, so location must end with a separator: "/data/out/"
	 * + "a/b.txt" gives "/data/out/a/b.txt".
	 */
	public static void unzip(String zipFile, String location) {

		ensureDirectory(location);

		try {
			FileInputStream fin = new FileInputStream(zipFile);
			ZipInputStream zin = new ZipInputStream(fin);
			ZipEntry ze;
			while ((ze = zin.getNextEntry()) != null) {

				// skip entries that would end up outside the target folder
				if (!new File(location + ze.getName()).getCanonicalPath()
					.startsWith(new File(location).getCanonicalPath() + File.separator)) {
					// Example: location "/data/out" with entry "a.txt" resolves to
					// "/data/outa.txt", which fails the prefix check and is skipped.
					continue;
				}

				if (ze.isDirectory()) {
					ensureDirectory(location + ze.getName());
				} else {
					// Creates parent folders for files whose folder entry is absent or comes later
					// in the archive.
					File parent = new File(location + ze.getName()).getParentFile();
					if (parent != null) {
						ensureDirectory(parent.getPath());
					}
					// Copies the entry one byte at a time until its end.
					FileOutputStream fout = new FileOutputStream(location + ze.getName());
					// read
					for (int c = zin.read(); c != -1; c = zin.read()) {
						fout.write(c);
					}

					// Closes the entry before getNextEntry moves on to the next one.
					zin.closeEntry();
					fout.close();
				}
			}
			zin.close();
		} catch (Exception e) {
			Logger.logDebug("Unzip", e);
		}
	}

	private static void ensureDirectory(String dir) {

		File outDir = new File(dir);
		if (!outDir.isDirectory()) {
			// A failed mkdirs is only logged; opening a file under that folder then throws, and
			// the caller catches it.
			if (!outDir.mkdirs()) {
				AdSdkLogger.logDebug("Cannot create folder!");
			}
		}
	}
}
