/*
 * Tests the GroupServer servlet by running it in an embedded Jetty and pointing its port init
 * parameter at a socket the test controls. That socket is either GroupServerStandIn.serve on a
 * daemon thread or a raw ServerSocket that a test drives by hand. The helpers build packets of a
 * 16-byte header (signature, length, control, transaction type) plus a body, send them through
 * HttpURLConnection, and read back the raw response bytes. Requests join one session by passing
 * back the JSESSIONID pair taken from Set-Cookie. Each test calls startServlet once, and
 * stopServlet stops that Jetty after the test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.After;
import org.junit.Test;

import com.pelsavia.groupserver.Connection;
import com.pelsavia.groupserver.GroupServer;


// GroupServer in an embedded Jetty, set up as web.xml sets it up but for the Group Server's port.
public class GroupServerTest
{
	private static final int SIGNATURE = 0x12345678;

	private Server m_jetty;
	/**
	 * Kept so a test can reach the session handler and end a session directly.
	 */
	private ServletContextHandler m_context;

	@After
	public void stopServlet() throws Exception
	{
		m_jetty.stop();
	}

	private String startServlet(int gsPort) throws Exception
	{
		// Port 0 makes the OS choose a free port, which is read back from the first connector when
		// the URL is built.
		m_jetty = new Server(0);
		m_context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		ServletHolder holder = m_context.addServlet(GroupServer.class, "/GroupServer");
		holder.setInitParameter("server", "localhost");
		holder.setInitParameter("port", String.valueOf(gsPort));
		holder.setInitParameter("PrmUserHeader", "prm_user");
		holder.setInitParameter("debug", "false");
		holder.setInitParameter("log4j-init-file", "log4j.properties");
		m_jetty.setHandler(m_context);
		m_jetty.start();
		return "http://localhost:" + ((ServerConnector)m_jetty.getConnectors()[0]).getLocalPort() + "/GroupServer";
	}

	private static int startStandIn() throws IOException
	{
		final ServerSocket listener = new ServerSocket(0);
		// The thread is a daemon so it cannot keep the JVM alive, and a failing serve is ignored.
		Thread thread = new Thread(() -> { try {GroupServerStandIn.serve(listener);} catch (IOException e) {} });
		thread.setDaemon(true);
		thread.start();
		return listener.getLocalPort();
	}

	/**
	 * The len argument is written as given, not computed from body, so a test can declare more
	 * bytes than it sends, as the cut-reply test does.
	 */
	private static byte[] packet(int len, int control, int transType, byte[] body) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(SIGNATURE);
		out.writeInt(len);
		out.writeInt(control);
		out.writeInt(transType);
		out.write(body);
		return bytes.toByteArray();
	}

	private static byte[] message(String text) throws IOException
	{
		// The length counts the header plus the text, so "hello" gives 16 + 5 = 21; text.length()
		// equals the byte count only for ASCII text.
		return packet(16 + text.length(), 0, Connection.TRANS_MESSAGE, text.getBytes("US-ASCII"));
	}

	/**
	 * Matches what GroupServerStandIn returns for a message: an echo with control 0, then an empty
	 * 16-byte packet with control 1.
	 */
	private static byte[] reply(String text) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bytes.write(message(text));
		bytes.write(packet(16, 1, Connection.TRANS_MESSAGE, new byte[0]));
		return bytes.toByteArray();
	}

	private static HttpURLConnection request(String url, String cookie, byte[] body) throws IOException
	{
		HttpURLConnection http = (HttpURLConnection)new URL(url).openConnection();
		http.setReadTimeout(10000);
		if (cookie != null)
			http.setRequestProperty("Cookie", cookie);
		// Without a body nothing is sent yet, so callers can still add headers, as the status and
		// whoAmI tests do; with doOutput set, HttpURLConnection sends a POST.
		if (body != null)
		{
			http.setDoOutput(true);
			OutputStream out = http.getOutputStream();
			out.write(body);
			out.close();
		}
		return http;
	}

	private static byte[] content(HttpURLConnection http) throws IOException
	{
		// getInputStream throws for error codes, so those bodies come from the error stream;
		// reading to -1 waits for the servlet to finish the response.
		InputStream in = (http.getResponseCode() < 400) ? http.getInputStream() : http.getErrorStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1)
			bytes.write(b);
		return bytes.toByteArray();
	}

	private static String sessionCookie(HttpURLConnection http)
	{
		String setCookie = http.getHeaderField("Set-Cookie");
		// Keeps only the name=value pair before the first attribute, ready to send back as a
		// Cookie header.
		return (setCookie == null) ? null : setCookie.split(";")[0];
	}


	@Test
	public void statusPageShowsTheSessionId() throws Exception
	{
		// The request carries a made-up session cookie, and the test checks that neither it nor
		// the Authorization value reaches stdout.
		HttpURLConnection http = request(startServlet(startStandIn()), "JSESSIONID=secret-id", null);
		http.setRequestProperty("Authorization", "Basic c2VjcmV0");
		PrintStream stdout = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// System.out is captured only while the response is read and is restored in finally even
		// if reading fails.
		System.setOut(new PrintStream(log, true));
		String page;
		try {page = new String(content(http), "US-ASCII");} finally {System.setOut(stdout);}

		assertFalse(log.toString().contains("secret-id"));
		assertFalse(log.toString().contains("c2VjcmV0"));
		assertTrue(page.contains("<h1>Group Server Servlet ... </h1>"));
		Matcher id = Pattern.compile("Id = (\\S+)").matcher(page);
		assertTrue(id.find());
		// startsWith allows a suffix after the id in the cookie; the session-end test strips one
		// that follows a dot.
		assertTrue(sessionCookie(http).startsWith("JSESSIONID=" + id.group(1)));
	}

	@Test
	public void whoAmIAnswersTheUserHeaderForIWonderOnly() throws Exception
	{
		String url = startServlet(startStandIn());
		// Only whoAmI=IWonder answers with the header named by PrmUserHeader; any other value must
		// give an empty body.
		HttpURLConnection http = request(url + "?whoAmI=IWonder", null, null);
		http.setRequestProperty("prm_user", "jsmith");
		assertEquals("jsmith", new String(content(http), "US-ASCII").trim());

		http = request(url + "?whoAmI=Someone", null, null);
		http.setRequestProperty("prm_user", "jsmith");
		assertEquals(0, content(http).length);
	}

	@Test
	public void postWhileNothingListensIsUnavailable() throws Exception
	{
		// Binding and then closing a socket yields a port nothing listens on, so the servlet's
		// connection is refused.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		HttpURLConnection http = request(startServlet(closed.getLocalPort()), null, message("hello"));

		assertEquals(503, http.getResponseCode());
		assertTrue(new String(content(http), "US-ASCII").contains("Unable to converse with the timesheet server."));
	}

	@Test
	public void messageIsRelayedUntilTheClosingPacket() throws Exception
	{
		HttpURLConnection http = request(startServlet(startStandIn()), null, message("hello"));

		assertEquals(200, http.getResponseCode());
		assertArrayEquals(reply("hello"), content(http));
	}

	@Test
	public void messagesOfOneSessionReachTheGroupServerOneAtATime() throws Exception
	{
		ServerSocket gs = new ServerSocket(0);
		String url = startServlet(gs.getLocalPort());
		// A bare GET serves only to obtain one session cookie shared by both messages.
		String cookie = sessionCookie(request(url, null, null));
		HttpURLConnection http = (HttpURLConnection)new URL(url).openConnection();
		http.setReadTimeout(10000);
		http.setRequestProperty("Cookie", cookie);
		http.setDoOutput(true);
		// 19 = 16 header bytes + 3 bytes of "one"; fixed-length streaming lets the first 16 bytes
		// reach the servlet while the request is still incomplete.
		http.setFixedLengthStreamingMode(19);
		OutputStream body = http.getOutputStream();
		body.write(message("one"), 0, 16);
		body.flush();
		// Returns once the servlet has opened its Group Server socket for this session.
		Socket peer = gs.accept();

		ExecutorService client = Executors.newSingleThreadExecutor();
		Future<byte[]> two = client.submit(() -> content(request(url, cookie, message("two"))));
		DataInputStream in = new DataInputStream(peer.getInputStream());
		peer.setSoTimeout(1000);
		// While request one is still incomplete, no byte of request two may arrive within one
		// second.
		assertThrows(SocketTimeoutException.class, () -> in.read());

		peer.setSoTimeout(10000);
		body.write(message("one"), 16, 3);
		body.close();
		// The first 19 bytes must be all of "one"; only after its reply is relayed may "two"
		// follow.
		in.readFully(new byte[19]);
		peer.getOutputStream().write(reply("one"));
		assertArrayEquals(reply("one"), content(http));
		in.readFully(new byte[19]);
		peer.getOutputStream().write(reply("two"));
		assertArrayEquals(reply("two"), two.get());
		client.shutdown();
		gs.close();
	}

	@Test
	public void pingGetsNoReplyAndTheNextMessageItsOwn() throws Exception
	{
		String url = startServlet(startStandIn());
		// GroupServerStandIn sends nothing for a ping, so the servlet is expected to answer 200
		// with an empty body.
		HttpURLConnection http = request(url, null, packet(16, 0, Connection.TRANS_PING, new byte[0]));
		assertEquals(200, http.getResponseCode());
		assertEquals(0, content(http).length);

		// The next message on the same session must get exactly its own reply, with nothing left
		// over from the ping.
		http = request(url, sessionCookie(http), message("after ping"));
		assertArrayEquals(reply("after ping"), content(http));
	}

	@Test
	public void emptyOrCutBodyIsAnError() throws Exception
	{
		String url = startServlet(startStandIn());
		assertEquals(503, request(url, null, new byte[0]).getResponseCode());
		// The body is cut to 18 bytes while its header still declares 21.
		assertEquals(503, request(url, null, Arrays.copyOf(message("hello"), 18)).getResponseCode());
	}

	@Test
	public void aCutReplyDropsTheGroupServerSocket() throws Exception
	{
		final ServerSocket gs = new ServerSocket(0);
		Thread thread = new Thread(() ->
		{
			try
			{
				Socket cut = gs.accept();
				new DataInputStream(cut.getInputStream()).readFully(new byte[21]);
				// 100016 = 16 header bytes + 100000 declared body bytes, of which only 40000 are
				// sent before the socket closes.
				cut.getOutputStream().write(packet(100016, 1, Connection.TRANS_MESSAGE, new byte[40000]));
				cut.close();
				// After the cut connection, later connections are served normally.
				GroupServerStandIn.serve(gs);
			}
			catch (IOException e) {}
		});
		thread.setDaemon(true);
		thread.start();
		String url = startServlet(gs.getLocalPort());
		HttpURLConnection http = request(url, null, message("hello"));
		// Only the status is checked; the body of the cut reply is never read.
		assertEquals(200, http.getResponseCode());

		// The same session must still work, which needs a fresh Group Server socket.
		http = request(url, sessionCookie(http), message("again"));
		assertArrayEquals(reply("again"), content(http));
	}

	@Test
	public void logoffEndsTheSession() throws Exception
	{
		String url = startServlet(startStandIn());
		// 22 = 16 header bytes + 6 body bytes, laid out as GroupServerStandIn answers a logoff
		// (two true booleans, int 0), so the relayed response equals the request.
		byte[] logoff = packet(22, 0, Connection.TRANS_LOGOFF, new byte[] {1, 1, 0, 0, 0, 0});
		HttpURLConnection http = request(url, null, logoff);
		String cookie = sessionCookie(http);
		assertArrayEquals(logoff, content(http));

		// After logoff the old cookie no longer names a live session, so the servlet must issue a
		// different one and still relay.
		http = request(url, cookie, message("again"));
		assertArrayEquals(reply("again"), content(http));
		assertNotNull(sessionCookie(http));
		assertNotEquals(cookie, sessionCookie(http));
	}

	@Test
	public void sessionEndClosesTheGroupServerSocket() throws Exception
	{
		ServerSocket gs = new ServerSocket(0);
		String url = startServlet(gs.getLocalPort());
		HttpURLConnection http = request(url, null, packet(16, 0, Connection.TRANS_PING, new byte[0]));
		assertEquals(200, http.getResponseCode());
		Socket peer = gs.accept();
		peer.setSoTimeout(10000);
		// Reading the 16-byte ping confirms that the session's socket is open before the session
		// ends; a ping gets no reply, so nothing is written back.
		new DataInputStream(peer.getInputStream()).readFully(new byte[16]);

		// The session id is the cookie value up to the first dot; invalidating it here ends the
		// session without waiting for a timeout.
		String id = sessionCookie(http).substring("JSESSIONID=".length()).split("\\.")[0];
		m_context.getSessionHandler().getSession(id).invalidate();

		// -1 means the servlet closed its Group Server socket when the session ended; the
		// ten-second timeout bounds the wait.
		assertEquals(-1, peer.getInputStream().read());
		gs.close();
	}
}
