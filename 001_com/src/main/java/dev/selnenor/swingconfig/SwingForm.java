/*
 * Desktop window for editing the database, LDAP and application settings. load runs the
 * SwingController loading steps before any panel is built. main then lays out each group's seven
 * labels and fields in a tab, whose Save button runs that group's SwingController save step. The
 * public static fields are what the window shows and edits. run turns an IOException from any step
 * into a logged false, so each Save click ends in a yes/no dialog.
 */
package dev.selnenor.swingconfig;

import com.selnenor.configuration.Log;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SwingForm {
	static Logger logger = LogManager.getLogger(SwingForm.class.getName());

	//DATABASE CONFIGURATION
	public static JTextField textDriver = new JTextField(30);
	public static JTextField textHost = new JTextField(30);
	public static JTextField textPort = new JTextField(30);
	public static JTextField textUser = new JTextField(30);
	/**
	 * JPasswordField masks the typed characters. The 30 passed to each field sets the column count
	 * used for its preferred width; it is not a length limit.
	 */
	public static JPasswordField textPass = new JPasswordField(30);
	public static JTextField textDbName = new JTextField(30);
	public static JTextField textTz = new JTextField(30);

	//LDAP CONFIGURATION
	public static JTextField textContext = new JTextField(30);
	public static JTextField textAuth = new JTextField(30);
	public static JTextField textURL = new JTextField(30);
	public static JTextField textPrincipal = new JTextField(30);
	public static JPasswordField textCredentials = new JPasswordField(30);
	public static JTextField textDomain = new JTextField(30);
	public static JTextField textOU = new JTextField(30);

	//APPLICATION CONFIGURATION
	public static JTextField textAgent = new JTextField(30);
	public static JTextField textServerLog = new JTextField(30);
	public static JTextField textClientLog = new JTextField(30);
	public static JTextField textDefaultPass = new JTextField(30);
	public static JTextField textMaxAttempt = new JTextField(30);
	public static JTextField textCustomPath = new JTextField(30);
	public static JTextField textCustomURL = new JTextField(30);

	/**
	 * Assigned near the end of main, after the panels are built. The Save listeners read it only
	 * when clicked, by which time it is set.
	 */
	private static JFrame frame;

	/**
	 * A step that may throw IOException, so that loading and saving method references can be
	 * passed to run.
	 */
	interface Step {
		void run() throws IOException;
	}

	/**
	 * Returns true only when the step finishes; an IOException is logged and gives false.
	 * Unchecked exceptions are not caught and pass on to the caller.
	 */
	private static Boolean run(Step step) {
		Boolean result = false;
		try {
			step.run();
			result = true;
		} catch (IOException e) {
			logger.error(Log.getAllStackTraces(e));
		}
		return result;
	}

	private static JPanel createPanel(String[] labels, JComponent[] fields, Step save) {
		// Zero rows with two columns lets the grid grow by one row for each label and field pair,
		// with 5-pixel gaps.
		JPanel form = new JPanel(new GridLayout(0, 2, 5, 5));
		// Labels and fields are paired by index, so fields must hold at least as many entries as
		// labels or the loop throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < labels.length; i++) {
			form.add(new JLabel(labels[i]));
			form.add(fields[i]);
		}
		JButton button = new JButton("Save");
		// The save step runs on the event thread when the button is clicked, and its result picks
		// the dialog text.
		button.addActionListener(e -> JOptionPane.showMessageDialog(frame, run(save) ? "Saved." : "Not saved, see the log."));
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(form, BorderLayout.NORTH);
		panel.add(button, BorderLayout.SOUTH);
		return panel;
	}

	/* shows the saved settings; a missing file leaves the defaults */
	static void load() {
		// Each group runs its default step before its properties step. Only the default step goes
		// through run, so its IOException is logged and the properties step still runs.
		run(SwingController::loadDefaultDB);
		SwingController.loadDBProperties();
		run(SwingController::loadDefaultLDAP);
		SwingController.loadLDAPProperties();
		run(SwingController::loadDefaultApp);
		SwingController.loadAppProperties();
	}

	public static void main(String[] args) {
		load();
		JTabbedPane tabs = new JTabbedPane();
		// The labels and fields arrays are matched by position, so a new field needs its label at
		// the same index.
		tabs.addTab("Database", createPanel(
				new String[] {"Driver", "Host", "Port", "User", "Password", "Database Name", "Timezone"},
				new JComponent[] {textDriver, textHost, textPort, textUser, textPass, textDbName, textTz},
				SwingController::saveDBProperties));
		tabs.addTab("Directory (LDAP)", createPanel(
				new String[] {"Initial Context Factory", "Authentication", "Provider URL", "Principal", "Credentials", "Domain Name", "Organizational Unit"},
				new JComponent[] {textContext, textAuth, textURL, textPrincipal, textCredentials, textDomain, textOU},
				SwingController::saveLDAPProperties));
		tabs.addTab("Application", createPanel(
				new String[] {"Agent Activity Refresh Time", "Server Log File Name", "Client Log File Name", "Default Reset User Password", "Maximum Attempt Login", "Custom File Path", "Custom Model API URL"},
				new JComponent[] {textAgent, textServerLog, textClientLog, textDefaultPass, textMaxAttempt, textCustomPath, textCustomURL},
				SwingController::saveAppProperties));

		frame = new JFrame("Configuration");
		// Closing the window ends the JVM.
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.add(tabs);
		frame.pack();
		// A null component centres the window on the screen.
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
	}
}
