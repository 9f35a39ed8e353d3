/*
 * Sends administrative commands to a responder as hand-built HTTP/1.1 POST requests over a plain
 * socket. Each public method joins the same request line and headers, puts a command word in the
 * X-MTH-Control header, and adds a body when it has one. It then hands the finished text to one of
 * two doSend overloads. Both overloads write the request, read the reply line by line, and return
 * an error string, or null when no failure was seen. The overload that takes a StringBuilder also
 * keeps every reply line for the caller.
 */
package welmero;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Only static members are declared, so callers use the class without creating an instance.
 */
public abstract class AdministrativeData {

	/**
	 * Every command goes to the same path; only the X-MTH-Control value picks the action.
	 */
	private static final String POST = "POST /rulesetchange HTTP/1.1";
	/**
	 * Each header constant starts with CRLF, so appending one ends the line before it; the final
	 * "\r\n\r\n" ends the last header and adds the blank line before the body.
	 */
	private static final String HOST = "\r\nHost: ";
	private static final String CMD = "\r\nX-MTH-Control: ";
	private static final String CLEN = "\r\nContent-Length: ";
	private static final String CTYPE = "\r\nContent-Type: text/plain";
	private static final String CENC = "\r\nContent-Transfer-Encoding: 8bit";
	private static final String RECONFIGURE = "RECONFIGURE";
	private static final String CHECKCONFIG = "CHECKCONFIG";
	private static final String STOP = "STOP";
	private static final String NEWPROPERTIES = "NEWPROPERTIES";
	private static final String DUMPLOG = "DUMPLOG";
	
	/**
	 * Sends an empty body with Content-Length 0 and collects the reply in out; the return value
	 * only signals failure.
	 */
	public static String sendCheckConfig(String responder, int port,
			StringBuilder out) {
		StringBuilder sb = new StringBuilder(POST);
		sb.append(HOST);
		sb.append(responder);
		sb.append(":");
		sb.append(Integer.toString(port));
		sb.append(CMD);
		sb.append(CHECKCONFIG);
		sb.append(CTYPE);
		sb.append(CLEN);
		sb.append("0");
		sb.append(CENC);
		sb.append("\r\n\r\n");
		return doSend(sb.toString(), responder, port, out);
	}

	/**
	 * The body is newConfig and Content-Length is its String length, so "a=1\n" gives 4; a null
	 * newConfig throws before any connection is made.
	 */
	public static String sendReset(String responder, int port, String newConfig) {
		StringBuilder sb = new StringBuilder(POST);
		sb.append(HOST);
		sb.append(responder);
		sb.append(":");
		sb.append(Integer.toString(port));
		sb.append(CMD);
		sb.append(RECONFIGURE);
		sb.append(CTYPE);
		sb.append(CLEN);
		sb.append(Integer.toString(newConfig.length()));
		sb.append(CENC);
		sb.append("\r\n\r\n");
		sb.append(newConfig);
		return doSend(sb.toString(), responder, port);
	}

	public static String sendStop(String responder, int port) {
		StringBuilder sb = new StringBuilder(POST);
		sb.append(HOST);
		sb.append(responder);
		sb.append(":");
		sb.append(Integer.toString(port));
		sb.append(CMD);
		sb.append(STOP);
		sb.append(CTYPE);
		sb.append(CLEN);
		sb.append("0");
		sb.append(CENC);
		sb.append("\r\n\r\n");
		return doSend(sb.toString(), responder, port);
	}

	/**
	 * Built like sendCheckConfig, but with DUMPLOG, so the reply text lands in out.
	 */
	public static String dumpLog(String responder, int port, StringBuilder out) {
		StringBuilder sb = new StringBuilder(POST);
		sb.append(HOST);
		sb.append(responder);
		sb.append(":");
		sb.append(Integer.toString(port));
		sb.append(CMD);
		sb.append(DUMPLOG);
		sb.append(CTYPE);
		sb.append(CLEN);
		sb.append("0");
		sb.append(CENC);
		sb.append("\r\n\r\n");
		return doSend(sb.toString(), responder, port, out);
	}

	/**
	 * Same layout as sendReset, with NEWPROPERTIES as the command and properties as the body.
	 */
	public static String sendResetData(String responder, int port,
			String properties) {
		StringBuilder sb = new StringBuilder(POST);
		sb.append(HOST);
		sb.append(responder);
		sb.append(":");
		sb.append(Integer.toString(port));
		sb.append(CMD);
		sb.append(NEWPROPERTIES);
		sb.append(CTYPE);
		sb.append(CLEN);
		sb.append(Integer.toString(properties.length()));
		sb.append(CENC);
		sb.append("\r\n\r\n");
		sb.append(properties);
		return doSend(sb.toString(), responder, port);
	}

	/**
	 * 
	 * Generic send command, used to send already formatted request data to a
	 * listening responder and collect its reply.
	 * 
	 * @param data
	 *            Data to send
	 * @param responder
	 *            Host name or address of the responder
	 * @param port
	 *            Port of the responder
	 * @param sb
	 *            Receives every line of the response
	 * @return Any errors encountered
	 */
	@SuppressWarnings("deprecation")
	static String doSend(String data, String responder, int port, StringBuilder sb){
		String result = null;
		Socket s = null;
		try {
			InetAddress pAddr = InetAddress.getByName(responder);
			s = new Socket(pAddr, port);
			// Any read that waits 60 seconds without data throws SocketTimeoutException, which is
			// reported as "Timeout".
			s.setSoTimeout(60000);

			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(
					s.getOutputStream()));
			BufferedReader br = new BufferedReader(new InputStreamReader(
					s.getInputStream()));
			bw.write(data);
			bw.flush();

			// get response
			String line = null;
			while ((line = br.readLine()) != null) {
				// A line such as "HTTP/1.1 500 Error" becomes the result, and a later matching
				// line replaces it; a reply whose HTTP lines all contain "200" leaves the result
				// null.
				if (line.contains("HTTP") && !line.contains("200")) {
					result = line;
				}
				sb.append(line);
				sb.append("\n");
				// Reading stops at a line that is exactly "0" instead of waiting for the peer to
				// close the connection.
				if (line.equals("0")) {
					break;
				}
			}
			s.close();
		} catch (SocketTimeoutException e) {
			try {
				result = "Timeout";
				s.close();
			} catch (Exception e1) {
			}
		} catch (Exception e) {
			try {
				// The message is stored before close; if resolving the host or connecting failed,
				// s is still null, the close throws, and that exception is swallowed without
				// losing the message.
				result = e.getMessage();
				s.close();
			} catch (Exception e1) {
			}
		}
		return result;
	}

	/**
	 * 
	 * Generic send command, used to send already formatted request data to a
	 * listening responder.
	 * 
	 * @param data
	 *            Data to send
	 * @param responder
	 *            Host name or address of the responder
	 * @param port
	 *            Port of the responder
	 * @return Any errors encountered
	 */
	@SuppressWarnings("deprecation")
	static String doSend(String data, String responder, int port) {
		String result = null;
		Socket s = null;
		try {
			InetAddress pAddr = InetAddress.getByName(responder);
			s = new Socket(pAddr, port);
			s.setSoTimeout(60000);

			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(
					s.getOutputStream()));
			BufferedReader br = new BufferedReader(new InputStreamReader(
					s.getInputStream()));
			bw.write(data);
			bw.flush();

			// get response
			String line = null;
			while ((line = br.readLine()) != null) {
				if (line.contains("HTTP") && !line.contains("200")) {
					result = line;
				}
				if (line.equals("0")) {
					break;
				}
			}
			s.close();
		} catch (SocketTimeoutException e) {
			try {
				result = "Timeout";
				s.close();
			} catch (Exception e1) {
			}
		} catch (Exception e) {
			try {
				result = e.getMessage();
				s.close();
			} catch (Exception e1) {
			}
		}
		return result;
	}

}
