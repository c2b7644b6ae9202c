package dev.selnenor.swingconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.selnenor.configuration.Application;
import com.selnenor.configuration.Database;
import com.selnenor.configuration.LDAP;
import com.selnenor.data.database.SQL;
import com.selnenor.security.EncryptionSalt;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/* The tool writes configuration/ under user.dir: here a scratch folder, so the committed files stay as they are. */
class SwingControllerTest {
	/**
	 * Read when the class loads, before useScratchFolder changes the property, so restoreUserDir
	 * can put back the original value.
	 */
	static String userDir = System.getProperty("user.dir");
	/**
	 * Must be read while user.dir still names the project folder; afterwards Database would read
	 * the scratch copy instead.
	 */
	static Map<String, String> committedDB;
	@TempDir
	static Path scratch;

	@BeforeAll
	static void useScratchFolder() {
		// Set before any Swing class is touched, so the form's components can be built on a
		// machine without a display.
		System.setProperty("java.awt.headless", "true");
		// This order matters: after the next line, the same call would read from the scratch
		// folder.
		committedDB = Database.getDatabaseConfiguration();
		System.setProperty("user.dir", scratch.toString());
	}

	@AfterAll
	static void restoreUserDir() {
		System.setProperty("user.dir", userDir);
	}

	@Test
	void missingFilesShowTheDefaults() throws Exception {
		// No test order is set, so the save test may already have written these files; deleting
		// them forces load onto its defaults.
		for (String name : new String[] {"database", "ldap", "application"}) {
			Files.deleteIfExists(scratch.resolve("configuration/" + name + ".properties"));
		}
		SwingForm.load();
		assertEquals("localhost", SwingForm.textHost.getText());
		assertEquals("root", SwingForm.textUser.getText());
		assertEquals("corp.example", SwingForm.textDomain.getText());
		assertEquals("3", SwingForm.textMaxAttempt.getText());
	}

	@Test
	void savedSettingsAreReadBackByTheProjectReaders() throws Exception {
		SwingForm.load();
		// The stored password is encrypted, with SQL_CREDENTIALS as the key, so it is decrypted to
		// the plain text a user would type into the field.
		String dbPassword = EncryptionSalt.decrypt(committedDB.get("SQL_PASSWORD"), committedDB.get("SQL_CREDENTIALS"));
		SwingForm.textDriver.setText(committedDB.get("SQL_DRIVER"));
		SwingForm.textHost.setText(committedDB.get("SQL_HOST"));
		SwingForm.textPort.setText(committedDB.get("SQL_PORT"));
		SwingForm.textUser.setText(committedDB.get("SQL_USER"));
		SwingForm.textPass.setText(dbPassword);
		SwingForm.textDbName.setText(committedDB.get("SQL_DATABASE_NAME"));
		SwingForm.textTz.setText(committedDB.get("SQL_TIMEZONE"));
		SwingForm.textContext.setText("com.sun.jndi.ldap.LdapCtxFactory");
		SwingForm.textAuth.setText("simple");
		SwingForm.textURL.setText("127.0.0.1:10389");
		SwingForm.textPrincipal.setText("CN=admin,CN=Users,DC=corp,DC=example");
		SwingForm.textCredentials.setText("Dir:Pass=2026#");
		SwingForm.textDomain.setText("corp.example");
		SwingForm.textOU.setText("DittoAI");
		SwingForm.textAgent.setText("1500");
		SwingForm.textServerLog.setText("server.log");
		SwingForm.textClientLog.setText("client.log");
		SwingForm.textDefaultPass.setText("Reset:2027");
		SwingForm.textMaxAttempt.setText("5");
		SwingForm.textCustomPath.setText("C:\\data\\models");
		SwingForm.textCustomURL.setText("http://127.0.0.1:8002");
		// Each save writes one properties file from the current field values; the readers below
		// see them only because user.dir now names the scratch folder.
		SwingController.saveDBProperties();
		SwingController.saveLDAPProperties();
		SwingController.saveAppProperties();

		Map<String, String> db = Database.getDatabaseConfiguration();
		for (String key : new String[] {"SQL_DRIVER", "SQL_HOST", "SQL_PORT", "SQL_USER", "SQL_DATABASE_NAME", "SQL_TIMEZONE"}) {
			assertEquals(committedDB.get(key), db.get(key), key);
		}
		// The saved password is stored encrypted again; decrypting it with the saved
		// SQL_CREDENTIALS must give back the typed text, which shows the two keys are written as a
		// matching pair.
		String savedPassword = EncryptionSalt.decrypt(db.get("SQL_PASSWORD"), db.get("SQL_CREDENTIALS"));
		assertEquals(dbPassword, savedPassword);
		// Opening a real MySQL connection with the saved values shows the rewritten file is
		// usable, not just well formed; this needs the committed database to be reachable.
		try (Connection connection = SQL.openConnection(db.get("SQL_DRIVER"), "mysql", db.get("SQL_HOST"), db.get("SQL_PORT"),
				db.get("SQL_DATABASE_NAME"), db.get("SQL_USER"), savedPassword)) {
			assertNotNull(connection);
		}

		Map<String, String> ldap = LDAP.getLdapConfiguration();
		assertEquals("127.0.0.1:10389", ldap.get("PROVIDER_URL"));
		assertEquals("CN=admin,CN=Users,DC=corp,DC=example", ldap.get("SECURITY_PRINCIPAL"));
		// The LDAP password is stored encrypted with SECOND_CREDENTIALS as its key.
		assertEquals("Dir:Pass=2026#", EncryptionSalt.decrypt(ldap.get("SECURITY_CREDENTIALS"), ldap.get("SECOND_CREDENTIALS")));

		Map<String, String> app = Application.getApplicationConfiguration();
		assertEquals("Reset:2027", app.get("DEFAULT_RESET_USER_PASSWORD"));
		assertEquals("5", app.get("MAXIMUM_ATEMPT_LOGIN"));
		// The path was typed with backslashes and comes back with forward slashes, so the save or
		// the read converts separators.
		assertEquals("C:/data/models", app.get("CUSTOM_FILE_PATH"));
		assertEquals("http://127.0.0.1:8002", app.get("CUSTOM_MODEL_API_URL"));

		/* at its next start the tool shows what it saved */
		SwingForm.textCredentials.setText("");
		// The field was cleared first, so an equal value here can only have come back from the
		// saved file.
		SwingForm.load();
		// getPassword returns a char array, so it is wrapped in a String for the comparison.
		assertEquals("Dir:Pass=2026#", new String(SwingForm.textCredentials.getPassword()));
		assertEquals("127.0.0.1:10389", SwingForm.textURL.getText());
	}
}
