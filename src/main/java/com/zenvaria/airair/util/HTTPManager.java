/*
 * Blocking helper that POSTs a UTF-8 text body and reads the whole reply as UTF-8 text. It does
 * network I/O on the calling thread, and Android throws NetworkOnMainThreadException if that
 * thread is the main thread.
 */
package com.zenvaria.airair.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HTTPManager {

	/**
	 * POSTs content to url and returns the reply's body, or null when the request fails.
	 */
	public static String POSTLog(String url, String content) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(content.getBytes("UTF-8"));
			out.close();
			// For status 400 and above, getInputStream throws, so the catch returns null.
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			while ((len = in.read(buffer)) != -1) {
				reply.write(buffer, 0, len);
			}
			in.close();
			return reply.toString("UTF-8");
		} catch (Exception e) {
			return null;
		} finally {
			if (conn != null) {
				// Runs on both the success path and the failure path.
				conn.disconnect();
			}
		}
	}
}
