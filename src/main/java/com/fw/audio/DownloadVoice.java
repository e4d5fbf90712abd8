/*
 * Copies the body of a URL into a file through FileUtils, skipping the download when the file
 * already exists. downloadmp returns -2 when the file exists, -1 when the write yields no file or
 * an IOException occurs, and 0 when it succeeds. getInputStreamFromUrl only opens the HTTP
 * connection and hands back its stream.
 */
package com.fw.audio;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloadVoice {

	private static URL url = null;
	
	public static int downloadmp(String path,String filePath1,String fileName1) {
		
		try {
			FileUtils fileUtils = new FileUtils();

			// The check uses the two arguments joined as given, so "TestRecord/" and "clip.amr"
			// give "TestRecord/clip.amr".
			if (fileUtils.isFileExist(filePath1 + fileName1)) {
				
				return -2;

			} else {
				
				InputStream input = getInputStreamFromUrl(path);
				try {
					File resultFile = fileUtils.write2SDFromInput(filePath1,
							fileName1, input);

					if (resultFile == null) {
						return -1;
					}
				} finally {
					// The stream is closed whether or not the write succeeds.
					input.close();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
		return 0;
	}

	public static InputStream getInputStreamFromUrl(String urlStr)
			throws MalformedURLException, IOException {

		// A malformed string throws MalformedURLException, which downloadmp catches as an
		// IOException and turns into -1.
		URL url = new URL(urlStr);
		HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
		InputStream input = urlConn.getInputStream();

		return input;
	}

}
