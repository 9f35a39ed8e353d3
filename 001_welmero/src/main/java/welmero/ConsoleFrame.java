package welmero;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.function.Function;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The console's main window: the input message, the synchronous and asynchronous results, a Send
 * button, and menus that load and save files, change the connection settings and administer the
 * responder.
 */
public class ConsoleFrame extends JFrame
{
	private static final String[] CONNECTION = { "Responder address", "Responder port", "Listener address", "Listener port", "Listener timeout", "Administrative port" };

	WelmeRo console = null;
	JTextArea inputArea = new JTextArea(20, 80);
	JTextArea synchronousArea = new JTextArea(8, 80);
	JTextArea asynchronousArea = new JTextArea(8, 80);
	private JFileChooser chooser = new JFileChooser();
	private String title = null;
	// Set while the window itself fills the input area, so that loading is not taken for an edit.
	private boolean loading = false;

	public ConsoleFrame(WelmeRo w)
	{
		console = w;
		title = console.getVersion().split("\n")[0];
		setTitle(title);
		
		synchronousArea.setEditable(false);
		asynchronousArea.setEditable(false);
		inputArea.getDocument().addDocumentListener(new DocumentListener()
		{
			public void insertUpdate(DocumentEvent e)
			{
				edited();
			}
			
			public void removeUpdate(DocumentEvent e)
			{
				edited();
			}
			
			public void changedUpdate(DocumentEvent e) {}
		});
		
		JPanel areas = new JPanel(new GridLayout(3, 1));
		areas.add(scroll(inputArea, "Input message"));
		areas.add(scroll(synchronousArea, "Synchronous result"));
		areas.add(scroll(asynchronousArea, "Asynchronous result"));
		JButton sendButton = new JButton("Send");
		sendButton.addActionListener(e -> report(send()));
		getContentPane().add(areas, BorderLayout.CENTER);
		getContentPane().add(sendButton, BorderLayout.SOUTH);
		
		JMenuBar bar = new JMenuBar();
		JMenu file = menu(bar, "File");
		item(file, "Open message...", e -> withFile(false, this::openMessage));
		item(file, "Save message", e -> saveMessage(false));
		item(file, "Save message as...", e -> saveMessage(true));
		item(file, "Save synchronous result...", e -> withFile(true, console::saveSynchronousResult));
		item(file, "Save asynchronous result...", e -> withFile(true, console::saveAsynchronousResult));
		item(file, "Exit", e -> exit());
		item(menu(bar, "Settings"), "Connection...", e -> connection());
		JMenu responder = menu(bar, "Responder");
		item(responder, "Check configuration", e -> report(administer("CHECKCONFIG", null)));
		item(responder, "Reconfigure...", e -> withFile(false, f -> administer("RECONFIGURE", f)));
		item(responder, "New properties...", e -> withFile(false, f -> administer("NEWPROPERTIES", f)));
		item(responder, "Dump log", e -> report(administer("DUMPLOG", null)));
		item(responder, "Stop responder", e -> report(administer("STOP", null)));
		item(menu(bar, "Help"), "About", e -> JOptionPane.showMessageDialog(this, console.getVersion()));
		setJMenuBar(bar);
		
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				exit();
			}
		});
		pack();
	}
	
	private static JScrollPane scroll(JTextArea area, String name)
	{
		JScrollPane pane = new JScrollPane(area);
		pane.setBorder(BorderFactory.createTitledBorder(name));
		return pane;
	}
	
	private static JMenu menu(JMenuBar bar, String name)
	{
		JMenu menu = new JMenu(name);
		bar.add(menu);
		return menu;
	}
	
	private static void item(JMenu menu, String name, ActionListener action)
	{
		JMenuItem item = new JMenuItem(name);
		item.addActionListener(action);
		menu.add(item);
	}
	
	/**
	 * Shows a message, if there is one; text of several lines is shown in a scrolling area.
	 */
	private void report(String message)
	{
		if (message != null)
			JOptionPane.showMessageDialog(this, message.indexOf('\n') == -1 ? message : new JScrollPane(new JTextArea(message, 20, 80)));
	}
	
	/**
	 * Asks for a file and, unless the choice is cancelled, reports what the action returns for it.
	 */
	private void withFile(boolean save, Function<File, String> action)
	{
		int answer = save ? chooser.showSaveDialog(this) : chooser.showOpenDialog(this);
		
		if (answer == JFileChooser.APPROVE_OPTION)
			report(action.apply(chooser.getSelectedFile()));
	}
	
	private void edited()
	{
		if (!loading)
		{
			console.setInputFile(inputArea.getText());
			console.setInputFileNeedsSaving();
		}
	}
	
	public void setAsynchronous(String text)
	{
		// Called from the Listener's thread as well.
		SwingUtilities.invokeLater(() -> asynchronousArea.setText(text));
	}
	
	/**
	 * Sends the input message and shows the synchronous result. Returns an error message, or null.
	 */
	String send()
	{
		try
		{
			synchronousArea.setText(console.doSend());
		}
		catch (Exception e)
		{
			return e.getMessage();
		}
		return null;
	}
	
	/**
	 * Returns null on success, otherwise an error message.
	 */
	String openMessage(File file)
	{
		String result = console.loadInputFile(file);
		
		if (result == null)
		{
			loading = true;
			inputArea.setText(console.getInputFile());
			loading = false;
			setTitle(title + " - " + console.getInputFileName());
		}
		return result;
	}
	
	/**
	 * Saves the input message to its own file, or to one that is asked for.
	 */
	void saveMessage(boolean ask)
	{
		if (ask || console.getInputFileReference() == null)
			withFile(true, console::saveInputFile);
		else
			report(console.saveInputFile(console.getInputFileReference()));
	}
	
	private void exit()
	{
		if (console.inputFileNeedsSaving())
		{
			int answer = JOptionPane.showConfirmDialog(this, "Save the input message first ?", title, JOptionPane.YES_NO_CANCEL_OPTION);
			
			if (answer == JOptionPane.YES_OPTION)
				saveMessage(false);
			else if (answer != JOptionPane.NO_OPTION)
				return;
		}
		console.stopProcess();
	}
	
	private void connection()
	{
		String[] values = { console.getResponderAddress(), Integer.toString(console.getResponderPort()), console.getListenerAddress(),
				Integer.toString(console.getListenerPort()), Integer.toString(console.getListenerTimeout()), Integer.toString(console.getAdministrativePort()) };
		JTextField[] fields = new JTextField[values.length];
		JPanel panel = new JPanel(new GridLayout(0, 2));
		
		for (int i = 0; i < values.length; i++)
		{
			fields[i] = new JTextField(values[i], 20);
			panel.add(new JLabel(CONNECTION[i]));
			panel.add(fields[i]);
		}
		if (JOptionPane.showConfirmDialog(this, panel, "Connection", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION)
		{
			for (int i = 0; i < values.length; i++)
				values[i] = fields[i].getText();
			report(applyConnection(values));
		}
	}
	
	/**
	 * Applies the connection dialog's values, in the order of its fields. Nothing is changed when a
	 * port or the timeout is not a number, and an error message is returned; null otherwise.
	 */
	String applyConnection(String[] values)
	{
		try
		{
			int responderPort = Integer.parseInt(values[1].trim());
			int listenerPort = Integer.parseInt(values[3].trim());
			int timeout = Integer.parseInt(values[4].trim());
			int administrativePort = Integer.parseInt(values[5].trim());
			
			console.setResponderAddress(values[0].trim());
			console.setResponderPort(responderPort);
			console.setListenerAddress(values[2].trim());
			console.setListenerPort(listenerPort);
			console.setListenerTimeout(timeout);
			console.setAdministrativePort(administrativePort);
		}
		catch (NumberFormatException e)
		{
			return "Ports and timeout must be numbers: " + e.getMessage();
		}
		return null;
	}
	
	/**
	 * Sends an administrative command (CHECKCONFIG, RECONFIGURE or NEWPROPERTIES with the file's
	 * content, DUMPLOG or STOP) to the responder. Returns the error, else the lines collected, or
	 * "Done".
	 */
	String administer(String command, File file)
	{
		String address = console.getResponderAddress();
		int port = console.getAdministrativePort();
		StringBuilder out = new StringBuilder();
		String data = null;
		String result = null;
		
		if (file != null)
		{
			data = console.loadFile(file);
			if (data == null)
				return "Cannot read " + file.getName() + ", or it is empty: nothing was sent";
		}
		switch (command)
		{
			case "CHECKCONFIG":
				result = AdministrativeData.sendCheckConfig(address, port, out);
				break;
			case "RECONFIGURE":
				result = AdministrativeData.sendReset(address, port, data);
				break;
			case "NEWPROPERTIES":
				result = AdministrativeData.sendResetData(address, port, data);
				break;
			case "DUMPLOG":
				result = AdministrativeData.dumpLog(address, port, out);
				break;
			default:
				result = AdministrativeData.sendStop(address, port);
		}
		if (result == null)
			result = out.length() == 0 ? "Done" : out.toString();
		return result;
	}
}
