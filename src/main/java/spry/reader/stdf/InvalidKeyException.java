package spry.reader.stdf;

/**
 * Thrown when a file does not start with the record that identifies its format.
 */
public class InvalidKeyException extends Exception {
	private static final long serialVersionUID = 1L;

	public InvalidKeyException(String message) {
		super(message);
	}
}
