/*
 * Checks that each byte-to-file conversion gets its own file, and that repeated reads release what
 * they open. It counts this process's descriptors under /proc/self/fd, which exists only on Linux.
 */
package com.selnenor.data.file;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class FileUtilTest {

	@Test
	void eachConversionHasItsOwnFileAndReadingLeavesNoFileOpen() throws Exception {
		File first = Util.convertBytesToFile(new byte[] { 1 });
		File second = Util.convertBytesToFile(new byte[] { 2 });
		assertArrayEquals(new byte[] { 1 }, Util.convertFileToBytes(first));
		assertArrayEquals(new byte[] { 2 }, Util.convertFileToBytes(second));

		long openFiles = Files.list(Path.of("/proc/self/fd")).count();
		for (int i = 0; i < 20; i++) {
			Util.convertFileToBytes(first);
			Util.convertFileToBlob(first);
		}
		// The margin of five leaves room for descriptors that are not the reads', such as the
		// listings' own.
		assertTrue(Files.list(Path.of("/proc/self/fd")).count() < openFiles + 5);
		first.delete();
		second.delete();
	}

}
