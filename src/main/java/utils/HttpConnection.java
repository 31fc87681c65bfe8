/*
 * Sends POST requests, both URL-encoded forms and multipart entities, through one open step and
 * one read step. The open step sets timeouts and the stored Cookie header. The read step merges
 * each Set-Cookie reply into that stored cookie and returns the body as UTF-8 text. Because the
 * cookie lives in Utils stored data, every instance built on the same context shares one session.
 */
package utils;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

import android.content.Context;

/**
 * Form and multipart POSTs to the backend. The server's session cookie is kept in the stored
 * data (key "sessioncookie") and sent with every request.
 */
public class HttpConnection {

	/**
	 * This has the server envelope's shape, so Utils.handleObjectData treats a failed call like a
	 * refused one.
	 */
	private static final String FAILED = "{\"response\":\"false\"}";
	private static final String COOKIE_KEY = "sessioncookie";

	private Context context;

	public HttpConnection(Context context) {
		this.context = context;
	}

	// Form POST; the reply body, or {"response":"false"} on any failure.
	public String doPost(String url, ArrayList<NameValuePair> params) {
		try {
			StringBuilder body = new StringBuilder();
			for (NameValuePair pair : params) {
				if (body.length() > 0) {
					body.append('&');
				}
				// A null value is sent as an empty one, e.g. "name=".
				String value = pair.getValue() == null ? "" : pair.getValue();
				body.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
						.append(URLEncoder.encode(value, "UTF-8"));
			}
			byte[] bytes = body.toString().getBytes("UTF-8");

			HttpURLConnection conn = open(url);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			// The exact byte count is set before getOutputStream, so the body streams with a
			// matching Content-Length.
			conn.setFixedLengthStreamingMode(bytes.length);
			OutputStream out = conn.getOutputStream();
			out.write(bytes);
			out.close();
			return read(conn);
		} catch (Exception e) {
			e.printStackTrace();
			return FAILED;
		}
	}

	// Multipart POST of the entity; the reply body.
	public String doUploadFile(String url, AndroidMultiPartEntity entity) throws Exception {
		// Unlike doPost, failures here propagate to the caller as exceptions.
		HttpURLConnection conn = open(url);
		conn.setRequestProperty("Content-Type", entity.getContentType().getValue());
		long length = entity.getContentLength();
		if (length >= 0) {
			conn.setFixedLengthStreamingMode(length);
		} else {
			// A negative length means the size is unknown, so the body goes out chunked, with 0
			// selecting the default chunk size.
			conn.setChunkedStreamingMode(0);
		}
		OutputStream out = conn.getOutputStream();
		entity.writeTo(out);
		out.close();
		return read(conn);
	}

	private HttpURLConnection open(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(serverUrl(url)).openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setConnectTimeout(30000);
		conn.setReadTimeout(60000);
		String cookie = Utils.getData(context, COOKIE_KEY);
		if (cookie != null && cookie.length() > 0) {
			conn.setRequestProperty("Cookie", cookie);
		}
		return conn;
	}

	// The code's placeholder hosts all mean one backend: with -Dlorsaro.server=<scheme://host:port>
	// that replaces the URL's scheme, host and port.
	private static String serverUrl(String url) throws Exception {
		String server = System.getProperty("lorsaro.server");
		if (server == null || server.length() == 0) {
			return url;
		}
		while (server.endsWith("/")) {
			server = server.substring(0, server.length() - 1);
		}
		return server + new URL(url).getFile();
	}

	private String read(HttpURLConnection conn) throws Exception {
		try {
			// This forces the exchange so headers exist before the cookies are read. An error
			// status makes getInputStream throw.
			conn.getResponseCode();
			keepCookies(conn);
			return Utils.readAll(conn.getInputStream());
		} finally {
			conn.disconnect();
		}
	}

	// Merges the reply's Set-Cookie name=value pairs into the stored cookie.
	private void keepCookies(HttpURLConnection conn) {
		List<String> setCookies = null;
		for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
			// Header names are compared ignoring case, and a later matching entry replaces an
			// earlier one.
			if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
				setCookies = header.getValue();
			}
		}
		if (setCookies == null) {
			return;
		}
		Map<String, String> cookies = new LinkedHashMap<String, String>();
		String stored = Utils.getData(context, COOKIE_KEY);
		if (stored != null) {
			for (String pair : stored.split("; ")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					cookies.put(pair.substring(0, eq), pair.substring(eq + 1));
				}
			}
		}
		for (String setCookie : setCookies) {
			// Attributes after the first ';' are dropped, so "SID=abc; Path=/" gives "SID=abc".
			String pair = setCookie.split(";", 2)[0].trim();
			int eq = pair.indexOf('=');
			if (eq > 0) {
				// A reply value replaces the stored one of the same name while keeping the
				// first-seen order, e.g. stored "SID=old; lang=en" plus "SID=new" gives "SID=new;
				// lang=en".
				cookies.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		StringBuilder joined = new StringBuilder();
		for (Map.Entry<String, String> cookie : cookies.entrySet()) {
			if (joined.length() > 0) {
				joined.append("; ");
			}
			joined.append(cookie.getKey()).append('=').append(cookie.getValue());
		}
		Utils.setData(context, COOKIE_KEY, joined.toString());
	}
}
