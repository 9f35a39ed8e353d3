/*
 * Runs WeltaLin.main over a source folder holding one log file and a destination folder with
 * validation_ITK and validation_SPINE already created, then counts and reads the files written
 * there. LOG records one trunk exchange in four entries, each opened by the LOGGER line and an
 * INFO direction line: an outbound POST with three MIME sections, its inbound 200 OK, an inbound
 * acknowledgement and the outbound 200 OK.
 */
package weltalin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WeltaLinTest
{
	private static final String LOGGER = "2026-01-01 10:00:00 org.warlock.spine.logging.SpineToolsLogger log\n";
	private static final String ENVELOPE = "<itk:DistributionEnvelope xmlns:itk=\"urn:nhs-itk:ns:201005\"><itk:header service=\"urn:nhs-itk:services:201005:SendCDADocument-v2-0\"/></itk:DistributionEnvelope>";
	private static final String RESPONSE = LOGGER + "INFO: INBOUND\nHTTP/1.1 200 OK\nContent-Length: 0\n";
	private static final String LOG = LOGGER + "INFO: OUTBOUND\nPOST /reliablemessaging/intermediary HTTP/1.1\n"
			+ "SOAPAction: urn:nhs:names:services:itk/COPC_IN000001GB01\n\n"
			+ "----=_MIME-Boundary\nContent-Id: <ebxml>\n\n<soap:Envelope>header</soap:Envelope>\n"
			+ "----=_MIME-Boundary\nContent-Id: <hl7>\n\n<hl7:wrapper>wrapper</hl7:wrapper>\n"
			+ "----=_MIME-Boundary\nContent-Id: <payload>\n\n" + ENVELOPE + "\n----=_MIME-Boundary--\n"
			+ RESPONSE
			+ LOGGER + "INFO: INBOUND\nPOST /ack HTTP/1.1\n\n<eb:Action>Acknowledgment</eb:Action>\n"
			+ LOGGER + "INFO: OUTBOUND\nHTTP/1.1 200 OK\n";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File itk;
	private File spine;

	private File extract(String name, String log) throws IOException
	{
		// The folder names are fixed, so extract can be called only once per test.
		File source = folder.newFolder("source");
		File dest = folder.newFolder("dest");
		itk = new File(dest, "validation_ITK");
		spine = new File(dest, "validation_SPINE");
		itk.mkdir();
		spine.mkdir();
		Files.writeString(new File(source, name).toPath(), log);
		WeltaLin.main(new String[] { source.getPath(), dest.getPath() });
		return dest;
	}

	private static String read(File file) throws IOException
	{
		return Files.readString(file.toPath());
	}

	@Test
	public void extractsTheTrunkMessageAndTheFourSteps() throws IOException
	{
		extract("trunk.log", LOG);

		File[] xml = itk.listFiles();
		assertEquals(1, xml.length);
		assertTrue(xml[0].getName().endsWith(".xml"));
		// The expected text is the VALIDATE-AS line with the envelope's service, followed by the
		// payload section. trim drops trailing line breaks.
		assertEquals("VALIDATE-AS: urn:nhs-itk:services:201005:SendCDADocument-v2-0" + System.lineSeparator() + ENVELOPE, read(xml[0]).trim());

		String[] steps = spine.list();
		Arrays.sort(steps);
		// Each name starts with its step number, so sorting puts the steps in order.
		assertArrayEquals(new String[] { "1_1_1_O_ITKTrunk_SendCDA_trunk.ebxml", "2_1_2_I_200_OKSendCDA_trunk.ebxml",
				"3_1_3_I_ebxmlAck__trunk.ebxml", "4_1_4_O_200_OK_ebxmlACK__trunk.ebxml" }, steps);
		assertTrue(read(new File(spine, steps[0])).startsWith("POST /reliablemessaging/intermediary HTTP/1.1"));
		assertTrue(read(new File(spine, steps[0])).contains(ENVELOPE));
		assertTrue(read(new File(spine, steps[1])).startsWith("HTTP/1.1 200 OK"));
		assertTrue(read(new File(spine, steps[2])).contains("<eb:Action>Acknowledgment</eb:Action>"));
		assertTrue(read(new File(spine, steps[3])).startsWith("HTTP/1.1 200 OK"));
	}

	@Test
	public void keepsTheRecordsAfterFiveSectionsAndTheThirtySecondRecord() throws IOException
	{
		// The first message has five MIME sections, and a 33rd entry closes the 32nd record.
		String five = LOG.replace("----=_MIME-Boundary--\n", "----=_MIME-Boundary\nContent-Id: <a4>\n\n<a4/>\n----=_MIME-Boundary\nContent-Id: <a5>\n\n<a5/>\n----=_MIME-Boundary--\n");
		// The log holds eight trunk exchanges: the altered first one plus seven copies. That gives
		// 8 ITK files and 8 × 4 = 32 step files.
		extract("long.log", five + LOG.repeat(7) + LOGGER);

		assertEquals(8, itk.list().length);
		assertEquals(32, spine.list().length);
	}

	@Test
	public void writesNoStepOutOfSequence() throws IOException
	{
		// A response as step 1 is not a trunk request, so nothing is written for it.
		extract("response.log", RESPONSE);

		assertEquals(0, itk.list().length);
		assertEquals(0, spine.list().length);
	}

	@Test
	public void skipsFilesThatAreNotLogs() throws IOException
	{
		// The same log under a .txt name writes nothing.
		extract("trunk.txt", LOG);

		assertEquals(0, itk.list().length);
		assertEquals(0, spine.list().length);
	}

	@Test
	public void printDescriptionShowsASetValue()
	{
		// The constructor is given nulls because only the tracking ID is read back.
		ITK_Trunk_Message message = new ITK_Trunk_Message(null, null, null, null, null, null, null, null, null);
		message.setmesstrackingID("tracking-42");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// printDescription's output is captured by swapping System.out, which is restored in
		// finally even if it throws.
		System.setOut(new PrintStream(out));
		try
		{
			message.printDescription();
		}
		finally
		{
			System.setOut(stdout);
		}
		assertTrue(out.toString().contains("strTrackingID is tracking-42"));
	}
}
