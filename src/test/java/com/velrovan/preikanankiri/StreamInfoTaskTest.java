/*
 * Tests StreamInfoTask against a local HttpServer that answers only /7.html, and checks that the
 * callback gets either parsed StreamMetadata or the stream URL that failed. serve returns a URL
 * ending in /stream, so a successful lookup shows the task derived the status page address from
 * the stream URL. lookUp waits for the background work, then runs the main looper so the callback
 * has fired before the assertions. stopServer shuts the server down after each test.
 */
package com.velrovan.preikanankiri;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StreamInfoTaskTest
{
	private HttpServer server;
	private StreamMetadata metadata;
	private String failedUrl;

	@After
	public void stopServer()
	{
		if (this.server != null)
		{
			this.server.stop(0);
		}
	}

	private String serve(final String page) throws Exception
	{
		this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		this.server.createContext("/7.html", exchange -> {
			byte[] body = page.getBytes("UTF-8");
			exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		this.server.start();
		// Nothing is served at /stream. Only a request for /7.html on the same host and port gets
		// a page.
		return "http://127.0.0.1:" + this.server.getAddress().getPort() + "/stream";
	}

	private void lookUp(String url) throws Exception
	{
		StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.Callback()
		{
			@Override
			public void onMetadata(StreamMetadata m)
			{
				metadata = m;
			}

			@Override
			public void failed(String u)
			{
				failedUrl = u;
			}
		});
		task.execute(url);
		// The get call waits for the background part. The result handling is then posted to the
		// main looper, and idle runs it.
		task.get(20, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void statusPageGivesTheSevenValues() throws Exception
	{
		// The body holds seven comma-separated values. The title "Band, The - Song" contains a
		// comma and is expected whole, so everything after the sixth comma must be taken as the
		// title.
		lookUp(serve("<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
			+ "<body>3,1,12,100,2,128,Band, The - Song</body></html>"));
		assertNull(failedUrl);
		assertEquals(3, metadata.currentListeners);
		assertEquals(1, metadata.online);
		assertEquals(12, metadata.peakListeners);
		assertEquals(100, metadata.maxListeners);
		assertEquals(2, metadata.uniqueListeners);
		assertEquals(128, metadata.bitrate);
		assertEquals("Band, The - Song", metadata.getSongTitle());
	}

	@Test
	public void pageThatIsNoStatusPageFailsWithTheStreamUrl() throws Exception
	{
		// A page without the numeric values must lead to failed, with the URL exactly as it was
		// given.
		String url = serve("<html><body>Welcome, listener</body></html>");
		lookUp(url);
		assertNull(metadata);
		assertEquals(url, failedUrl);
	}

	@Test
	public void noServerFailsWithTheStreamUrl() throws Exception
	{
		// Binds a free port and then closes it, so a connection to that port is refused. The odd
		// path "/;stream.mp3" must come back unchanged.
		ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		String url = "http://127.0.0.1:" + socket.getLocalPort() + "/;stream.mp3";
		socket.close();
		lookUp(url);
		assertNull(metadata);
		assertEquals(url, failedUrl);
	}
}
