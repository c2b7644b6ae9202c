/*
 * Checks ServiceController's Windows status, start and stop through the cmd.exe found first on
 * PATH. A nanoTime-based name keeps leftovers from earlier runs out of the first OFF check. A
 * fixed unknown name shows how a service that is not installed is reported.
 */
package com.selnenor.service;

import static org.junit.jupiter.api.Assertions.*;

import com.selnenor.core.Agent;
import com.selnenor.logger.Activity.STATUS;
import com.selnenor.service.ServiceController.OPERATING_SYSTEM_TYPE;
import com.selnenor.service.ServiceController.SERVICE_STATUS;

import org.junit.jupiter.api.Test;

// Windows service control through the cmd.exe stand-in (stubs/bin, first on PATH in Surefire)
class ServiceControllerTest {

	static final OPERATING_SYSTEM_TYPE WINDOWS = OPERATING_SYSTEM_TYPE.WINDOWS;

	@Test
	void statusFollowsStartAndStop() throws InterruptedException {
		String serviceName = Agent.DEFAULT_SERVICE_NAME + System.nanoTime();

		assertEquals(SERVICE_STATUS.OFF, ServiceController.getServiceStatus(serviceName, WINDOWS));
		assertEquals(STATUS.PASS, ServiceController.startService(serviceName, WINDOWS));
		assertEquals(SERVICE_STATUS.ON, ServiceController.getServiceStatus(serviceName, WINDOWS));
		assertEquals(STATUS.PASS, ServiceController.stopService(serviceName, WINDOWS));
		assertEquals(SERVICE_STATUS.OFF, ServiceController.getServiceStatus(serviceName, WINDOWS));
	}

	@Test
	void serviceNotInstalledIsInconclusiveAndDoesNotStart() throws InterruptedException {
		String serviceName = "svctest-not-installed";

		// An unknown service's status is INCONCLUSIVE, not OFF, and starting it gives FAIL.
		assertEquals(SERVICE_STATUS.INCONCLUSIVE, ServiceController.getServiceStatus(serviceName, WINDOWS));
		assertEquals(STATUS.FAIL, ServiceController.startService(serviceName, WINDOWS));
	}
}
