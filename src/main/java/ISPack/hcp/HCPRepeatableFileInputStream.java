package ISPack.hcp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * The content of a file to upload.
 */
public class HCPRepeatableFileInputStream extends FileInputStream {

	public HCPRepeatableFileInputStream(File file) throws FileNotFoundException {
		super(file);
	}
}
