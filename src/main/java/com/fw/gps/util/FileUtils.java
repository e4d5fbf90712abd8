package com.fw.gps.util;

import com.fw.gps.otj.activity.Application;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Files under the app's files directory, where the players look for them.
 */
public class FileUtils {
	private String root = Application.getInstance().getContext().getFilesDir().getAbsolutePath() + "/";

	public boolean isFileExist(String fileName) {
		return new File(root + fileName).exists();
	}

	/** Returns the written file, or null on failure (no partial file is left). */
	public File write2SDFromInput(String path, String fileName, InputStream input) {
		File file = new File(root + path + fileName);
		OutputStream output = null;
		try {
			file.getParentFile().mkdirs();
			output = new FileOutputStream(file);
			byte[] buffer = new byte[4096];
			int n;
			while ((n = input.read(buffer)) != -1) {
				output.write(buffer, 0, n);
			}
			output.close();
			return file;
		} catch (IOException e) {
			e.printStackTrace();
			try {
				if (output != null) {
					output.close();
				}
			} catch (IOException e1) {
			}
			file.delete();
			return null;
		}
	}
}
