/*
 * Extracts every entry of a zip into a destination directory, reading the archive as one stream
 * and writing each file entry in turn.
 */
package com.caltator.woodphone.patrol.map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks a downloaded map zip.
 */
public class VGUnziper {

	public void unzip(String zipFile, String destDir) throws IOException {
		ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile));
		try {
			ZipEntry entry;
			while ((entry = zin.getNextEntry()) != null) {
				// The entry name is resolved under destDir, so "tiles/1/2.png" lands in
				// destDir/tiles/1/2.png.
				File out = new File(destDir, entry.getName());
				if (entry.isDirectory()) {
					out.mkdirs();
					continue;
				}
				// Creates missing parent directories and overwrites existing files, so file
				// entries work without a preceding directory entry.
				OutputStream os = FileUtils.openOutputStream(out);
				try {
					// Copies only the current entry, because the zip stream reports end of data at
					// each entry's end.
					IOUtils.copy(zin, os);
				} finally {
					os.close();
				}
			}
		} finally {
			zin.close();
		}
	}
}
