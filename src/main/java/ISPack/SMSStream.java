package ISPack;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Reads records and SMS answers from the stream it wraps.
 */
public class SMSStream extends DataInputStream {

	public SMSStream(InputStream in) {
		super(in);
	}
}
