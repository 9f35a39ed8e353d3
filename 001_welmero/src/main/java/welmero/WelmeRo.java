/*
 * Holds the console's settings and message state and drives each send. main can load a properties
 * file into the system properties before building the instance, which creates the console window,
 * applies those properties and reads the interaction map. doSend hands the loaded input text to a
 * Sender; for interactions outside the synchronous list it first starts a Listener thread that
 * later reports through setAsynchronousResult, then it stores the Sender's reply as the
 * synchronous result. The load and save methods move the input message and both results between
 * these fields and files, returning an error text or null on success.
 */
package welmero;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;

public class WelmeRo
{
	private static final String VERSION = "Toolkit Workbench Message Test Harness console\nVersion 1.0-release, $Rev: 7 $\nSample Agency, Interop Lab\nOriginal software by Alex Example and Sam Sample modified by Jo Placeholder";
	/**
	 * The synchronous interactions when no interaction map is given.
	 */
	private static final String WEBSERVICES = "QUPA_IN010000UK13 QUPA_IN010000UK32 QUPA_IN040000UK14 QUPA_IN040000UK32 QUPA_IN060000UK13 QUPA_IN060000UK30 QUPC_IN010000UK15";
	
	/**
	 * Space-separated interaction IDs treated as synchronous, filled by initInteractionMap.
	 */
	private String webServices = null;
	
	private String inputFile = null; // Input message
	private File inputFileReference = null;
	private boolean inputFileNeedsSaving = false;
	private String synchronousResult = "";
	/**
	 * Starts null, unlike synchronousResult, because hasAsynchronousResult tests for null.
	 */
	private String asynchronousResult = null;
	private String responderAddress = "localhost"; // Target address
	private String listenerAddress = "localhost"; // Our address
	private int responderPort = 4001;
	private int listenerPort = 4444;
	private int listenerTimeout = 10000;
	private int administrativePort = 4003; 
		
	private ConsoleFrame consoleFrame = null;
		
	/**
	 * With givenProperties true the three properties must be set and the two numeric ones must
	 * parse, or Integer.parseInt throws NumberFormatException out of the constructor.
	 */
	public WelmeRo (boolean givenProperties)
	{
		// Initialise the console.
		consoleFrame = new ConsoleFrame(this);
		
		// If we have properties, apply them to the settings.
		if (givenProperties)
		{
			setListenerTimeout(Integer.parseInt(System.getProperty("mth.transmission.timeout")));
			setResponderAddress(System.getProperty("mth.listenaddress"));
			setResponderPort(Integer.parseInt(System.getProperty("mth.responderlistenport")));
		}
		
		initInteractionMap();
		
		consoleFrame.setVisible(true);
	}
	
	public String getVersion()
	{
		return VERSION;
	}
	
	/**
	 * Each map line adds the text before its first colon: a line "QUPA_IN010000UK13:abc" adds
	 * "QUPA_IN010000UK13 ". Lines with no colon are skipped, and an unreadable file falls back to
	 * the built-in list.
	 */
	private void initInteractionMap()
	{
		String interactionMap = System.getProperty("mth.interaction.map");
		String line = null;
		StringBuilder sb;
		
		if (interactionMap == null || interactionMap.trim().length() == 0)
		{
			System.err.println("INFO: No interaction map - assuming EIS 7 map");
			webServices = WEBSERVICES;
		}
		else
		{
			try (BufferedReader br = new BufferedReader(new FileReader(interactionMap)))
			{
				sb = new StringBuilder();
				
				while ((line = br.readLine()) != null)
				{
					int colon = line.indexOf(':');
					
					if (colon != -1)
					{
						sb.append(line.substring(0, colon));
						sb.append(" ");
					}
				}
				
				// The list of web services keeps a trailing space, which isn't an issue.
				
				webServices = sb.toString();
			}
			catch (Exception e)
			{
				System.err.println("Failed to read interaction map " + interactionMap + ": " + e.getMessage() + ", using EIS 7 map instead");
				webServices = WEBSERVICES;
			}
		}
	}
	
	public String saveSynchronousResult(File file)
	{
		if (synchronousResult != null && synchronousResult.trim().length() != 0)
			return saveResult(file, synchronousResult);
		else
			return null;
	}
	
	public String saveAsynchronousResult(File file)
	{
		if (asynchronousResult != null && asynchronousResult.trim().length() != 0)
			return saveResult(file, asynchronousResult);
		else
			return null;
	}
	
	/**
	 * Returns null on success, otherwise a message naming the file.
	 */
	private String saveResult(File file, String text)
	{
		String result = null;
		
		try
		{
			FileWriter fw = new FileWriter(file);
			fw.write(text);
			fw.flush();
			fw.close();
		}
		catch (Exception e)
		{
			result = "Cannot save file " + file.getName() + ": " + e.getMessage();
		}
			
		return result;		
	}
	
	/**
	 * Exactly one argument is read as a properties file; any other count runs on the defaults.
	 */
	public static void main(String[] args)
	{
		if (args.length == 1)
		{
			try
			{
				System.getProperties().load(new FileInputStream(args[0]));
			}
			catch (Exception e)
			{
				System.out.println("Failed to load properties file " + args[0]);
				System.exit(1);
			}
			
			new WelmeRo(true);
		}
		else
			new WelmeRo(false);
	}
	
	public int getResponderPort()
	{
		return responderPort;
	}
	
	public int getListenerPort()
	{
		return listenerPort;
	}
	
	public int getListenerTimeout()
	{
		return listenerTimeout;
	}
	
	public String getResponderAddress()
	{
		return responderAddress;
	}
	
	public String getListenerAddress()
	{
		return listenerAddress;
	}
	
	public int getAdministrativePort()
	{
		return administrativePort;
	}
	
	/**
	 * Returns null for an empty file or on any read failure.
	 */
	public String loadFile(File file)
	{
		String s = null;
		long fileSize = file.length();
					
		if (fileSize > 0)
		{
			char[] c = new char[(int)fileSize];
			
			try (FileReader fr = new FileReader(file))
			{
				// fileSize counts bytes, so fewer chars may be read.
				s = new String(c, 0, fr.read(c, 0, (int)fileSize));
			}
			catch (Exception e) {}
		}
		
		return s;
	}
	
	public boolean setAdministrativePort(int port)
	{
		administrativePort = port;
		return true;
	}
	
	public boolean setListenerTimeout(int timeout)
	{
		listenerTimeout = timeout;
		return true;
	}
	
	public boolean setResponderPort(int port)
	{
		responderPort = port;
		return true;
	}
	
	public boolean setListenerPort(int port)
	{
		listenerPort = port;
		return true;
	}
	
	public boolean setResponderAddress(String address)
	{
		responderAddress = address;
		return true;
	}
	
	public boolean setListenerAddress(String address)
	{
		listenerAddress = address;
		return true;
	}
	
	public String getAsynchronousResult()
	{
		return asynchronousResult;
	}
	
	public String getInputFile()
	{
		return inputFile;
	}
	
	/**
	 * Runtime.halt ends the JVM at once, skipping shutdown hooks.
	 */
	public void stopProcess()
	{
		consoleFrame.setVisible(false);
		consoleFrame.dispose();
		System.runFinalization();
		Runtime.getRuntime().halt(0);
	}
	
	private boolean shouldDoListen(String in)
	{
		// This is a substring test on the space-separated list from the interaction map. A listed
		// ID means a synchronous interaction, so no listener is started.
		return !webServices.contains(in);
	}
	
	
	/**
	 * The Listener starts before send so it is already listening when the asynchronous reply
	 * arrives. Synchronous interactions get a fixed placeholder instead. If send fails it returns
	 * null, which becomes the synchronous result.
	 */
	public String doSend() throws Exception
	{
		String interaction = null;
	
		Sender s = new Sender(responderAddress, responderPort, inputFile);
	
		interaction = s.getInteraction();
		
		if (interaction == null)
			throw new Exception("Unidentified interaction - is this a valid message ?");
		else if (s.getError() == null)
		{
			if (shouldDoListen(interaction))
				new Listener(listenerAddress, listenerPort, listenerTimeout, this);
			else
				setAsynchronousResult("Synchronous interaction");
			
			setSynchronousResult(s.send());
		}
		else
			throw new Exception(s.getError());
		
		return getSynchronousResult();
	}
	
	public String getSynchronousResult()
	{
		return synchronousResult;
	}
	
	public void setSynchronousResult(String s)
	{
		synchronousResult = s;
	}
	
	/**
	 * Also called from the Listener thread, and it pushes the text to the console window.
	 */
	public void setAsynchronousResult(String s)
	{
		asynchronousResult = s;
		consoleFrame.setAsynchronous(asynchronousResult);
	}
	
	public boolean hasAsynchronousResult()
	{
		return asynchronousResult != null;
	}
	
	public void setInputFile(String s)
	{
		inputFile = s;
	}
	
	public boolean inputFileNeedsSaving()
	{
		return inputFileNeedsSaving;
	}
	
	public void setInputFileNeedsSaving()
	{
		inputFileNeedsSaving = true;
	}
	
	/**
	 * The needs-saving flag is cleared before writing, so it stays cleared even if the write
	 * fails.
	 */
	public String saveInputFile(File file)
	{
		String result = null;
		
		inputFileNeedsSaving = false;
		
		try
		{
			FileWriter fw = new FileWriter(file);
			fw.write(inputFile);
			fw.flush();
			fw.close();
		}
		catch (Exception e)
		{
			result = "Cannot save file " + file.getName() + ": " + e.getMessage();
		}
			
		return result;		
	}
	
	private void setInputFileReference(File file)
	{
		inputFileReference = file;
	}
	
	public File getInputFileReference()
	{
		return inputFileReference;
	}
	
	/**
	 * Needs a prior loadInputFile call, since inputFileReference starts null.
	 */
	public String getInputFileName()
	{
		return inputFileReference.getAbsolutePath();
	}
	
	/**
	 * Lines are rejoined with CRLF whatever the file used. The reference is set even when loading
	 * fails, so getInputFileName then names the file that could not be read.
	 */
	public String loadInputFile(File file)
	{
		String result = null;
		String line = null;
		StringBuilder sb = new StringBuilder();
		
		try (FileReader fr = new FileReader(file))
		{
			try (BufferedReader br = new BufferedReader(fr))
			{
				while ((line = br.readLine()) != null)
				{
					sb.append(line);
					sb.append("\r\n");
				}
			
				inputFile = sb.toString();
			}
		}
		catch (Exception e)
		{
			result = "Cannot load file " + file.getName();
		}
		
		setInputFileReference(file);
		
		return result;
	}
}
