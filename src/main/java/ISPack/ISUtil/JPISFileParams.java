package ISPack.ISUtil;

/**
 * The file parameters in the header of a volume block file, and the file's size.
 */
public class JPISFileParams {
	public short m_sVolumeId;
	public short m_sSiteId;
	public short m_sVolBlockId;
	public int m_nDocStart;
	public int m_nFileSize;
}
