package dev.selnenor.swingconfig;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.TreeSet;

/**
 * Properties yang "disimpan" sebagai baris KEY:VALUE (tanpa escape dan tanpa baris tanggal),
 * format yang dibaca oleh configuration.Database, Application dan LDAP.
 */
public class PropExtender extends Properties {

	private static final long serialVersionUID = 1L;

	@Override
	public void store(OutputStream out, String comments) throws IOException {
		Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
		if (comments != null) {
			writer.write("#" + comments + System.lineSeparator());
		}
		for (String key : new TreeSet<String>(stringPropertyNames())) {
			writer.write(key + ":" + getProperty(key) + System.lineSeparator());
		}
		writer.flush();
	}
}
