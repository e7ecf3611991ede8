package ISPack.ISUtil;

/**
 * A site record as an SMS keeps it: id, address, port and name.
 */
public class JPISRecoverSite {
	public short m_sSiteId;
	public String m_strSiteAddress;
	public short m_sPortId;
	public String m_strSiteName;
}
