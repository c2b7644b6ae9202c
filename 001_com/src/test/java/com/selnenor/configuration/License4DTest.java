package com.selnenor.configuration;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

// No licence ships with the project: the check refuses
class License4DTest {

	@Test
	@SuppressWarnings("deprecation")
	void refusesWithoutALicence() {
		// With no licence file, no edition is accepted and parsing the licence configuration gives
		// an empty result.
		assertFalse(License4D.isLicenseValid("ENTERPRISE"));
		assertTrue(License4D.parsingLicenseConfiguration().isEmpty());
	}

}
