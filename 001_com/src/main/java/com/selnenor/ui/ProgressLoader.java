/*
 * Prints a start message, then one '=' per second on a background thread until IS_LOADING_ACTIVE
 * turns false, then an end message.
 */
package com.selnenor.ui;

import com.selnenor.configuration.Log;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ProgressLoader {
	static Logger logger = LogManager.getLogger(ProgressLoader.class.getName());
	/**
	 * Starts true and is never reset here, so once it has been cleared, later loading calls print
	 * both messages with no bar between them.
	 */
	public static boolean IS_LOADING_ACTIVE = true;
	
	public synchronized static void loading(final String messageStart, final String messageEnd) throws Exception {
	    Thread th = new Thread() {
			@Override
			public void run() {
				try {
					System.out.println(messageStart);
					while (IS_LOADING_ACTIVE) {
						System.out.write("=".getBytes());
						Thread.sleep(1000);
					}
					System.out.println(messageEnd);
				} catch (Exception e) {
					logger.error(Log.getAllStackTraces(e));
				}
			}
	    };
	    th.start();
	}
}
