package welmero;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

/**
* Process incoming asynchronous acknowledgement messages.
*
*
**/

public class Listener extends Thread
{
	
	/**
	 * Listener thread that accepts one connection on the given address and port and passes the
	 * received header and body to the console.
	 */
	private int port = 0;
	private String listenAddress = null;
	private WelmeRo console = null;
	private static final String CLEN = "Content-Length: ";
	private int timeout = 0;
	private final long maxRcvSize = 1000000; // Max 1000000 bytes
	
	/**
	* Class constructor.
	* Sets up a connection to listen for incoming messages from the test target.
	* @param address The IP address to listen on.
	* @param listenPort The local port to listen on.
	* @param listenTimeout How long to wait for a connection, in milliseconds.
	* @param h A reference to the WelmeRo class the listener can use to notify about
	* received messages (when it receives one).
	*
	*
	**/

	public Listener (String address, int listenPort, int listenTimeout, WelmeRo h)
	{
		// The constructor starts the thread itself, so a listener starts waiting as soon as it is
		// created.
		port = listenPort;
		listenAddress = address;
		timeout = listenTimeout;
		console = h;
		start();
	}
	
	/**
	* Begins processing data from the socket.
	*
	*
	**/

	public void run()
	{
		ServerSocket s = null;
		StringBuilder sb = new StringBuilder();
		
		try
		{
			// A null address binds to localhost only.
			if (listenAddress == null)
				s = new ServerSocket(port, 0, InetAddress.getByName("localhost"));
			else
				s = new ServerSocket(port, 0, InetAddress.getByName(listenAddress));
			// On a timeout the socket is closed with no message and the console's
			// asynchronous result is left as it was.
			s.setSoTimeout(timeout);
			s.setReuseAddress(true);
			
			try (Socket lsock = s.accept())
			{
				BufferedReader br = new BufferedReader(new InputStreamReader(lsock.getInputStream()));
				String line = null;
				boolean readingHeader = true;
				int contentLength = 0;
			
				do
				{
					if (readingHeader)
					{
						line = br.readLine();
						if (line != null)
						{
							// The header name is matched case-insensitively and must be followed
							// by at least one character.
							if (line.length() > CLEN.length() && line.substring(0, CLEN.length()).equalsIgnoreCase(CLEN))
							{
								contentLength = Integer.parseInt(line.substring(CLEN.length()));
								// Values over 1,000,000 are rejected before the body buffer is
								// allocated.
								if (contentLength > maxRcvSize)
									throw new IOException("Content length " + contentLength + " exceeds maximum of " + maxRcvSize);
							}
							else if (line.trim().length() == 0)
								readingHeader = false;
							// Header lines, including the blank separator line, are kept in the
							// result.
							sb.append(line);
							sb.append(System.getProperty("line.separator"));
							continue;
						}
					}
					// End of header (or of the stream): read the body, if any.
					if (contentLength > 0)
					{
						char c[] = new char[contentLength];
						int got = 0, n;
						// Content-Length counts bytes, so reading goes on until the chars read make
						// up that many or the stream ends.
						while (new String(c, 0, got).getBytes().length < contentLength && (n = br.read(c, got, contentLength - got)) != -1)
							got += n;
						sb.append(c, 0, got);
					}
					else
						System.err.println("Did not get content length");
					// Only one message is read per listener.
					break;
				}
				while (true);
				
				try (BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(lsock.getOutputStream())))
				{
					bw.write("HTTP/1.1 200 OK\r\n");
					bw.flush();
				}
			}
		
			s.close();
			s = null;
		
			// This runs on the listener thread, not the thread that called doSend.
			console.setAsynchronousResult(sb.toString());
		}
		catch (SocketTimeoutException ste)
		{
			try
			{
				s.close();
			}
			catch (Exception e) {}
		}
		catch (SocketException se)
		{
			System.err.println("SocketException: " + se.getMessage());
			try
			{
				s.close();
			}
			catch (Exception e) {}
			
		}
		catch (IOException|NumberFormatException e)
		{
			System.err.println("Could not get network data: " + e.getMessage());
			try
			{
				s.close();
			}
			catch (Exception ex) {}
		}
	}
}
