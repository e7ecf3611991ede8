package ISPack;

import java.io.DataOutputStream;
import java.io.OutputStream;

/**
 * Writes records and SMS requests onto the stream it wraps.
 */
public class ISStream extends DataOutputStream {

	public ISStream(OutputStream out) {
		super(out);
	}

	/**
	 * Gives back the wrapped stream, for example the ByteArrayOutputStream holding a record.
	 */
	public OutputStream getOutputStream() {
		return out;
	}
}
