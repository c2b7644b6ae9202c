/*
 * Round-trips objects through files with Weka's SerializationHelper; both methods log any
 * failure's stack traces and return null rather than throwing.
 */
package com.selnenor.dittorulebased.file;

import com.selnenor.configuration.Log;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weka.core.SerializationHelper;

public class Util {
	
	static Logger logger = LogManager.getLogger(Util.class.getName());

	// Serializes the object to a new temporary file of its own and returns that file
	public static File convertObjectToFile(Object object) {
		File result = null;
		try {
			File file = File.createTempFile("tempFile", null);
			SerializationHelper.write(file.getAbsolutePath(), object);
			// Set only after the write succeeds, so a failed write still returns null even though
			// the temp file exists.
			result = file;
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
		}
		return result;
	}

	public static Object convertFileToObject(File file) {
		Object result = null;
		try {
			// The caller must cast the result and check it for null.
			result = SerializationHelper.read(file.getAbsolutePath());
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
		}
		return result;
	}

}
