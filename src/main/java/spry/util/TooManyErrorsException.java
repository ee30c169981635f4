package spry.util;

/**
 * Thrown when a reader has met more bad input than it is willing to skip.
 */
public class TooManyErrorsException extends Exception {
	private static final long serialVersionUID = 1L;

	public TooManyErrorsException(String message) {
		super(message);
	}
}
