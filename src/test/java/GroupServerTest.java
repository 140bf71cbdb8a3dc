import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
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
	private ServletContextHandler m_context;

	@After
	public void stopServlet() throws Exception
	{
		m_jetty.stop();
	}

	private String startServlet(int gsPort) throws Exception
	{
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
		Thread thread = new Thread(() -> { try {GroupServerStandIn.serve(listener);} catch (IOException e) {} });
		thread.setDaemon(true);
		thread.start();
		return listener.getLocalPort();
	}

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
		return packet(16 + text.length(), 0, Connection.TRANS_MESSAGE, text.getBytes("US-ASCII"));
	}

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
		return (setCookie == null) ? null : setCookie.split(";")[0];
	}


	@Test
	public void statusPageShowsTheSessionId() throws Exception
	{
		HttpURLConnection http = request(startServlet(startStandIn()), null, null);
		String page = new String(content(http), "US-ASCII");

		assertTrue(page.contains("<h1>Group Server Servlet ... </h1>"));
		Matcher id = Pattern.compile("Id = (\\S+)").matcher(page);
		assertTrue(id.find());
		assertTrue(sessionCookie(http).startsWith("JSESSIONID=" + id.group(1)));
	}

	@Test
	public void whoAmIAnswersTheUserHeaderForIWonderOnly() throws Exception
	{
		String url = startServlet(startStandIn());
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
	public void pingGetsNoReplyAndTheNextMessageItsOwn() throws Exception
	{
		String url = startServlet(startStandIn());
		HttpURLConnection http = request(url, null, packet(16, 0, Connection.TRANS_PING, new byte[0]));
		assertEquals(200, http.getResponseCode());
		assertEquals(0, content(http).length);

		http = request(url, sessionCookie(http), message("after ping"));
		assertArrayEquals(reply("after ping"), content(http));
	}

	@Test
	public void emptyBodyIsAnError() throws Exception
	{
		HttpURLConnection http = request(startServlet(startStandIn()), null, new byte[0]);

		assertEquals(503, http.getResponseCode());
	}

	@Test
	public void logoffEndsTheSession() throws Exception
	{
		String url = startServlet(startStandIn());
		byte[] logoff = packet(22, 0, Connection.TRANS_LOGOFF, new byte[] {1, 1, 0, 0, 0, 0});
		HttpURLConnection http = request(url, null, logoff);
		String cookie = sessionCookie(http);
		assertArrayEquals(logoff, content(http));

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
		new DataInputStream(peer.getInputStream()).readFully(new byte[16]);

		String id = sessionCookie(http).substring("JSESSIONID=".length()).split("\\.")[0];
		m_context.getSessionHandler().getSession(id).invalidate();

		assertEquals(-1, peer.getInputStream().read());
		gs.close();
	}
}
