/*
 * Drives one Windows service through a status check, a start, a ten-second run and a stop,
 * printing the status after each step.
 */
package com.selnenor.test;

import com.selnenor.core.Agent;
import com.selnenor.logger.Activity;
import com.selnenor.service.ServiceController;

public class TestServices {
	public static void main(String [] args) throws InterruptedException {
		ServiceController.OPERATING_SYSTEM_TYPE os = ServiceController.OPERATING_SYSTEM_TYPE.WINDOWS;
		
		//CORE AGENT
		Agent a = new Agent();
		a.setId("1");
		// With the id set to 1, the name resolves to dittoevaluationagents-1.
		final String serviceName = String.format("dittoevaluationagents-%s", a.getId());
		
		ServiceController.SERVICE_STATUS ss = ServiceController.getServiceStatus(serviceName, os);
		System.out.println(serviceName + " Service is: " + ss);
		
		// Start and stop report an Activity.STATUS, unlike the status queries, which return
		// SERVICE_STATUS.
		Activity.STATUS st = ServiceController.startService(serviceName, os);
		System.out.println(serviceName + " Service is: " + st);
		
		ss = ServiceController.getServiceStatus(serviceName, os);
		System.out.println(serviceName + " Service is: " + ss);
		
		Thread.sleep(10000);
		
		st = ServiceController.stopService(serviceName, os);
		System.out.println(serviceName + " Service is: " + st);
		
		ss = ServiceController.getServiceStatus(serviceName, os);
		System.out.println(serviceName + " Service is: " + ss);
	}
}
