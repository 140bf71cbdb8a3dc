// A stand-in for the Group Server, and nothing more: the real Group Server is a separate
// program that is not part of this project. It speaks the packet format that Connection
// relays, so that the servlet can be tried and tested. Start: java stubs/GroupServerStandIn.java [port]

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;


public class GroupServerStandIn
{
	public static final int TRANS_LOGOFF = 0x00030;
	public static final int TRANS_PING   = 0x00020;

	public static void main(String[] args) throws IOException
	{
		int port = (args.length > 0) ? Integer.parseInt(args[0]) : 9002;
		System.out.println("Group Server stand-in listening on port " + port);
		serve(new ServerSocket(port));
	}

	public static void serve(ServerSocket listener) throws IOException
	{
		while (true)
		{
			final Socket socket = listener.accept();
			new Thread(() -> converse(socket)).start();
		}
	}

	private static void writeHeader(DataOutputStream out, int signature, int len, int control, int transType) throws IOException
	{
		out.writeInt(signature);
		out.writeInt(len);
		out.writeInt(control);
		out.writeInt(transType);
	}

	private static void converse(Socket socket)
	{
		try
		{
			DataInputStream  in  = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));

			while (true)
			{
				int signature = in.readInt();
				int len       = in.readInt();
				int control   = in.readInt();
				int transType = in.readInt();
				byte[] body   = new byte[len - 16];
				in.readFully(body);
				System.out.println("Group Server stand-in received: signature = " + Integer.toHexString(signature) + ", length = " + len + ", control = " + control + ", transType = " + Integer.toHexString(transType));

				if (transType == TRANS_PING)
					continue;

				if (transType == TRANS_LOGOFF)
				{
					writeHeader(out, signature, 22, 0, TRANS_LOGOFF);
					out.writeBoolean(true);
					out.writeBoolean(true);
					out.writeInt(0);
					out.flush();
					break;
				}

				writeHeader(out, signature, len, 0, transType);
				out.write(body);
				writeHeader(out, signature, 16, 1, transType);
				out.flush();
			}
		}
		catch (EOFException e)
		{
		}
		catch (IOException e)
		{
			System.out.println("Group Server stand-in: " + e);
		}
		finally
		{
			try {socket.close();} catch (IOException e) {}
		}
	}
}
