package ISPack.hcp;

import java.io.InputStream;

/**
 * Represents an HCP object: its name, directory and content
 *
 */
public class HCPObject{
	private static final long serialVersionUID = -2883501141593631181L;
	private String object = null;
	private String directoryName = null;
	/**
	 * Only the stream reference is held. This class never reads or closes it, so whoever consumes
	 * the content must close it.
	 */
	private InputStream objectContent;
	
	public HCPObject() {}
	
	/**
	 * Returns the object's content.
	 * @return object content
	 */
	public InputStream getObjectContent() {
		return objectContent;
	}
	
	/**
	 * Sets object's content.
	 * @param objectContent content of an object
	 */
	public void setObjectContent(InputStream objectContent) {
		this.objectContent = objectContent;
	}
	
	/**
	 * @return directory name 
	 */
	public String getDirectoryName() {
		return directoryName;
	}

	/**
	 * Set the directory's name
	 * @param directoryName directory's name
	 */
	public void setDirectoryName(String directoryName) {
		this.directoryName = directoryName;
	}

	/**
	 * @return name of the object
	 */
	public String getObject() {
		return object;
	}

	/**
	 * Sets object's name
	 * @param object object's name
	 */
	public void setObject(String object) {
		this.object = object;
	}

	@Override
	public String toString() {
		return new StringBuilder("HCPObject [object=").append(getObject()).append(",directory=")
				.append(directoryName == null ? "<Unknown>" : directoryName).append("]").toString();
	}
}
