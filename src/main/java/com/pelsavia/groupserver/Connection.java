/*
 * Relays a binary framed protocol between HTTP clients and a back-end TCP server, with one socket
 * per HTTP session. Each frame starts with four big-endian ints (signature, total length, control,
 * transaction type) and then a body. converse opens the socket lazily and forwards the request
 * frame. Unless the frame is a ping, it then calls replyToClient, which copies frames back until
 * one has a non-zero control field or is a logoff. clearGSConnection drops the socket and sets
 * m_gsConnection false, so the next converse reconnects. Logoffs and I/O failures can invalidate
 * the HTTP session through terminateSession.
 */
package com.pelsavia.groupserver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;


public class Connection implements HttpSessionBindingListener
{
	/**
	 * Transaction types compared with the fourth header int: a logoff ends the reply loop and
	 * closes the socket, and a ping gets no reply read.
	 */
	public static final int TRANS_LOGOFF  = 0x00030;
	public static final int TRANS_PING    = 0x00020;
	
	public static final int COALESCING_TRANSACTION    = 0x00000002;
	public static final int REQUIRES_LOGON            = 0x00000008;
	public static final int TRANS_MESSAGE = 0x0A000350;

	/**
	 * Static and shared by every instance; each constructor reassigns it to the logger named after
	 * GroupServer, so both classes write to one log.
	 */
	public static Logger m_logger = null;

	/**
	 * Static, so log4j is configured by the first instance that receives a non-null config URL,
	 * and later instances skip it.
	 */
	public static boolean m_loggerInitComplete = false;
	
	private Socket m_socket;
	private DataInputStream  m_GSInputStream;
	private DataOutputStream m_GSOutputStream;
	
	private String m_GSHost;
	private int    m_GSPort;
	
	private int    BUFFER_SIZE = 4096;
	/**
	 * Reused for chunked body copies in both directions; converse holds the instance lock while it
	 * calls replyToClient.
	 */
	private byte[] buffer      = new byte[BUFFER_SIZE];
	
	/**
	 * True while a socket is believed open; converse reconnects whenever it finds this false.
	 */
	protected boolean m_gsConnection = false;
	
	protected Vector  m_Messages = new Vector();
	
	private boolean   m_bDebug = false;
	
	private IOException m_gsConnectException = null;
	
	/**
	 * Set on logoff or I/O failure; replyToClient checks it after relaying and invalidates the
	 * HTTP session when it is true.
	 */
	private boolean m_bTerminateSession = false;
	
	/**
	 * Request whose session the no-argument terminateSession invalidates; set by
	 * terminateSession(req).
	 */
	protected HttpServletRequest  m_currentRequest;

	/**
	 * Bytes readable from the socket without blocking, sampled before forwarding; on a
	 * SocketException a non-zero value selects a synthetic logoff reply over an error page.
	 */
	protected int m_gsBytesAvailable = 0;

	/**
	 * Stores the back-end endpoint; a null config URL leaves log4j unconfigured here and prints a
	 * notice to stdout.
	 */
	public Connection(String gsHost, int gsPort, boolean bDebug, URL logCfgFile)
	{
		m_logger = Logger.getLogger(GroupServer.class.getName());
		m_GSPort = gsPort;
		m_GSHost = gsHost;
		
		m_bDebug = bDebug;
		
		if ((logCfgFile != null) && (!m_loggerInitComplete))
		{
			PropertyConfigurator.configure(logCfgFile);
			m_logger.debug("\nConnection Logger initialization complete. Logger name: " + m_logger.getName());
			
			m_loggerInitComplete = true;
		}
		
		if (!m_loggerInitComplete)
		{
			System.out.println("GroupServer servlet Connection logger initialization incomplete. \nLogger configuration file: " + logCfgFile);
		}
	}


	/**
	 * Opens the socket and wraps it in buffered data streams; every IOException subtype is caught
	 * and logged, so failure is reported by returning false.
	 */
	public boolean createGSConnection() throws ConnectException, SocketException, IOException
	{
		boolean isError = false;
		String errorMsg = "";
		try
		{
			m_logger.debug("Starting to create a new GS connection...");
			m_socket = new Socket(m_GSHost, m_GSPort);
			
			m_GSInputStream  = new DataInputStream(new BufferedInputStream(m_socket.getInputStream()));
			m_GSOutputStream = new DataOutputStream(new BufferedOutputStream(m_socket.getOutputStream()));
		}
		catch (ConnectException e)
		{
			isError  = true;
			errorMsg = e.getClass().getName() + ", Msg: " + e.getMessage();
		}
		catch (UnknownHostException e)
		{
			isError  = true;
			errorMsg = e.getClass().getName() + ", Msg: " + e.getMessage() +
			"\n Try correcting the server name setting in the servlets deployment descriptor (web.xml) or setting it to the GroupServer's IP address."; 
		}
		catch (SocketException e)
		{
			isError  = true;
			errorMsg = e.getClass().getName() + ", Msg: " + e.getMessage();
		}
		catch (IOException e)
		{
			isError  = true;
			errorMsg = e.getClass().getName() + ", Msg: " + e.getMessage();
		}
		finally
		{
			if (isError)
				m_logger.error("\nConnection:createGSConnection exception. Could not establish GroupServer connection to host: " + m_GSHost + ", Port: " + m_GSPort + ". Exception: " + errorMsg);
		}
		return (!isError);
	}
	
	/**
	 * Closes input, output, then socket; the finally block nulls them all and clears
	 * m_gsConnection even if a close throws midway.
	 */
	protected void clearGSConnection()
	{
		try
		{
			if (m_GSInputStream != null)
			{
				m_GSInputStream.close();
				m_GSInputStream = null;
			}
			
			if (m_GSOutputStream != null)
			{
				m_GSOutputStream.close();
				m_GSOutputStream = null;
			}
			
			if (m_socket != null)
			{
				m_socket.close();
				m_socket = null;
			}
		}
		catch (IOException e)
		{
			m_logger.warn("\nConnection:clearGSConnection exception: " + e.getClass().getName() + ", Msg: " + e.getMessage());
			if (m_bDebug)
				e.printStackTrace();
		}
		finally
		{
			m_logger.debug("\nConnection:clearGSConnection --------------------------------\n");
			
			m_gsConnection = false;
			m_GSInputStream  = null;
			m_GSOutputStream = null;
			m_socket         = null;
		}
	}

	/**
	 * Releases the socket if the object is collected while still connected.
	 */
	protected void finalize() throws Throwable
	{
		cleanup();
	}
	
	protected void cleanup()
	{
		try
		{
			clearGSConnection();
		}
		catch (Exception e)
		{
			m_logger.warn("\nConnection:cleanup exception: " + e.getClass().getName() + ", Msg: " + e.getMessage());
		}
	}
	

	/**
	 * Replies with HTTP 503 and the given message.
	 */
	protected void respondWithError(HttpServletRequest req, HttpServletResponse res, String msg)
	{
		try 
		{
			res.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, msg);
		}
		catch (IOException e) 
		{
			m_logger.warn("\nConnection:respondWithError exception: " + e.getClass().getName() + ", Msg: " + e.getMessage());
			e.printStackTrace();
		}
	}

	
	/**
	 * Synchronized so concurrent requests from one session cannot interleave frames on the shared
	 * socket.
	 */
	public synchronized void converse(HttpServletRequest req, HttpServletResponse res)
	{
		try
		{
			if (!m_gsConnection)
			{
				// Discards any half-open streams before a fresh connect.
				clearGSConnection();
				m_gsConnection = createGSConnection();
			}
			
			if (m_gsConnection)
			{
				DataInputStream requestStream = new DataInputStream(new BufferedInputStream(req.getInputStream()));
				
				int bytesRead = 0;
				
				m_gsBytesAvailable = m_GSInputStream.available();
				
				// The client frame header is read and re-sent unchanged, so the back end sees the
				// same four ints.
				int signature    = requestStream.readInt();
				int len          = requestStream.readInt();
				int control      = requestStream.readInt();
				int transType    = requestStream.readInt();
				
				m_GSOutputStream.writeInt(signature);
				m_GSOutputStream.writeInt(len);
				m_GSOutputStream.writeInt(control);
				m_GSOutputStream.writeInt(transType);

				// The length field counts the 16 header bytes; for len 40 the body is 24 bytes,
				// and if the request ends after 10 of them len stays 14 and an EOFException is
				// raised.
				len -= 16;
				while ( (bytesRead = requestStream.read(buffer, 0, BUFFER_SIZE)) != -1)
				{
					if (bytesRead > 0)
						m_GSOutputStream.write(buffer, 0, bytesRead);
					len -= bytesRead;
				}
				if (len > 0)
					throw new EOFException();
				// Required because the socket stream is buffered; without it the frame may never
				// leave.
				m_GSOutputStream.flush();
				
				requestStream.close();
				requestStream = null;
				
				// Pings are forwarded but no reply is read, so the HTTP response stays empty.
				if (transType != TRANS_PING)
					replyToClient(req, res);
			}
			else
				respondWithError(req, res, "Unable to converse with the timesheet server.");
		}
		catch (ConnectException e)
		{
			m_logger.warn("\nConnection:converse exception: " + e.getClass().getName() + ", Msg: " + e.getMessage());
			
			m_gsConnection = false;
			
			// Kept so its message can be placed in the error page.
			m_gsConnectException = e;
			
			clearGSConnection();
			
			respondWithError(req, res, "<H2>Group Server connection failure</H2><H3>" + m_gsConnectException.getMessage() + "</H3>");
		}
		catch (SocketException e)
		{
			m_logger.warn("\nConnection:converse exception: " + e.getClass().getName() + ", Msg: " + e.getMessage());
				
			// Pending back-end data means the socket was live, so the client gets a logoff frame;
			// otherwise a plain error page.
			if (m_gsBytesAvailable > 0)
			{
				TrySendLogofftoClient(res);
				m_bTerminateSession = true;
			}
			else
				respondWithError(req, res, "<H2>socket failure</H2>");
				
			terminateSession(req);
			clearGSConnection();
			m_gsConnection = false;
		}
		catch (IOException e)
		{
			m_logger.warn("\nConnection:converse exception: " + e.getClass().getName() + ", Msg: " + e.getMessage());
			clearGSConnection();
			// Set unconditionally, so the check below always invalidates the session on this path.
			m_bTerminateSession = true;
			
			respondWithError(req, res, e.getMessage());
		
			if (m_bTerminateSession)
				terminateSession(req);
		}
		catch (IllegalStateException e)
		{
			// Response already committed or otherwise unusable; only logged.
			m_logger.warn("\nConnection:converse exception: " + e.getClass().getName() + ", Msg: " + e.getMessage());
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Writes a synthetic logoff frame: 16 header bytes plus two one-byte booleans plus a four-byte
	 * int gives the declared length of 22.
	 */
	public void TrySendLogofftoClient(HttpServletResponse res)
	{
		try 
		{
			int signature    = 0xBAADBEEF;
			int length       = 22;
			int control      = 0;
			int transType    = TRANS_LOGOFF;
			
			boolean anncfl     = true;
			boolean bLastPkt   = true;
			int     bHttpLinger = 0;
		
			res.setContentType("application/octet-stream");
			
			DataOutputStream toClient = new DataOutputStream(new BufferedOutputStream(res.getOutputStream()));
			
			toClient.writeInt(signature);
			toClient.writeInt(length);
			toClient.writeInt(control);
			toClient.writeInt(transType);
			toClient.writeBoolean(anncfl);
			toClient.writeBoolean(bLastPkt);
			toClient.writeInt(bHttpLinger);
			
			toClient.flush();
			toClient.close();
			toClient = null;
		}
		catch (Exception e)
		{
			m_logger.warn("\nConnection:TrySendLogofftoClient exception: " + e.getClass().getName() + ", Msg: " + e.getMessage());
			e.printStackTrace();
		}
	}

	
	/**
	 * Copies back-end frames to the response; an IOException is logged and rethrown, so converse's
	 * handlers clear the socket.
	 */
	public void replyToClient(HttpServletRequest req, HttpServletResponse res) throws IOException
	{
		try
		{
			int signature    = 0;
			int transType    = 0;	
			int control      = 0;
			int len          = 0;
			
			res.setContentType("application/octet-stream");
			
			DataOutputStream toClient = new DataOutputStream(new BufferedOutputStream(res.getOutputStream()));
			
			// Relay packets until one has a non-zero control field or is a logoff
			do
			{
				signature    = m_GSInputStream.readInt();
				len          = m_GSInputStream.readInt();
				control      = m_GSInputStream.readInt();
				transType    = m_GSInputStream.readInt();
				m_logger.debug("replyToClient: TransactionType = " + transType);

				toClient.writeInt(signature);
				toClient.writeInt(len);
				toClient.writeInt(control);
				toClient.writeInt(transType);
				
				// Reads are capped at the remaining body length, so the copy never consumes bytes
				// of the next frame; a 16-byte frame copies no body.
				len -= 16;
				
				int bufLen;
				while (len > 0 && ((bufLen = m_GSInputStream.read(buffer, 0, Math.min(len, BUFFER_SIZE))) != -1))
				{
					toClient.write(buffer, 0, bufLen);
					len -= bufLen;
				}
				// Back end closed mid-frame.
				if (len > 0)
					throw new EOFException();

				// A logoff closes the socket and stops relaying even when its control field is
				// zero.
				if (transType == TRANS_LOGOFF)
				{
					m_gsConnection = false;
					
					clearGSConnection();
					m_bTerminateSession = true;
					break;
				}
				
			} while (control == 0); 

			// Closing commits the buffered response; session invalidation happens only after the
			// reply is written.
			toClient.flush();
			toClient.close();
			toClient = null;
			

			if (m_bTerminateSession)
				terminateSession(req);
		}
		catch (IOException e)
		{
			m_logger.debug("\nConnection:replyToClient exception: " + e.getClass().getName() + ", Msg: " + e.getMessage());
			throw e;
		}
	}
	
	
	
	/**
	 * Called when the session is invalidated or the attribute is removed, closing the back-end
	 * socket; errors are ignored.
	 */
	public void valueUnbound(HttpSessionBindingEvent event) 
	{
		try {cleanup();} catch (Exception e) {}
	}

	public void valueBound(HttpSessionBindingEvent event) {}

	
	public void terminateSession(HttpServletRequest req)
	{
		m_currentRequest = req;
		terminateSession();
	}

	/**
	 * getSession(false) avoids creating a session just to invalidate it.
	 */
	public void terminateSession()
	{
		HttpSession session = m_currentRequest.getSession(false);
		if (session != null)
			session.invalidate();
	}


}
