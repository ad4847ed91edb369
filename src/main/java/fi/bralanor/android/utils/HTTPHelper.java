package fi.bralanor.android.utils;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP GET helpers: server ping, fire-and-check requests and file
 * downloads. None of them throws; failures are reported as false.
 */
public class HTTPHelper {
	public static final String TAG = "HTTPHelper";
	private static final int TIMEOUT = 30000;

	public HTTPHelper() {
	}

	/**
	 * True when the URL answers 200 with the "X-Eye-Fi: Eye-Fi" header, that
	 * is when the Eye-Fi server itself (not a portal or proxy) is reachable.
	 */
	public static boolean eyefiPing(String url) {
		HttpURLConnection conn = null;
		try {
			conn = open(url);
			return conn.getResponseCode() == HttpURLConnection.HTTP_OK
					&& "Eye-Fi".equalsIgnoreCase(conn.getHeaderField("X-Eye-Fi"));
		} catch (IOException e) {
			Log.i(TAG, "ping failed: " + e.getMessage());
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * GET the URL; true on a 2xx answer.
	 */
	public static boolean get(String url) {
		HttpURLConnection conn = null;
		try {
			conn = open(url);
			int code = conn.getResponseCode();
			return code >= 200 && code < 300;
		} catch (IOException e) {
			Log.i(TAG, "get failed: " + e.getMessage());
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Download the URL into dest; true when a 200 answer was stored whole.
	 */
	public boolean getFile(String url, File dest) {
		HttpURLConnection conn = null;
		try {
			conn = open(url);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(dest);
			try {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
				}
			} finally {
				out.close();
				in.close();
			}
			return true;
		} catch (IOException e) {
			Log.i(TAG, "download failed: " + e.getMessage());
			dest.delete();
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		return conn;
	}
}
