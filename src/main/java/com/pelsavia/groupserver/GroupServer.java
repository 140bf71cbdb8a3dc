/*
 * HTTP servlet front end for the back-end relay. init reads the back-end host and port, the
 * user-header name, a debug flag and the log4j config. GET serves a diagnostic page or echoes a
 * user header. POST finds or creates the session's Connection under the attribute "Connection" and
 * passes the exchange to its converse method.
 */
package com.pelsavia.groupserver;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;


public class GroupServer extends HttpServlet 
{
	/**
	 * The same logger name Connection uses, so both classes share one log.
	 */
	public static Logger m_logger    = Logger.getLogger(GroupServer.class.getName());
	public        boolean m_bDebug   = false;
	
	/**
	 * Defaults; init replaces the server from its parameter, and the port only when that parameter
	 * is present.
	 */
	protected String m_server = "localhost";
	protected URL    m_logCfgFile;
	protected int    m_port   = 9002;

	/**
	 * Request header whose value doGet echoes back for whoAmI=IWonder.
	 */
	protected String m_PrmUserName = "prm_user";

	
	/**
	 * Exceptions are logged, not rethrown; a non-numeric port lands in the catch, leaving the user
	 * header and debug settings unread.
	 */
	public void init(ServletConfig config) 
	{
		try
		{
			super.init(config);
			
			initLogger();

			m_server   = config.getInitParameter("server");
			String port = config.getInitParameter("port");
			if (port != null)
				m_port = Integer.parseInt(port);
			m_PrmUserName = config.getInitParameter("PrmUserHeader");
			
			String debug = config.getInitParameter("debug");
			// Debug mode turns on only for a case-insensitive "true".
			if (debug != null && debug.equalsIgnoreCase("true"))
			{
				m_logger.info("\nPrimavera GroupServer DEBUG mode enabled.");
				m_bDebug = true;
			}
				
			m_logger.info("\nPrimavera GroupServer Servlet initialization complete.");
			m_logger.debug("\nPrimavera GroupServer Servlet Startup Parameters:");
			m_logger.debug("\nGroupServer = "  + m_server);
			m_logger.debug("\nport = "    + m_port);
			m_logger.debug("\nPrmUserHeader = "    + m_PrmUserName);
			m_logger.debug("\nOutputDebug info = " + m_bDebug);
		}
		catch (Exception e)
		{
			m_logger.warn("\nGroupServer:init exception: " + e.getClass().getName() + ", Msg: " + e.getMessage());
			e.printStackTrace();
		}
	}
	
	
	private void initLogger()
	{
		String configFile = getInitParameter("log4j-init-file"); 
		// Resolves the configured name from the classpath root; log4j is configured only when the
		// parameter is present.
		m_logCfgFile = this.getClass().getResource("/"+configFile);
		
		if(configFile != null) 
		{ 
			PropertyConfigurator.configure(m_logCfgFile);
			System.out.println("READ cfgFile: " + m_logCfgFile);
		}
		else
			System.out.println("GroupServer servlet logger initialization error. \nLogger configuration file: " + m_logCfgFile);
	
		m_logger.debug("GroupServer servlet Logger initialization complete. Logger name: " + m_logger.getName());
	}
	
	
	// Header value as the header dumps may log it: credentials are not written out.
	private static String headerForLog(HttpServletRequest req, String name)
	{
		return (name.equalsIgnoreCase("Cookie") || name.equalsIgnoreCase("Authorization")) ? "(hidden)" : req.getHeader(name);
	}
	
	
	/**
	 * Every header is printed to stdout with credentials masked; whoAmI=IWonder writes the user
	 * header, another whoAmI value writes nothing, and no whoAmI yields an HTML page showing the
	 * session id.
	 */
	public void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException 
	{
		m_logger.debug("\nGSServlet .... Starting doGet() ..................");
		HttpSession session;

		String name,value;
		for (Enumeration e = req.getHeaderNames(); e.hasMoreElements() ;)  
		{
			name = (String)e.nextElement();
			value = headerForLog(req, name);
			System.out.println(name + " = " + value);
		}

		String str =req.getParameter("whoAmI");
		if (m_bDebug)
			m_logger.debug("\nGSServlet doGet whoAmI request is: "+str);
		if (str != null)
		{
			if (str.equals("IWonder"))
			{
				String who = req.getHeader(m_PrmUserName);
				if (m_bDebug)
					m_logger.debug("\nGSServlet doGet this is who I say I am: "+who);
				res.getWriter().println(who);
			}
		}

		// A session is created for every GET, including whoAmI requests.
		session = req.getSession(true);
		if (m_bDebug)
			m_logger.debug("\nGSServlet doGet New session = " + session.isNew());
		
		if (str==null)
		{
			res.setContentType("text/html");
			PrintWriter pw = res.getWriter();

			pw.println("<html>");
			pw.println("<body>");
			pw.println("<head>");
			pw.println("<title>Group Server Servlet!</title>");
			pw.println("</head>");
			pw.println("<body>");
			pw.println("<h1>Group Server Servlet ... </h1>");
			pw.println("<h2>Id = " +session.getId()); 
			pw.println("</body>");
			pw.println("</html>");

			pw.close();
		}
	}
	
	
	public void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException 
	{
		if (m_bDebug)
		{
			m_logger.debug("\nGSServlet doPost  ========= header name dump =========");
			String name,value;
			for (Enumeration e = req.getHeaderNames(); e.hasMoreElements() ;)  
			{
				name = (String)e.nextElement();
				value = headerForLog(req, name);
				m_logger.debug(name + " = " + value);
			}
		}
		
		HttpSession session;
		Connection  clientSession;
		
		
		session = req.getSession(true);
		m_logger.debug("\nGSServlet doPost  New session = " + session.isNew());
		
		// Locking on the session stops two first requests from each creating and storing a
		// separate Connection.
		synchronized(session) 
		{
			clientSession = (Connection)session.getAttribute("Connection");
			
			if (clientSession == null) 
			{
				
				clientSession = new Connection(m_server, m_port, m_bDebug, m_logCfgFile);

				// Binding here registers the Connection as a listener, so invalidating the session
				// later closes its socket through valueUnbound.
				session.setAttribute("Connection", clientSession);

				m_logger.debug("\nGSServlet doPost  Creating new session. ID = " +session.getId()); 
			}
			else 
			{
				m_logger.debug("\nGSServlet doPost  Continuing with existing session. ID = " +session.getId()); 
			}
		}
		
		// Runs outside the session lock; Connection serializes conversations itself.
		clientSession.converse(req, res);
			
	}
}
