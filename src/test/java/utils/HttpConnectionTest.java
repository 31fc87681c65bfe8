package utils;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

@RunWith(RobolectricTestRunner.class)
public class HttpConnectionTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final List<String> seen = new ArrayList<String>();
	private HttpServer server;
	private String oldServer;

	@Before
	public void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws java.io.IOException {
				InputStream in = ex.getRequestBody();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					body.write(buffer, 0, n);
				}
				String path = ex.getRequestURI().toString();
				synchronized (seen) {
					seen.add(path + " | " + ex.getRequestHeaders().getFirst("Cookie") + " | " + body.toString("UTF-8"));
				}
				if (path.startsWith("/api/v1/user/login")) {
					ex.getResponseHeaders().add("Set-Cookie", "session=abc; Path=/");
				}
				byte[] reply = "{\"response\":{}}".getBytes("UTF-8");
				ex.sendResponseHeaders(200, reply.length);
				OutputStream out = ex.getResponseBody();
				out.write(reply);
				out.close();
			}
		});
		server.start();
		oldServer = System.getProperty("lorsaro.server");
		System.setProperty("lorsaro.server", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	@After
	public void stopServer() {
		server.stop(0);
		if (oldServer == null) {
			System.clearProperty("lorsaro.server");
		} else {
			System.setProperty("lorsaro.server", oldServer);
		}
	}

	@Test
	public void postGoesToTheServerAndKeepsTheSessionAcrossInstances() {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("username", "al ice"));
		params.add(new BasicNameValuePair("pushid", null));
		assertEquals("{\"response\":{}}",
				new HttpConnection(context).doPost("http://api.example/api/v1/user/login?lang=1", params));
		new HttpConnection(context).doPost("http://other.example/api/v1/feeds", new ArrayList<NameValuePair>());
		assertEquals("/api/v1/user/login?lang=1 | null | username=al+ice&pushid=", seen.get(0));
		assertEquals("/api/v1/feeds | session=abc | ", seen.get(1));
	}
}
