package com.selnenor.security;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class EncryptionTest {

	// $s0$<log2 N, r, p as hex>$...: at least N = 16384, r = 8, as scrypt's own recommendation for passwords
	@Test
	void aPasswordHashIsCostlyAndChecks() {
		String hash = Encryption.scryptUtilPassword("Secret2026");
		// Shifting right by 16 gives log2 N, where 14 means N = 16384; the next byte down gives r.
		long parameters = Long.parseLong(hash.split("\\$")[2], 16);
		assertTrue((parameters >> 16) >= 14);
		assertTrue(((parameters >> 8) & 0xff) >= 8);
		assertTrue(Encryption.scryptUtilPasswordValidator("Secret2026", hash));
	}

}
