package com.selnenor.configuration;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;

/**
 * Class Log ini "digunakan" sebagai class helper. Untuk membantu dalam hal :
 * 
 * 	1. Configuration Log yang "digunakan".
 *  2. Stack trace dari error.
 * 
 */
public class Log {

	static Logger logger = LogManager.getLogger(Log.class.getName());
	
	/** 
	 * Method ini "digunakan" untuk load configuration
	 * dari Server Logger Properties.
	 * 
	 * @return
	 * 
	 * - Result of Server Logger Properties => TRUE / FALSE.

	 */
	public static Boolean initiateServerLogConfiguration() {
		Boolean result = false;
		
		try {
			/* Get current directory */
			String currentDirectory = System.getProperty("user.dir");

			/* Defines the configuration file */
			String logConfigurationFile = currentDirectory + File.separator + "configuration" + File.separator + "log4j.properties";

			// The cast assumes log4j-core backs the API; if it does not, the ClassCastException
			// lands in the catch and the method returns false.
			LoggerContext context = (LoggerContext) LogManager.getContext(false);
			File file = new File(logConfigurationFile);

			/* this will force a reconfiguration */
			context.setConfigLocation(file.toURI());
			logger.debug("Server Log Configuration File: " + logConfigurationFile);

			result = true;
		}
		catch (Exception ex) {
			logger.error(getAllStackTraces(ex));
		}
		
		return result;
	}

	/** 
	 * Method ini "digunakan" untuk membaca file logger properties dari aplikasi client.
	 * 
	 * @return 
	 * 
	 *   Key value dari setiap baris dengan format KEY:VALUE.
	 */
	public static Map<String, String> getClientLogConfiguration() {
		Map<String, String> result = null;
		try {
			// The map is created before the file is opened, so a missing file returns an empty
			// map, and a failure mid-read keeps the entries already read.
			result = new HashMap<String, String>();

			/* Get current directory */
			String currentDirectory = System.getProperty("user.dir");

			/* Defines the configuration file */
			String clientLogConfigurationFile = currentDirectory + "/configuration/" + "clientlog.properties";

			logger.debug("Client Log Configuration File: " + clientLogConfigurationFile);

			/* Creates new file object */
			File file = new File(clientLogConfigurationFile);

			/* Reads the file */
			Scanner fileScanner = new Scanner(file);

			/* Loops for every line in the file */
			while (fileScanner.hasNextLine()) {
				String line = fileScanner.nextLine();

				if ((line == null) || (line == "")) {
					continue;
				}

				String[] values = line.split(":", 2);

				if (values.length >= 2) {
					// A repeated key keeps the value from its last line.
					result.put(values[0].trim(), values[1].trim());
				}
			}

			fileScanner.close();
		}
		catch (Exception ex) {
			logger.error(getAllStackTraces(ex));
		}

		return result;
	}

	/** 
	 * This method is uses to track every error by getting
	 * the entire java stack trace.
	 * 
	 * @param throwable
	 *
	 * @return
	 * 
	 *  String - stacktraces
	 * 
	 */
	
	public static String getAllStackTraces(Throwable throwable) {
		String result = null;
		
		try {
			result = "";
			StackTraceElement[] stackTraces = throwable.getStackTrace();

			for (int i = 0; i < stackTraces.length; i++) {
				// Only this throwable's frames are listed, one per line as "Index_0:...", without
				// its message or cause.
				result += "\n\tIndex_" + i + ":" + stackTraces[i];
			}
		}
		catch (Exception ex) {
			logger.error(getAllStackTraces(ex));
		}
		
		return result;
	}
	
}
