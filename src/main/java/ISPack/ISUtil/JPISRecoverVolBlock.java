package ISPack.ISUtil;

/**
 * The volume block record kept in the header of a volume block file.
 */
public class JPISRecoverVolBlock {
	public short m_sHomeSite;
	public String m_strDefVolumePath;
	public String m_strVolumeName;
	public short m_sVolBlockSize;
	public char m_cReplicateType;
	public String m_strVolBlockPath;
}
