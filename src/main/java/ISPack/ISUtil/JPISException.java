package ISPack.ISUtil;

/**
 * The client's checked exception: an error code and its message.
 */
public class JPISException extends Exception {

	private static final long serialVersionUID = 1L;

	public int m_nError;

	public JPISException(int nError, String strMessage) {
		super(strMessage);
		this.m_nError = nError;
	}
}
