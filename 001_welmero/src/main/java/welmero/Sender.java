/*
 * Sends one message text over a TCP connection and reads back the reply. The constructor first
 * pulls an interaction identifier out of the text, and only when one is found does it open the
 * socket with a 60-second read timeout; an open failure is kept in error rather than thrown. A
 * caller checks getInteraction and getError before calling send, which writes the whole message,
 * gathers reply lines and closes the socket.
 */
package welmero;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.Socket;

public class Sender
{
	private String toAddress = null;
	private int port = 0;
	private String message = null;
	private String error = null;
	private String interaction = null;
	private Socket socket = null;
	private BufferedReader netReader = null;
	private BufferedWriter netWriter = null;

	public Sender (String address, int portNumber, String text)
	{
		toAddress = address;
		port = portNumber;
		message = text;
		
		findInteraction();
		
		if (interaction == null)
			return;		// Not sending unidentified messages.
		
		try
		{
			InetAddress pAddr = InetAddress.getByName(toAddress);
			socket = new Socket(pAddr, port);
			socket.setSoTimeout(60000);
			netWriter = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
			netReader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		}
		catch (Exception e)
		{
			error = "Could not open connection to " + toAddress + ":" + Integer.toString(port) + " - " + e.getMessage();
		}
	}
	
	public String getError()
	{
		return error;
	}
	
	public String getInteraction()
	{
		return interaction;
	}
	
	/**
	 * Leaves interaction null when the message is blank, lacks the fixed identifier string, or has
	 * no "extension=" after it. Both searches run on the text from the identifier onward, so iloc
	 * is relative to it: with extension="QUPA_IN010000UK13" at offset 40 there, iloc becomes 51
	 * and the 17 characters taken are exactly QUPA_IN010000UK13.
	 */
	private void findInteraction()
	{
		if (message == null || message.trim().length() == 0)
			return;
		
		int ioid = message.indexOf("2.16.840.1.113883.2.1.3.2.4.12");
		
		if (ioid == -1)
			return;
			
		int iloc = message.substring(ioid).indexOf("extension=");
		
		if (iloc == -1)
			return;
		
		// Skip past 'extension=' and the opening quote.
		iloc += 11;
			
		interaction = message.substring(ioid).substring(iloc, iloc + 17);
	}
	
	public String send()
	{
		StringBuilder sb = new StringBuilder();
		
		try
		{
			String line = null;
			
			netWriter.write(message);
			netWriter.flush();
			
			while ((line = netReader.readLine()) != null)
			{
				sb.append(line);
				sb.append(System.getProperty("line.separator"));
				// A line holding only "0" ends the reply, so the read does not wait for the peer
				// to close the connection or for the timeout.
				if (line.equals("0"))
					break;
			}
			
			socket.close();
		}
		catch (Exception e)
		{
			error = "Failed to send message " + e.getMessage();
			System.err.println(error);
			try { socket.close(); } catch (Exception x) {}
			return null;
		}
		
		return sb.toString();
	}
}
