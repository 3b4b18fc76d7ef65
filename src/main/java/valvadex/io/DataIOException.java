package valvadex.io;

/**
 * Unchecked wrapper for read and write failures of DataInputX and DataOutputX.
 */
public class DataIOException extends RuntimeException {
	public DataIOException(String message) {
		super(message);
	}

	public DataIOException(Throwable cause) {
		super(cause);
	}

	public DataIOException(String message, Throwable cause) {
		super(message, cause);
	}
}
