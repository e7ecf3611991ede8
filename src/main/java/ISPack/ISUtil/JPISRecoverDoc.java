package ISPack.ISUtil;

/**
 * Index and size of a document in a volume block.
 */
public class JPISRecoverDoc {
	public int m_nDocIndex;
	public int m_nDocSize;
}
