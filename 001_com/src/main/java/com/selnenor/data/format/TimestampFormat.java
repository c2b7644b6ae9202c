/*
 * Converts loosely typed date values into java.sql.Timestamp, and measures the gap between two
 * timestamps in whole seconds or whole minutes.
 */
package com.selnenor.data.format;

import com.selnenor.configuration.Log;

import java.sql.Timestamp;
import java.time.LocalDateTime;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TimestampFormat {

	static Logger logger = LogManager.getLogger(TimestampFormat.class.getName());


	// Converts what the driver returns for DATETIME / TIMESTAMP columns (or a text form) into a Timestamp
	public static Timestamp tsChecker(Object value) {
		Timestamp result = null;

		try {
			if (value instanceof Timestamp) {
				result = (Timestamp) value;
			} else if (value instanceof LocalDateTime) {
				result = Timestamp.valueOf((LocalDateTime) value);
			} else if (value instanceof java.util.Date) {
				result = new Timestamp(((java.util.Date) value).getTime());
			} else if (value instanceof String && !((String) value).isEmpty() && !"null".equals(value)) {
				result = Timestamp.valueOf((String) value);
			}
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
		}

		return result;
	}


	public static int getTimestampDifferenceInSeconds(Timestamp from, Timestamp to) {
		// Integer division truncates toward zero, so 1999 ms gives 1 and -1500 ms gives -1. A
		// negative result means to is earlier than from. Gaps longer than about 68 years overflow
		// the int cast. A null argument throws.
		return (int) ((to.getTime() - from.getTime()) / 1000);
	}


	public static int getTimestampDifferenceInMinutes(Timestamp from, Timestamp to) {
		// This truncates a second time: 119 seconds gives 1 minute.
		return getTimestampDifferenceInSeconds(from, to) / 60;
	}

}
