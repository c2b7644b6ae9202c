package jep;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import jep.python.PyObject;

/**
 * Stand-in for Jep's SharedInterpreter (black.ninia:jep), whose native library (libjep) no registry here serves.
 * Each interpreter is a python3 process (the system property jep.python, else /usr/bin/python3) that runs
 * jep/interpreter.py: code, scripts and calls go to it over its standard input, and results come back converted
 * as Jep converts them: None to null, str to String, bool to Boolean, int to Long, float to Double, list to
 * ArrayList, tuple to an unmodifiable List, dict to HashMap, and any other object to a PyObject handle. Arguments
 * may be String, Boolean, Integer or Long, Float or Double, null, List, Map and this interpreter's PyObjects.
 * As in Jep, the globals start with __name__ == '__main__', what Python prints goes to the streams of the
 * JepConfig, and the JepConfig can only be set before the first SharedInterpreter is created.
 */
public class SharedInterpreter implements AutoCloseable {

	private static JepConfig config;
	private static boolean created = false;

	private final Process process;
	private final DataOutputStream toPython;
	private final DataInputStream fromPython;
	private final OutputStream stdout;
	private final Map<PyObject, Integer> handles = new IdentityHashMap<PyObject, Integer>();

	public static synchronized void setConfig(JepConfig jepConfig) throws JepException {
		if (created) {
			throw new JepException("JepConfig must be set before creating any SharedInterpreters");
		}
		config = jepConfig;
	}

	public SharedInterpreter() throws JepException {
		JepConfig jepConfig;
		synchronized (SharedInterpreter.class) {
			created = true;
			jepConfig = config;
		}
		stdout = (jepConfig != null && jepConfig.stdout != null) ? jepConfig.stdout : System.out;
		OutputStream stderr = (jepConfig != null && jepConfig.stderr != null) ? jepConfig.stderr : System.err;

		try (InputStream driver = SharedInterpreter.class.getResourceAsStream("interpreter.py")) {
			String python = System.getProperty("jep.python", "/usr/bin/python3");
			process = new ProcessBuilder(python, "-c", new String(driver.readAllBytes(), StandardCharsets.UTF_8)).start();
		} catch (IOException e) {
			throw new JepException("python3 could not be started: " + e.getMessage(), e);
		}
		toPython = new DataOutputStream(new BufferedOutputStream(process.getOutputStream()));
		fromPython = new DataInputStream(new BufferedInputStream(process.getInputStream()));

		Thread errors = new Thread(() -> {
			try {
				process.getErrorStream().transferTo(stderr);
			} catch (IOException e) {
				// the process has ended
			}
		});
		errors.setDaemon(true);
		errors.start();
	}

	public void exec(String code) throws JepException {
		call('E', code, null);
	}

	public void runScript(String path) throws JepException {
		call('R', path, null);
	}

	public Object invoke(String name, Object... args) throws JepException {
		return call('V', name, Arrays.asList(args));
	}

	@Override
	public synchronized void close() throws JepException {
		try {
			if (process.isAlive()) {
				toPython.writeByte('C');
				toPython.close();
				process.waitFor();
			}
		} catch (IOException | InterruptedException e) {
			throw new JepException("the python3 process did not end: " + e.getMessage(), e);
		} finally {
			process.destroy();
			handles.clear();
		}
	}

	// Sends one operation with its subject (code, path or name) and arguments, then reads until its answer
	private synchronized Object call(char operation, String subject, List<Object> args) throws JepException {
		try {
			ByteArrayOutputStream request = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(request);
			out.writeByte(operation);
			writeText(out, subject);
			if (args != null) {
				writeValue(out, args);
			}
			toPython.write(request.toByteArray());
			toPython.flush();

			while (true) {
				int tag = fromPython.read();
				if (tag == 'P') {
					stdout.write(readBytes());
					stdout.flush();
				} else if (tag == 'K') {
					return readValue();
				} else if (tag == 'X') {
					throw new JepException(new String(readBytes(), StandardCharsets.UTF_8));
				} else {
					throw new JepException("the python3 process has ended");
				}
			}
		} catch (IOException e) {
			throw new JepException("the python3 process failed: " + e.getMessage(), e);
		}
	}

	private void writeText(DataOutputStream out, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		out.writeInt(bytes.length);
		out.write(bytes);
	}

	private void writeValue(DataOutputStream out, Object value) throws IOException, JepException {
		if (value == null) {
			out.writeByte('N');
		} else if (value instanceof String || value instanceof Character) {
			out.writeByte('S');
			writeText(out, value.toString());
		} else if (value instanceof Boolean) {
			out.writeByte('B');
			out.writeBoolean((Boolean) value);
		} else if (value instanceof Double || value instanceof Float) {
			out.writeByte('D');
			out.writeDouble(((Number) value).doubleValue());
		} else if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
			out.writeByte('I');
			out.writeLong(((Number) value).longValue());
		} else if (value instanceof PyObject && handles.containsKey(value)) {
			out.writeByte('O');
			out.writeInt(handles.get(value));
		} else if (value instanceof List) {
			out.writeByte('L');
			out.writeInt(((List<?>) value).size());
			for (Object item : (List<?>) value) {
				writeValue(out, item);
			}
		} else if (value instanceof Map) {
			out.writeByte('M');
			out.writeInt(((Map<?, ?>) value).size());
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				writeValue(out, entry.getKey());
				writeValue(out, entry.getValue());
			}
		} else {
			throw new JepException("cannot pass " + value.getClass().getName() + " to this python3 process");
		}
	}

	private byte[] readBytes() throws IOException {
		byte[] bytes = new byte[fromPython.readInt()];
		fromPython.readFully(bytes);
		return bytes;
	}

	private Object readValue() throws IOException {
		int tag = fromPython.readByte();
		switch (tag) {
			case 'N':
				return null;
			case 'S':
				return new String(readBytes(), StandardCharsets.UTF_8);
			case 'B':
				return fromPython.readBoolean();
			case 'I':
				return fromPython.readLong();
			case 'D':
				return fromPython.readDouble();
			case 'L':
			case 'T': {
				int size = fromPython.readInt();
				List<Object> list = new ArrayList<Object>(size);
				for (int i = 0; i < size; i++) {
					list.add(readValue());
				}
				return tag == 'T' ? Collections.unmodifiableList(list) : list;
			}
			case 'M': {
				int size = fromPython.readInt();
				Map<Object, Object> map = new HashMap<Object, Object>();
				for (int i = 0; i < size; i++) {
					map.put(readValue(), readValue());
				}
				return map;
			}
			case 'O': {
				PyObject object = new PyObject();
				handles.put(object, fromPython.readInt());
				return object;
			}
			default:
				throw new IOException("unknown value tag " + tag);
		}
	}
}
