package jep;

/**
 * Stand-in for Jep's JepException (black.ninia:jep): a Python error, or a failure of the python3 process.
 */
public class JepException extends Exception {

	private static final long serialVersionUID = 1L;

	public JepException(String message) {
		super(message);
	}

	public JepException(String message, Throwable cause) {
		super(message, cause);
	}
}
