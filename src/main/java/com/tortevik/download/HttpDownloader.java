/*
 * Fetches pages and bitmaps over HTTP for the download threads, each network request on a new
 * DefaultHttpClient built from manager.createHttpParams and shut down afterwards. loadPage answers
 * from DownloadParams.getMemoryCache when it holds the URL, otherwise sends a GET or, for a
 * trailing #POST[...] part, a form POST, and caches non-blank text. loadBitmap tries
 * manager.loadBitmap first and stores newly decoded images with saveBitmap. On an interrupted
 * thread results come back null instead of raising, and IOExceptions surface as DownloadException.
 */
package com.tortevik.download;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import com.tortevik.android.comm.FullySkippingInputStream;

public final class HttpDownloader {

	private DownloadParams manager;

	public HttpDownloader(DownloadParams manager) {
		this.manager = manager;
	}

	/**
	 * Returns the body only for status 200 on a thread not interrupted; anything else gives null,
	 * which loadPage turns into a DownloadException unless interrupted.
	 */
	private String postForm(String url, List<BasicNameValuePair> nvps,
			String charset) throws IOException {

		DefaultHttpClient httpclient = new DefaultHttpClient(manager
				.createHttpParams());

		try {
			HttpPost request = new HttpPost(url);

			request.setEntity(new UrlEncodedFormEntity(nvps, charset));
			HttpResponse response = httpclient.execute(request);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				if (!Thread.currentThread().isInterrupted()) {
					return EntityUtils.toString(response.getEntity());
				}
			}
			return null;
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
	}

	private Bitmap fetchBitmap(String url) {
		try {
			Bitmap result = manager.loadBitmap(url);
			if (result != null) {
				Log.d("HttpDownload", "GET Bitmap from Cache");
			} else {

				InputStream is = null;
				DefaultHttpClient httpclient = new DefaultHttpClient(manager
						.createHttpParams());

				try {
					HttpResponse response = httpclient.execute(new HttpGet(url));
					is = response.getEntity().getContent();

					if (is != null) {
						try {
							// Decoding goes through FullySkippingInputStream, whose skip keeps
							// going until all requested bytes are skipped or the stream ends.
							result = BitmapFactory.decodeStream(new FullySkippingInputStream(is));
							if (result != null) {
								if (!Thread.currentThread().isInterrupted()) {
									manager.saveBitmap(url, result);
								}
							}
						} finally {
							is.close();
						}
					}
				}
				finally {
					httpclient.getConnectionManager().shutdown();
				}
			}
			return result;
		} catch (Throwable t) {
			// IOExceptions are wrapped in DownloadException; any other throwable passes through
			// unchanged.
			throw sneakyThrow(t instanceof IOException ? new DownloadException((IOException) t) : t);
		}
	}

	private String fetchPage(String url, String charset) throws IOException {

		Log.d("Downloader", "httpGet page:" + url);

		InputStream is = null;
		DefaultHttpClient httpclient = new DefaultHttpClient(manager
				.createHttpParams());

		try {
			HttpResponse response = httpclient.execute(new HttpGet(url));
			is = response.getEntity().getContent();

			if (is != null) {
				try {

					InputStreamReader isr = null;
					if (charset == null || "".equals(charset)) {
						isr = new InputStreamReader(is);
					} else {
						isr = new InputStreamReader(is, charset);
					}

					BufferedReader in = new BufferedReader(isr, 10 * 1024);
					String readL = null;
					StringBuffer sbResult = new StringBuffer("");

					// readLine drops line endings, so "a\nb" arrives as "ab"; the interrupt flag
					// is checked before each line, so a cancelled fetch stops early and returns
					// null.
					while ((readL = in.readLine()) != null) {
						if (Thread.currentThread().isInterrupted()) {
							return null;
						}
						sbResult.append(readL);
					}
					if (!Thread.currentThread().isInterrupted()) {
						return sbResult.toString();
					}
				} finally {
					is.close();
				}
			}

		} finally {
			httpclient.getConnectionManager().shutdown();
		}

		return null;
	}

	public Bitmap loadBitmap(String url) throws DownloadException {

		Bitmap result = fetchBitmap(url);
		// A null result raises DownloadException only when the thread is not interrupted; an
		// interrupted fetch returns null.
		if (result == null) {
			if (!Thread.currentThread().isInterrupted()) {
				throw new DownloadException(url);
			}

		}
		return result;
	}

	public String loadPage(String url, String charset) {
		try {
			// check if mem cache exists
			if (DownloadParams.getMemoryCache() != null) {
				// The cache key is the full url, including any #POST part, so one address with
				// different form fields is cached separately.
				String ret = (String) DownloadParams.getMemoryCache().get(url);
				if (ret != null) {
					Log.d("Downloader", "get Page from Buffer:" + url);
					return ret;
				}
			}

			Pattern pattern = Pattern.compile("(.+)\\s#POST\\[(.+)\\]$");
			String result = null;
			boolean doPost = false;
			String requestUrl = url;
			Matcher matcher = pattern.matcher(url);
			// Example: "page #POST["q":"abc","p":"1"]" gives requestUrl "page"; the pattern needs
			// whitespace before #POST and a closing ] at the very end.
			if (matcher.find()) {
				requestUrl = matcher.group(1);
				doPost = true;
			}

			if (doPost) {
				String params = matcher.group(2);
				Pattern mpattern = Pattern
						.compile("\"(.*?)\":\"(.*?)\"(,|$)");
				matcher = mpattern.matcher(params);
				List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
				// Each "name":"value" pair followed by a comma or the end becomes one form field,
				// so the example posts q=abc and p=1.
				while (matcher.find()) {
					nvps.add(new BasicNameValuePair(matcher.group(1), matcher
							.group(2)));
				}

				result = postForm(requestUrl, nvps, charset);
			} else {
				result = fetchPage(requestUrl, charset);

			}

			// Blank text counts as failure too, but on an interrupted thread null or blank text is
			// returned as it is.
			if ((result == null || "".equals(result.trim()))) {
				if (!Thread.currentThread().isInterrupted()) {
					throw new DownloadException(url);
				}
			}

			// save result for cache
			if (result != null && DownloadParams.getMemoryCache() != null
					&& !result.trim().equals("")) {
				DownloadParams.getMemoryCache().put(url, result);
			}

			return result;
		} catch (Throwable t) {
			throw sneakyThrow(t instanceof IOException ? new DownloadException((IOException) t) : t);
		}
	}

	// Rethrows any throwable without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is erased, so the throwable leaves as itself; the RuntimeException return type
		// only lets callers write throw.
		throw (T) thrown;
	}
}
