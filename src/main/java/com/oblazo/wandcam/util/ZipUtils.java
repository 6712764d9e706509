/*
 * Packs a directory tree into a zip file and unpacks a zip into a directory. zipDirectory walks
 * the tree recursively, names each file's entry by its path relative to the root and copies it in
 * 8 KB chunks. Directories get no entries of their own, so empty ones are not stored. unzip
 * recreates directories and files under the target.
 */
package com.oblazo.wandcam.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

//******************************************************************************

public class ZipUtils {
	private static final void addDirToZip(File dir, File staticDir, ZipOutputStream zos) 
		throws IOException
	{
		File[] files = dir.listFiles();
		byte[] buffer = new byte[8192];
		int read = 0;

		for (int i = 0, n = files.length; i < n; i++) {
			if (!files[i].isDirectory()) {
				try (FileInputStream fin = new FileInputStream(files[i])) {
					// Stripping the root path plus one separator gives relative names: root
					// /data/x and file /data/x/a/b.txt give entry a/b.txt.
					zos.putNextEntry(new ZipEntry(files[i].getPath().substring(staticDir.getPath().length() + 1)));
					while (-1 != (read = fin.read(buffer)))
						zos.write(buffer, 0, read);
				}
			} else
				addDirToZip(files[i], staticDir, zos);
		}
	}

	public static final void zipDirectory(File dir, File zipFile) throws IOException {
		// Closing the stream at the end of the try block also writes the archive's central
		// directory.
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile))) {
			addDirToZip(dir, dir, zos);
		}
	}

	public static final void unzip(File fromZip, File toDir) throws IOException {
		String toDirPath = toDir.getCanonicalPath();
		try (ZipFile zipFile = new ZipFile(fromZip)) {
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File outputFile = new File(toDir, entry.getName());
				// Canonical paths resolve .. segments and symbolic links, so an entry such as ../x
				// resolves outside toDir and throws SecurityException before anything is written
				// for it.
				String outputFilePath = outputFile.getCanonicalPath();
				// entries must stay inside the target directory
				if (!outputFilePath.equals(toDirPath) && !outputFilePath.startsWith(toDirPath + File.separator))
					throw new SecurityException();
				if (entry.isDirectory()) {
					if (!outputFile.exists())
						outputFile.mkdirs();
				} else {
					// Parent directories are created here because a file entry may come before its
					// directory entry or without one.
					if (!outputFile.getParentFile().exists())
						outputFile.getParentFile().mkdirs();
					try (InputStream in = zipFile.getInputStream(entry);
							BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(outputFile))) {
						byte[] buffer = new byte[8192];
						int read = 0;
						while (-1 != (read = in.read(buffer)))
							out.write(buffer, 0, read);
					}
				}
			}
		}
	}
}
