package ISPack.ISUtil;

/**
 * The documents found in a volume block, one entry each, and where the next document goes.
 */
public class JPISGetDocString {
	public String m_strDocString;
	public int m_nNextDocStart;
}
