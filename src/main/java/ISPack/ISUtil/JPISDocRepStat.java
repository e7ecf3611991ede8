package ISPack.ISUtil;

/**
 * Outcome of replicating a document to one site.
 */
public class JPISDocRepStat {
	public short m_sSiteId;
	public boolean m_bDocStatus;
}
