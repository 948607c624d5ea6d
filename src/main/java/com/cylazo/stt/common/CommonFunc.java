/*
 * Two static helpers that share no state. One streams a zipped resource to disk entry by entry;
 * the other loads a whole file into memory and pairs its bytes into signed 16-bit samples.
 */
package com.cylazo.stt.common;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * File helpers of the SDK: unpacking the engine's data from a raw resource, and reading PCM files.
 */
public final class CommonFunc {

	/**
	 * Unpacks the zip archive held in a raw resource into destDir, creating the folders it needs.
	 * With overwrite false, files that already exist are kept. Failures are logged.
	 */
	public static void UnZipRawData(Context context, int rawId, String destDir, boolean overwrite) {
		byte[] buffer = new byte[8192];
		try (ZipInputStream zip = new ZipInputStream(context.getResources().openRawResource(rawId))) {
			File root = new File(destDir);
			root.mkdirs();
			ZipEntry entry;
			// getNextEntry also skips whatever is left of the previous entry, so a skipped file
			// needs no draining.
			while ((entry = zip.getNextEntry()) != null) {
				File target = new File(root, entry.getName());
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				if (target.exists() && !overwrite) {
					continue;
				}
				target.getParentFile().mkdirs();
				try (OutputStream out = new FileOutputStream(target)) {
					int n;
					while ((n = zip.read(buffer)) > 0) {
						out.write(buffer, 0, n);
					}
				}
			}
		} catch (IOException e) {
			// Any read or write error ends the whole unpack, so the entries after the failing one
			// are not written.
			ALOG.e("UnZipRawData : " + e.getMessage());
		}
	}

	/**
	 * Reads a raw file of 16-bit little-endian PCM samples.
	 */
	public static short[] readPCMFilebyte(String path) throws IOException {
		byte[] data;
		try (InputStream in = new FileInputStream(path)) {
			data = new byte[(int) new File(path).length()];
			int off = 0;
			int n;
			while (off < data.length && (n = in.read(data, off, data.length - off)) > 0) {
				off += n;
			}
		}
		// An odd trailing byte is dropped: seven bytes give three samples.
		short[] pcm = new short[data.length / 2];
		for (int i = 0; i < pcm.length; i++) {
			// The low byte is masked to 0..255 while the high byte keeps its sign, so the bytes
			// 0x00, 0x80 give -32768.
			pcm[i] = (short) ((data[2 * i] & 0xff) | (data[2 * i + 1] << 8));
		}
		return pcm;
	}
}
