/*
 * Downloads one URL synchronously into a directory, using the last segment of the URL path as the
 * file name, and reports the result through a DownloadListener. Every outcome is reported exactly
 * once: failure for a non-200 status or any IOException, otherwise success with the absolute path
 * and the Content-Length.
 */
package com.zalriro.download;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 文件下载（同步）
 */
public class FileDownloader {

	/**
	 * Milliseconds, used for both the connect timeout and the read timeout.
	 */
	private static final int TIMEOUT = 15000;
	private String url;
	private File dir;

	public FileDownloader(String url, File dir) {
		this.url = url;
		this.dir = dir;
	}

	/**
	 * 下载到dir下，文件名取地址最后一段；成功回调保存路径和服务器给出的长度
	 */
	public void download(DownloadListener listener) {
		String savePath;
		int length;
		HttpURLConnection conn = null;
		try {
			URL u = new URL(url);
			conn = (HttpURLConnection) u.openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			int code = conn.getResponseCode();
			// The finally block still disconnects after this early return.
			if (code != HttpURLConnection.HTTP_OK) {
				listener.onFailure("下载失败，状态码：" + code);
				return;
			}
			// -1 when the server sends no Content-Length, and it is passed on to onSuccess
			// unchanged.
			length = conn.getContentLength();
			String path = u.getPath();
			// getPath excludes the query, so "/res/game.zip?v=2" saves as "game.zip" inside dir.
			File file = new File(dir, path.substring(path.lastIndexOf("/") + 1));
			InputStream in = conn.getInputStream();
			FileOutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[1024];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			out.close();
			in.close();
			savePath = file.getAbsolutePath();
		} catch (IOException e) {
			e.printStackTrace();
			listener.onFailure("下载失败：" + e.getMessage());
			return;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		// Runs only when the try completed, and after the connection is closed.
		listener.onSuccess(savePath, length);
	}
}
