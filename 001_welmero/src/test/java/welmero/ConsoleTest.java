/*
 * Drives the console through WelmeRo.main and then calls its window's package-private methods
 * directly, so no file chooser or dialog has to be answered. Swing state is read and changed on
 * the event thread through onEdt, while methods that touch no component are called from the test
 * thread. Each test starts its own window, and closeWindows disposes every frame afterwards, so
 * the next start finds only the new one. The only system properties set here come from a
 * properties file, and they are cleared in a finally block.
 */
package welmero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The console's jobs that need no responder, through WelmeRo.main and its window. Run under Xvfb.
 */
public class ConsoleTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Starts the console as its jar does and returns its window.
	 */
	static ConsoleFrame start(String... args)
	{
		// The window is looked up only after main returns, so main must have created it by then;
		// if it has not, start returns null.
		WelmeRo.main(args);
		ConsoleFrame frame = null;
		// Frames disposed by earlier tests stay in getFrames but are no longer displayable, so
		// they are skipped. If several windows are open, the last one found wins.
		for (Frame f : Frame.getFrames())
			if (f instanceof ConsoleFrame && f.isDisplayable())
				frame = (ConsoleFrame) f;
		return frame;
	}

	/**
	 * The FutureTask runs on the event thread after anything already queued with invokeLater. get
	 * throws TimeoutException after 30 seconds, and ExecutionException if the call itself throws.
	 */
	static <T> T onEdt(Callable<T> call) throws Exception
	{
		FutureTask<T> task = new FutureTask<>(call);
		SwingUtilities.invokeLater(task);
		return task.get(30, TimeUnit.SECONDS);
	}

	/**
	 * Files.writeString encodes the text as UTF-8.
	 */
	static File write(TemporaryFolder folder, String name, String text) throws IOException
	{
		File file = new File(folder.getRoot(), name);
		Files.writeString(file.toPath(), text);
		return file;
	}

	@After
	public void closeWindows()
	{
		for (Frame f : Frame.getFrames())
			f.dispose();
	}

	@Test
	public void startsWithAPropertiesFilesSettings() throws Exception
	{
		// The console reads back mth.listenaddress as the responder address, per the assertion
		// below: 2500 becomes the listener timeout and 4101 the responder port.
		File properties = write(folder, "console.properties", "mth.transmission.timeout=2500\nmth.responderlistenport=4101\nmth.listenaddress=127.0.0.1\n");
		try
		{
			ConsoleFrame frame = start(properties.getPath());
			assertTrue(frame.isVisible());
			assertEquals(2500, frame.console.getListenerTimeout());
			assertEquals(4101, frame.console.getResponderPort());
			assertEquals("127.0.0.1", frame.console.getResponderAddress());

			// Without the responder port the console does not start.
			System.clearProperty("mth.responderlistenport");
			File incomplete = write(folder, "short.properties", "mth.transmission.timeout=2500\n");
			// The missing port reaches WelmeRo.main as a NumberFormatException that is not caught,
			// and no window is returned.
			assertThrows(NumberFormatException.class, () -> start(incomplete.getPath()));
		}
		finally
		{
			System.clearProperty("mth.transmission.timeout");
			System.clearProperty("mth.responderlistenport");
			System.clearProperty("mth.listenaddress");
		}
	}

	@Test
	public void opensEditsAndSavesAMessage() throws Exception
	{
		File message = write(folder, "message.txt", "line one\nline two");
		ConsoleFrame frame = start();

		// Loading ends every line with CRLF, so "line one\nline two" is held as "line one\r\nline
		// two\r\n". The loading flag keeps setText from marking the message as needing saving.
		assertNull(onEdt(() -> frame.openMessage(message)));
		assertEquals("line one\r\nline two\r\n", frame.console.getInputFile());
		assertEquals(frame.console.getInputFile(), onEdt(frame.inputArea::getText));
		assertTrue(frame.getTitle().endsWith(" - " + message.getAbsolutePath()));
		assertFalse(frame.console.inputFileNeedsSaving());

		// Appending fires the document listener, which copies the text back to the console and
		// marks it as needing saving.
		onEdt(() -> { frame.inputArea.append("line three\r\n"); return null; });
		assertTrue(frame.console.inputFileNeedsSaving());
		// The message already has a file, so it is saved there without a chooser. A null result
		// means report shows no dialog that would block the event thread.
		onEdt(() -> { frame.saveMessage(false); return null; });
		assertEquals("line one\r\nline two\r\nline three\r\n", Files.readString(message.toPath()));
		assertFalse(frame.console.inputFileNeedsSaving());

		// On failure openMessage touches no component, so it can run off the event thread.
		assertEquals("Cannot load file missing.txt", frame.openMessage(new File(folder.getRoot(), "missing.txt")));

		// A character of several bytes leaves no padding after the text.
		byte[] accented = "Si\u00e2n".getBytes(StandardCharsets.UTF_8);
		assertEquals(new String(accented, Charset.defaultCharset()), frame.console.loadFile(write(folder, "accented.txt", "Si\u00e2n")));
	}

	@Test
	public void savesBothResults() throws Exception
	{
		ConsoleFrame frame = start();
		File synchronous = new File(folder.getRoot(), "synchronous.txt");
		File asynchronous = new File(folder.getRoot(), "asynchronous.txt");

		frame.console.setSynchronousResult("HTTP/1.1 200 OK\r\n");
		frame.console.setAsynchronousResult("acknowledgement");
		// The assertion reads the area through onEdt, so it sees the text only if the update has
		// already been queued on the event thread.
		assertEquals("acknowledgement", onEdt(frame.asynchronousArea::getText));
		assertNull(frame.console.saveSynchronousResult(synchronous));
		assertNull(frame.console.saveAsynchronousResult(asynchronous));
		assertEquals("HTTP/1.1 200 OK\r\n", Files.readString(synchronous.toPath()));
		assertEquals("acknowledgement", Files.readString(asynchronous.toPath()));

		// A blank result is not written.
		File blank = new File(folder.getRoot(), "blank.txt");
		// A result of only blank text returns null yet creates no file.
		frame.console.setSynchronousResult(" ");
		assertNull(frame.console.saveSynchronousResult(blank));
		assertFalse(blank.exists());
	}

	@Test
	public void appliesConnectionSettingsUnlessAPortIsNotANumber() throws Exception
	{
		ConsoleFrame frame = start();

		// The trailing space in "5003 " is trimmed before parsing.
		assertNull(frame.applyConnection(new String[] { "127.0.0.1", "5001", "127.0.0.2", "5444", "2000", "5003 " }));
		assertEquals("127.0.0.1", frame.console.getResponderAddress());
		assertEquals(5001, frame.console.getResponderPort());
		assertEquals("127.0.0.2", frame.console.getListenerAddress());
		assertEquals(5444, frame.console.getListenerPort());
		assertEquals(2000, frame.console.getListenerTimeout());
		assertEquals(5003, frame.console.getAdministrativePort());

		// "port" fails to parse before any setter runs, so all the earlier values are kept.
		assertNotNull(frame.applyConnection(new String[] { "elsewhere", "6001", "elsewhere", "6444", "3000", "port" }));
		assertEquals("127.0.0.1", frame.console.getResponderAddress());
		assertEquals(5001, frame.console.getResponderPort());
		assertEquals(2000, frame.console.getListenerTimeout());
	}

	@Test
	public void sendingWithoutAMessageIsReported() throws Exception
	{
		ConsoleFrame frame = start();

		// With no message loaded, send returns the exception's message rather than throwing.
		assertEquals("Unidentified interaction - is this a valid message ?", onEdt(frame::send));
	}
}
