/*
 * Builds a GET address by appending encoded query parameters to a base URL, then executeGet opens
 * one connection, reads the whole body as UTF-8 into a restResponse and disconnects. Parameters
 * must be added before executeGet is called. An interrupt of the calling thread, before or during
 * the read, turns the result into the CANCELLED code.
 */
package uk.co.zenlerix.crime.helpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * A plain HTTP GET with URL-encoded query parameters. Calls for the police data API go to the base
 * address in the system property police.api when it is set.
 */
public class RestClient {
	private static final String POLICE_API = "https://data.police.uk/api";
	/**
	 * Answered when the background task running the call was cancelled.
	 */
	static final int CANCELLED = 998;

	private final StringBuilder url;
	/**
	 * The first parameter opens the query with '?' and every later one joins with '&'.
	 */
	private char separator = '?';

	public RestClient(String url) {
		String base = System.getProperty("police.api");
		// Only the prefix is swapped: with police.api set, POLICE_API followed by /crimes-street
		// becomes the set base followed by /crimes-street, and any other URL is kept as given.
		this.url = new StringBuilder(base != null && url.startsWith(POLICE_API) ? base + url.substring(POLICE_API.length()) : url);
	}

	public void AddParam(String name, String value) throws IOException {
		url.append(separator).append(URLEncoder.encode(name, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
		separator = '&';
	}

	public restResponse executeGet() throws IOException {
		restResponse r = new restResponse();
		HttpURLConnection c = (HttpURLConnection) new URL(url.toString()).openConnection();
		try {
			r.responseCode = c.getResponseCode();
			r.responseMessage = c.getResponseMessage();
			// Codes of 400 and above carry their body on the error stream, which can be null; the
			// loop then leaves response at its empty default.
			InputStream in = r.responseCode < 400 ? c.getInputStream() : c.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; in != null && (n = in.read(buf)) > 0; ) {
				body.write(buf, 0, n);
			}
			r.response = body.toString("UTF-8");
		} catch (InterruptedIOException e) {
			// Other IOExceptions reach the caller, but an interrupted read restores the flag so
			// the check below reports a cancellation instead.
			Thread.currentThread().interrupt();
		} finally {
			c.disconnect();
		}
		// This also fires for an interrupt set before the call, even after a complete read, and
		// replaces the real code and message.
		if (Thread.currentThread().isInterrupted()) {
			r.responseCode = CANCELLED;
			r.responseMessage = "Cancelled";
		}
		return r;
	}

	public static class restResponse {
		public int responseCode;
		public String response = "";
		public String responseMessage;
	}
}
