package jep;

import java.io.OutputStream;

/**
 * Stand-in for Jep's JepConfig (black.ninia:jep): where the output of the Python side goes.
 * Only the members that 002_core calls.
 */
public class JepConfig {

	OutputStream stdout;
	OutputStream stderr;

	public JepConfig redirectStdout(OutputStream stream) {
		this.stdout = stream;
		return this;
	}

	public JepConfig redirectStdErr(OutputStream stream) {
		this.stderr = stream;
		return this;
	}
}
