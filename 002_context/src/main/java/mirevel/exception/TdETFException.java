package mirevel.exception;

/**
 * Thrown when a text can't be parsed into a message tree; the message carries the text.
 */
public class TdETFException extends RuntimeException {

	public TdETFException(String text, Throwable cause) {
		// The whole text goes into the message.
		super("报文解析失败:" + text, cause);
	}
}
