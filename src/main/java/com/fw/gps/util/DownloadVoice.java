/*
 * Downloads a file over HTTP into a local folder through FileUtils and reports the outcome as an
 * int: -2 when the file already exists, -1 when writing or the connection fails, and 0 on success.
 */
package com.fw.gps.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloadVoice {
	private static URL url = null;

	// 读取URL所指定的音频文件，并保存在本地的SD卡中
	public static int downloadmp(String urlStr, String FlieRepo,String FlieName) {
		int fstate = 0;
		try {

			FileUtils fileUtils = new FileUtils();
			if(fileUtils.isFileExist(FlieRepo + FlieName))
			{
				fstate=-2;
				return fstate;
			}
			InputStream is = getInputStreamFromUrl(urlStr);
			try {
				if(fileUtils.write2SDFromInput(FlieRepo, FlieName, is) == null)
				{
					fstate = -1;
					return fstate;
				}
			} finally {
				// Closing in finally releases the response stream even when writing throws.
				is.close();// 记住，要关闭打开的连接
			}
			fstate = 0;
		} catch (IOException e) {
			e.printStackTrace();
			fstate = -1;
		}
		return fstate;
	}

	// 该函数返回URL的输入流
	public static InputStream getInputStreamFromUrl(String urlStr)
			throws MalformedURLException, IOException {
		URL url = new URL(urlStr);
		HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();

		
		// The caller owns the returned stream and has to close it.
		InputStream is = urlConn.getInputStream();
		return is;
	}
}
