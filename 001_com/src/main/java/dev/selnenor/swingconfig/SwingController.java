/*
 * Keeps three property files (database, LDAP and application settings) in a configuration folder
 * under the working directory, and moves their values between those files and the static text
 * fields of SwingForm. For each group, loadDefault builds hard-coded defaults, makes them the
 * fallback of a static Properties and overlays the file's contents on it. The matching load method
 * then copies the merged values into the form, and the save method writes the form's current
 * values back to the file. The load methods read the static set that loadDefault fills, so calling
 * them first throws NullPointerException. The database password and LDAP credentials are stored
 * encrypted, each with a fresh random salt saved beside it, and are decrypted for display.
 */
package dev.selnenor.swingconfig;

import com.selnenor.configuration.Log;
import com.selnenor.security.EncryptionSalt;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SwingController {
	static Logger logger = LogManager.getLogger(SwingController.class.getName());
	private static String currentDirectory = System.getProperty("user.dir");
	
	private static String directoryName = currentDirectory.concat("/configuration");
	
	private static String databaseConfigurationFile = directoryName + "/database.properties";
	private static String ldapConfigurationFile = directoryName + "/ldap.properties";
	private static String appConfigurationFile = directoryName + "/application.properties";
	
	/**
	 * These File objects are built once, at class load, from the working directory of that moment;
	 * changing user.dir later does not move them.
	 */
	private static File configDBFile = new File(databaseConfigurationFile);
	private static File configLDAPFile = new File(ldapConfigurationFile);
	private static File configAppFile = new File(appConfigurationFile);
	
	/**
	 * Returns true only when the folder was missing and creation was attempted; the mkdir result
	 * is not checked. mkdir creates just the last path level, so the working directory itself must
	 * exist. Callers ignore the return value.
	 */
	private static Boolean checkDirectoryExists(){
		Boolean result = false;
		File directory = new File(directoryName);
		if (!directory.exists()) {
			directory.mkdir();
			result = true;
		}
		return result;
	}
	
	//DATABASE CONFIGURATION
	private static Properties dbCP;
	/**
	 * Must run before loadDBProperties. A key missing from the file falls back to the value set
	 * here, so a file holding only SQL_HOST=db1 still yields port 3306.
	 */
	public static void loadDefaultDB() throws IOException {
		Properties defaultDBProps = new PropExtender();
		checkDirectoryExists();
		defaultDBProps.setProperty("SQL_DRIVER", "com.mysql.cj.jdbc.Driver");
		defaultDBProps.setProperty("SQL_HOST", "localhost");
		defaultDBProps.setProperty("SQL_PORT", "3306");
		defaultDBProps.setProperty("SQL_USER", "root");
		defaultDBProps.setProperty("SQL_PASSWORD", "n05msqOFYMu7nbKjkAV4DQ\\=\\=");
		defaultDBProps.setProperty("SQL_DATABASE_NAME", "selnenor_project_db");
		defaultDBProps.setProperty("SQL_TIMEZONE", "UTC");
		// The defaults are wrapped, not copied: load fills only the outer table, and getProperty
		// consults the defaults only for keys the file lacks.
		dbCP = new Properties(defaultDBProps);
		// Throws FileNotFoundException when database.properties does not exist yet. dbCP is
		// already assigned by then, so the form can still be filled from the defaults alone.
		InputStream inputStream = new FileInputStream(configDBFile);
		dbCP.load(inputStream);
		inputStream.close();
	}
	
	/**
	 * Builds a new set from the form instead of updating dbCP, so dbCP keeps the old values until
	 * loadDefaultDB runs again.
	 */
	public static void saveDBProperties() throws IOException {
		Properties cP = new PropExtender();
		cP.setProperty("SQL_DRIVER", SwingForm.textDriver.getText());
		cP.setProperty("SQL_HOST", SwingForm.textHost.getText());
		cP.setProperty("SQL_PORT", SwingForm.textPort.getText());
		cP.setProperty("SQL_USER", SwingForm.textUser.getText());
		String salt, cPass;
		// Each save draws a new salt, so saving the same password twice writes different
		// ciphertext. If either exception is caught, neither SQL_PASSWORD nor SQL_CREDENTIALS is
		// written.
		try {
			salt = EncryptionSalt.generateRandomSalt();
			cPass = EncryptionSalt.encrypt(new String(SwingForm.textPass.getPassword()),salt);
			cP.setProperty("SQL_PASSWORD", cPass);
			cP.setProperty("SQL_CREDENTIALS", salt);
		} catch (NoSuchAlgorithmException e) {
			logger.error(Log.getAllStackTraces(e));
		} catch (NoSuchProviderException e) {
			logger.error(Log.getAllStackTraces(e));
		}
		cP.setProperty("SQL_DATABASE_NAME", SwingForm.textDbName.getText());
		cP.setProperty("SQL_TIMEZONE", SwingForm.textTz.getText());
		// Opening the stream truncates the file, so any key not set on cP above is gone after the
		// save.
		OutputStream outputStream = new FileOutputStream(configDBFile);
		cP.store(outputStream, "Database Connection Settings");
		outputStream.close();
	}
	
	public static void loadDBProperties(){
		SwingForm.textDriver.setText(dbCP.getProperty("SQL_DRIVER"));
		SwingForm.textHost.setText(dbCP.getProperty("SQL_HOST"));
		SwingForm.textPort.setText(dbCP.getProperty("SQL_PORT"));
		SwingForm.textUser.setText(dbCP.getProperty("SQL_USER"));
		
		String sDBPassword = dbCP.getProperty("SQL_PASSWORD");
		
		try{
			// The defaults define no SQL_CREDENTIALS. A password that comes only from the defaults
			// is therefore shown exactly as stored, with no decryption.
			String salt = dbCP.getProperty("SQL_CREDENTIALS");
			if(salt!=null && sDBPassword!=null){
				sDBPassword = EncryptionSalt.decrypt(sDBPassword, salt);
			}
		}catch(Exception e){
			logger.error(Log.getAllStackTraces(e));
		}
		
		SwingForm.textPass.setText(sDBPassword);
		SwingForm.textDbName.setText(dbCP.getProperty("SQL_DATABASE_NAME"));
		SwingForm.textTz.setText(dbCP.getProperty("SQL_TIMEZONE"));
	}
	
	//LDAP COONFIGURATION
	private static Properties ldapCP;
	/**
	 * Follows the same default, overlay and file-must-exist steps as loadDefaultDB, for
	 * ldap.properties.
	 */
	public static void loadDefaultLDAP() throws IOException {
		Properties defaultLDAPProps = new PropExtender();
		checkDirectoryExists();
		defaultLDAPProps.setProperty("INITIAL_CONTEXT_FACTORY", "com.sun.jndi.ldap.LdapCtxFactory");
		defaultLDAPProps.setProperty("SECURITY_AUTHENTICATION", "simple");
		defaultLDAPProps.setProperty("PROVIDER_URL", "203.0.113.2:389");
		defaultLDAPProps.setProperty("SECURITY_PRINCIPAL", "admin");
		defaultLDAPProps.setProperty("SECURITY_CREDENTIALS", "PM3AkgSuU5pXqHYdDKHzUO==");
		defaultLDAPProps.setProperty("DOMAIN_NAME", "corp.example");
		defaultLDAPProps.setProperty("ORGANIZATIONAL_UNIT", "DittoAI");
		ldapCP = new Properties(defaultLDAPProps);
		InputStream inputStream = new FileInputStream(configLDAPFile);
		ldapCP.load(inputStream);
		inputStream.close();
	}
	
	public static void saveLDAPProperties() throws IOException {
		Properties cP = new PropExtender();
		cP.setProperty("INITIAL_CONTEXT_FACTORY", SwingForm.textContext.getText());
		cP.setProperty("SECURITY_AUTHENTICATION", SwingForm.textAuth.getText());
		cP.setProperty("PROVIDER_URL", SwingForm.textURL.getText());
		cP.setProperty("SECURITY_PRINCIPAL", SwingForm.textPrincipal.getText());
		String salt, cPass;
		try {
			salt = EncryptionSalt.generateRandomSalt();
			cPass = EncryptionSalt.encrypt(new String(SwingForm.textCredentials.getPassword()),salt);
			cP.setProperty("SECURITY_CREDENTIALS", cPass);
			// SECOND_CREDENTIALS carries the salt that loadLDAPProperties needs to decrypt
			// SECURITY_CREDENTIALS; the two keys are written together or not at all.
			cP.setProperty("SECOND_CREDENTIALS", salt);
		} catch (NoSuchAlgorithmException e) {
			logger.error(Log.getAllStackTraces(e));
		} catch (NoSuchProviderException e) {
			logger.error(Log.getAllStackTraces(e));
		}
		cP.setProperty("DOMAIN_NAME", SwingForm.textDomain.getText());
		cP.setProperty("ORGANIZATIONAL_UNIT", SwingForm.textOU.getText());
		OutputStream outputStream = new FileOutputStream(configLDAPFile);
		cP.store(outputStream, "LDAP Connection Settings");
		outputStream.close();
	}
	
	public static void loadLDAPProperties(){
		SwingForm.textContext.setText(ldapCP.getProperty("INITIAL_CONTEXT_FACTORY"));
		SwingForm.textAuth.setText(ldapCP.getProperty("SECURITY_AUTHENTICATION"));
		SwingForm.textURL.setText(ldapCP.getProperty("PROVIDER_URL"));
		SwingForm.textPrincipal.setText(ldapCP.getProperty("SECURITY_PRINCIPAL"));
		
		String sLDAPCredentials = ldapCP.getProperty("SECURITY_CREDENTIALS");
		
		try{
			// Decrypts only when both the salt and the credentials are present; otherwise the
			// stored value is shown as it is.
			String salt = ldapCP.getProperty("SECOND_CREDENTIALS");
			if(salt!=null && sLDAPCredentials!=null){
				sLDAPCredentials = EncryptionSalt.decrypt(sLDAPCredentials, salt);
			}
		}catch(Exception e){
			logger.error(Log.getAllStackTraces(e));
		}
		
		SwingForm.textCredentials.setText(sLDAPCredentials);
		SwingForm.textDomain.setText(ldapCP.getProperty("DOMAIN_NAME"));
		SwingForm.textOU.setText(ldapCP.getProperty("ORGANIZATIONAL_UNIT"));
	}
	
		//APPLICATION CONFIGURATION
		private static Properties appCP;
		/**
		 * Same pattern for application.properties. CUSTOM_FILE_PATH defaults to an empty string
		 * rather than being left out, so getProperty never returns null for it.
		 */
		public static void loadDefaultApp() throws IOException {
			Properties defaultAppProps = new PropExtender();
			checkDirectoryExists();
			defaultAppProps.setProperty("AGENT_ACTIVITY_REFRESH_TIME", "1500");
			defaultAppProps.setProperty("SERVER_LOG_FILE_NAME", "server.com.selnenor.dittorulebased.client.web.log");
			defaultAppProps.setProperty("CLIENT_LOG_FILE_NAME", "client.com.selnenor.dittorulebased.client.web.log");
			defaultAppProps.setProperty("DEFAULT_RESET_USER_PASSWORD", "<DEFAULT_RESET_PASSWORD>");
			defaultAppProps.setProperty("MAXIMUM_ATEMPT_LOGIN", "3");
			defaultAppProps.setProperty("CUSTOM_FILE_PATH", "");
			defaultAppProps.setProperty("CUSTOM_MODEL_API_URL", "http://localhost");
			appCP = new Properties(defaultAppProps);
			InputStream inputStream = new FileInputStream(configAppFile);
			appCP.load(inputStream);
			inputStream.close();
		}
		
		public static void saveAppProperties() throws IOException {
			Properties cP = new PropExtender();
			cP.setProperty("AGENT_ACTIVITY_REFRESH_TIME", SwingForm.textAgent.getText());
			cP.setProperty("SERVER_LOG_FILE_NAME", SwingForm.textServerLog.getText());
			cP.setProperty("CLIENT_LOG_FILE_NAME", SwingForm.textClientLog.getText());
			cP.setProperty("DEFAULT_RESET_USER_PASSWORD", SwingForm.textDefaultPass.getText());
			cP.setProperty("MAXIMUM_ATEMPT_LOGIN", SwingForm.textMaxAttempt.getText());
			// The regex matches each run of one or more backslashes and turns it into a single
			// slash, so C:\\data\files is saved as C:/data/files.
			cP.setProperty("CUSTOM_FILE_PATH", SwingForm.textCustomPath.getText().replaceAll("\\\\+", "/"));
			cP.setProperty("CUSTOM_MODEL_API_URL", SwingForm.textCustomURL.getText().replaceAll("\\\\+", "/"));
			OutputStream outputStream = new FileOutputStream(configAppFile);
			cP.store(outputStream, "Application Settings");
			outputStream.close();
		}
		
		public static void loadAppProperties(){
			SwingForm.textAgent.setText(appCP.getProperty("AGENT_ACTIVITY_REFRESH_TIME"));
			SwingForm.textServerLog.setText(appCP.getProperty("SERVER_LOG_FILE_NAME"));
			SwingForm.textClientLog.setText(appCP.getProperty("CLIENT_LOG_FILE_NAME"));
			SwingForm.textDefaultPass.setText(appCP.getProperty("DEFAULT_RESET_USER_PASSWORD"));
			SwingForm.textMaxAttempt.setText(appCP.getProperty("MAXIMUM_ATEMPT_LOGIN"));
			// Every key read here has a default, so getProperty cannot return null and replaceAll
			// is always called on a string. The same slash rewrite is applied on the way in.
			SwingForm.textCustomPath.setText(appCP.getProperty("CUSTOM_FILE_PATH").replaceAll("\\\\+", "/"));
			SwingForm.textCustomURL.setText(appCP.getProperty("CUSTOM_MODEL_API_URL").replaceAll("\\\\+", "/"));
		}
}
