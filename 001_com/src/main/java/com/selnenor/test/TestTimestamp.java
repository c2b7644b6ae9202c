/*
 * Prints the difference in seconds and in minutes between a fixed timestamp and the current time.
 */
package com.selnenor.test;

import com.selnenor.data.format.TimestampFormat;

import java.sql.Timestamp;

public class TestTimestamp {
	public static void main(String [] args) throws InterruptedException{
		// Timestamp.valueOf throws IllegalArgumentException unless the text follows the yyyy-mm-dd
		// hh:mm:ss[.f] pattern.
		Timestamp ts1 = Timestamp.valueOf("2022-07-06 02:50:00.000");
		System.out.println("TS1: " + ts1);
		
		Timestamp ts2 = new Timestamp(System.currentTimeMillis());
		System.out.println("TS2: " + ts2);
		
		int seconds = TimestampFormat.getTimestampDifferenceInSeconds(ts1, ts2);
		System.out.println("Diff in Seconds: " + seconds + " s");
		
		int minutes = TimestampFormat.getTimestampDifferenceInMinutes(ts1, ts2);
		System.out.println("Diff in Minutes: " + minutes + " minutes");
	}
}
