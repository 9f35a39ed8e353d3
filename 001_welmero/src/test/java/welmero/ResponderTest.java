/*
 * Starts stubs/Responder.java as its own Java process on three free ports for each test and gives
 * the console the same settings through applyConnection. Each test then sends a message or an
 * administrative command and checks what reaches the window, the console's fields and the
 * responder. The connection array follows applyConnection's field order, so a single array
 * configures both sides.
 */
package welmero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static welmero.ConsoleTest.onEdt;
import static welmero.ConsoleTest.write;

import java.awt.Frame;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Sending and administration, against the responder stand-in started as the README starts it.
 */
public class ResponderTest
{
	private static final String BODY = "<interactionId root=\"2.16.840.1.113883.2.1.3.2.4.12\" extension=\"%s\"/>";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Process responder;
	private String[] connection;

	/**
	 * Binding port 0 lets the system pick a free port, which is closed again at once. Another
	 * process could still take it before the responder binds.
	 */
	private static String freePort() throws Exception
	{
		try (ServerSocket socket = new ServerSocket(0))
		{
			return Integer.toString(socket.getLocalPort());
		}
	}

	@Before
	public void startResponder() throws Exception
	{
		// Index 1 is the message port, 3 the listener port and 5 the administrative port. The
		// listener timeout is 10000.
		connection = new String[] { "localhost", freePort(), "localhost", freePort(), "10000", freePort() };
		String java = System.getProperty("java.home") + "/bin/java";
		// The arguments follow Responder.main's order: message port, administrative port, listener
		// address and listener port. The path is resolved against the working directory, and error
		// output is merged so a startup failure also ends up on this stream.
		responder = new ProcessBuilder(java, "../stubs/Responder.java", connection[1], connection[5], connection[2], connection[3])
				.redirectErrorStream(true).start();
		// The stand-in prints one line once it listens.
		assertNotNull(new BufferedReader(new InputStreamReader(responder.getInputStream())).readLine());
	}

	@After
	public void stop()
	{
		// The process is killed even if a test has already stopped it.
		responder.destroyForcibly();
		for (Frame f : Frame.getFrames())
			f.dispose();
	}

	private ConsoleFrame console(String interaction) throws Exception
	{
		String body = String.format(BODY, interaction);
		// Loading turns the body's final "\n" into "\r\n", so Content-Length is the body's length
		// plus 2.
		File message = write(folder, interaction + ".txt",
				"POST /reliablemessaging HTTP/1.1\nHost: localhost\nContent-Length: " + (body.length() + 2) + "\n\n" + body + "\n");
		ConsoleFrame frame = ConsoleTest.start();
		// applyConnection touches no component, so it runs on the test thread.
		assertNull(frame.applyConnection(connection));
		assertNull(onEdt(() -> frame.openMessage(message)));
		return frame;
	}

	@Test
	public void sendsAnAsynchronousInteractionAndTakesTheReply() throws Exception
	{
		ConsoleFrame frame = console("COPC_IN000001GB01");

		assertNull(onEdt(frame::send));
		String synchronous = onEdt(frame.synchronousArea::getText);
		assertTrue(synchronous, synchronous.startsWith("HTTP/1.1 200 OK"));
		// The responder drops the protocol from the request line that it echoes back.
		assertTrue(synchronous, synchronous.contains("Received POST /reliablemessaging"));

		long end = System.currentTimeMillis() + 10000;
		String reply = null;
		// The result field and the area are updated at different times, so the loop polls for up
		// to ten seconds until they agree.
		while ((reply == null || !reply.equals(onEdt(frame.asynchronousArea::getText))) && System.currentTimeMillis() < end)
		{
			Thread.sleep(50);
			reply = frame.console.getAsynchronousResult();
		}
		assertTrue(reply, reply.startsWith("POST / HTTP/1.1"));
		assertTrue(reply, reply.contains("Asynchronous reply to POST /reliablemessaging"));
		assertEquals(reply, onEdt(frame.asynchronousArea::getText));
	}

	@Test
	public void takesAReplyWhoseBodyArrivesInParts() throws Exception
	{
		WelmeRo console = ConsoleTest.start().console;
		int port = Integer.parseInt(freePort());
		// A Listener is built directly, with no responder involved; the connect loop below waits
		// up to about five seconds for it to accept.
		new Listener("localhost", port, 10000, console);
		byte[] body = "Si\u00e2n: first part, second part".getBytes(StandardCharsets.UTF_8);
		Socket socket = null;
		for (int i = 0; socket == null && i < 100; i++)
			try { socket = new Socket("localhost", port); } catch (ConnectException e) { Thread.sleep(50); }
		try (Socket s = socket)
		{
			s.setSoTimeout(10000);
			OutputStream out = s.getOutputStream();
			out.write(("POST / HTTP/1.1\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes());
			out.write(body, 0, 12);
			out.flush();
			Thread.sleep(200);
			out.write(body, 12, body.length - 12);
			out.flush();
			// The listener answers once it holds the whole body.
			assertTrue(new BufferedReader(new InputStreamReader(s.getInputStream())).readLine().contains("200 OK"));
		}
		for (int i = 0; console.getAsynchronousResult() == null && i < 100; i++)
			Thread.sleep(50);
		// Only a reply that includes the second part ends with this text.
		assertTrue(console.getAsynchronousResult().endsWith(", second part"));
	}

	@Test
	public void sendsASynchronousInteractionAsTheInteractionMapSays() throws Exception
	{
		ConsoleFrame frame = console("QUPA_IN010000UK13");

		assertNull(onEdt(frame::send));
		assertTrue(frame.console.getSynchronousResult().contains("200 OK"));
		// QUPA_IN010000UK13 gets no asynchronous reply; the console records this text as its
		// result.
		assertEquals("Synchronous interaction", frame.console.getAsynchronousResult());

		// A map file replaces the built-in list of synchronous interactions.
		System.setProperty("mth.interaction.map", write(folder, "map.txt", "COPC_IN000001GB01: Send CDA document\n").getPath());
		try
		{
			ConsoleFrame mapped = console("COPC_IN000001GB01");
			assertNull(onEdt(mapped::send));
			assertEquals("Synchronous interaction", mapped.console.getAsynchronousResult());
		}
		finally
		{
			System.clearProperty("mth.interaction.map");
		}
	}

	@Test
	public void administersTheResponder() throws Exception
	{
		ConsoleFrame frame = console("QUPA_IN010000UK13");

		// Each command returns "Done" because it collects no output. The responder stores the
		// files' contents, which CHECKCONFIG then returns.
		assertEquals("Done", frame.administer("RECONFIGURE", write(folder, "rules.txt", "rule one\n")));
		assertEquals("Done", frame.administer("NEWPROPERTIES", write(folder, "new.properties", "key=value\n")));
		String configuration = frame.administer("CHECKCONFIG", null);
		assertTrue(configuration, configuration.contains("rule one") && configuration.contains("key=value"));
		// An empty file is not sent.
		assertTrue(frame.administer("RECONFIGURE", write(folder, "empty.txt", "")).startsWith("Cannot read empty.txt"));
		// The empty file was never sent, so the stored configuration is unchanged.
		assertTrue(frame.administer("CHECKCONFIG", null).contains("rule one"));

		assertNull(onEdt(frame::send));
		// The responder logs each message's body, so the dump contains the one just sent.
		String log = frame.administer("DUMPLOG", null);
		assertTrue(log, log.contains(String.format(BODY, "QUPA_IN010000UK13")));

		// The responder answers STOP before it exits, which is why "Done" still arrives.
		assertEquals("Done", frame.administer("STOP", null));
		assertTrue(responder.waitFor(10, TimeUnit.SECONDS));
		assertEquals("Connection refused", frame.administer("CHECKCONFIG", null));
		String refused = onEdt(frame::send);
		// The error names the message port, connection[1].
		assertTrue(refused, refused.startsWith("Could not open connection to localhost:" + connection[1]));
	}
}
