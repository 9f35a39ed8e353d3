/*
 * A stand-in for the responder that the console (001_welmero) sends messages to and administers;
 * no machine here has the real one. It binds loopback only, and needs no build:
 *
 *   java stubs/Responder.java [messagePort [administrativePort [listenerAddress [listenerPort]]]]
 *
 * The defaults are the console's: 4001, 4003, localhost and 4444. On the message port each request
 * is logged and answered with its request line and length, then an asynchronous reply about it is
 * posted to the listener address and port. The administrative port takes the console's
 * X-MTH-Control commands: CHECKCONFIG, RECONFIGURE, NEWPROPERTIES, DUMPLOG and STOP.
 */

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class Responder
{
	private static final StringBuffer log = new StringBuffer();
	private static volatile String configuration = "";
	private static volatile String properties = "";
	private static String listenerAddress = "localhost";
	private static int listenerPort = 4444;

	public static void main(String[] args) throws IOException
	{
		int messagePort = args.length > 0 ? Integer.parseInt(args[0]) : 4001;
		int administrativePort = args.length > 1 ? Integer.parseInt(args[1]) : 4003;
		
		if (args.length > 2)
			listenerAddress = args[2];
		if (args.length > 3)
			listenerPort = Integer.parseInt(args[3]);
		
		ServerSocket messages = new ServerSocket(messagePort, 50, InetAddress.getLoopbackAddress());
		ServerSocket administration = new ServerSocket(administrativePort, 50, InetAddress.getLoopbackAddress());
		
		new Thread(() -> serve(messages, false)).start();
		System.out.println("Responder stand-in: messages on " + messagePort + ", administration on " + administrativePort
				+ ", asynchronous replies to " + listenerAddress + ":" + listenerPort);
		serve(administration, true);
	}
	
	private static void serve(ServerSocket server, boolean administrative)
	{
		while (true)
		{
			try (Socket socket = server.accept())
			{
				String[] request = read(socket.getInputStream());
				
				if (request == null)
					continue;
				if (administrative)
					administer(socket, request);
				else
				{
					// The log leaves out the protocol of request lines: the console takes any
					// answer line naming HTTP without 200 for an error.
					String received = request[0].replaceFirst(" HTTP/\\S+$", "") + ", " + request[2].length() + " characters";
					
					log("Message " + received + ":\n" + request[2]);
					answer(socket, "200 OK", "Received " + received + "\r\n");
					new Thread(() -> reply(received)).start();
				}
			}
			catch (IOException e)
			{
				log("Connection failed: " + e.getMessage());
			}
		}
	}
	
	/**
	 * Reads one request: returns its request line, its X-MTH-Control header and a body of
	 * Content-Length bytes, or null when the connection closes first.
	 */
	private static String[] read(InputStream in) throws IOException
	{
		String line = readLine(in);
		String control = "";
		int length = 0;
		
		if (line == null)
			return null;
		String requestLine = line;
		
		while ((line = readLine(in)) != null && line.length() > 0)
		{
			int colon = line.indexOf(':');
			
			if (colon == -1)
				continue;
			String name = line.substring(0, colon).trim();
			String value = line.substring(colon + 1).trim();
			
			if (name.equalsIgnoreCase("Content-Length"))
				length = Integer.parseInt(value);
			else if (name.equalsIgnoreCase("X-MTH-Control"))
				control = value;
		}
		return new String[] { requestLine, control, new String(in.readNBytes(length), StandardCharsets.UTF_8) };
	}
	
	private static String readLine(InputStream in) throws IOException
	{
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		
		while ((c = in.read()) != -1 && c != '\n')
			line.write(c);
		if (c == -1 && line.size() == 0)
			return null;
		return line.toString(StandardCharsets.UTF_8).replaceFirst("\r$", "");
	}
	
	private static void answer(Socket socket, String status, String body) throws IOException
	{
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		String head = "HTTP/1.1 " + status + "\r\nContent-Type: text/plain\r\nContent-Length: " + bytes.length + "\r\n\r\n";
		
		socket.getOutputStream().write(head.getBytes(StandardCharsets.UTF_8));
		socket.getOutputStream().write(bytes);
		socket.getOutputStream().flush();
	}
	
	/**
	 * Posts the asynchronous reply in one write. The console starts its listener just before it
	 * sends, so a refused connection is tried again for a second before it is logged.
	 */
	private static void reply(String received)
	{
		byte[] body = ("Asynchronous reply to " + received + "\r\n").getBytes(StandardCharsets.UTF_8);
		String head = "POST / HTTP/1.1\r\nHost: " + listenerAddress + ":" + listenerPort + "\r\nContent-Type: text/plain\r\nContent-Length: " + body.length + "\r\n\r\n";
		ByteArrayOutputStream request = new ByteArrayOutputStream();
		
		request.writeBytes(head.getBytes(StandardCharsets.UTF_8));
		request.writeBytes(body);
		for (int tries = 1; ; tries++)
		{
			try (Socket socket = new Socket(listenerAddress, listenerPort))
			{
				socket.getOutputStream().write(request.toByteArray());
				log("Asynchronous reply to " + received + " answered: " + readLine(socket.getInputStream()));
				return;
			}
			catch (ConnectException e)
			{
				if (tries == 10)
				{
					log("Nothing listens at " + listenerAddress + ":" + listenerPort + ", no asynchronous reply to " + received);
					return;
				}
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException ie)
				{
					return;
				}
			}
			catch (IOException e)
			{
				log("Asynchronous reply to " + received + " failed: " + e.getMessage());
				return;
			}
		}
	}
	
	private static void administer(Socket socket, String[] request) throws IOException
	{
		String status = "200 OK";
		String body = "";
		
		switch (request[1])
		{
			case "CHECKCONFIG":
				body = "Configuration:\n" + configuration + "\nProperties:\n" + properties + "\n";
				break;
			case "RECONFIGURE":
				configuration = request[2];
				break;
			case "NEWPROPERTIES":
				properties = request[2];
				break;
			case "DUMPLOG":
				body = log.toString();
				break;
			case "STOP":
				break;
			default:
				status = "400 Bad Request";
		}
		answer(socket, status, body);
		log("Administrative command " + request[1] + ": " + status);
		if (request[1].equals("STOP"))
		{
			socket.close();
			System.exit(0);
		}
	}
	
	private static void log(String entry)
	{
		log.append(entry).append('\n');
	}
}
