/*
 * Stand-in for the Transaction Server client library (Jdts), which can't be had here: a site
 * that holds a replica of a volume.
 */
package Jdts.DataObject;

public class JPDBISVolReplica {
	public short m_nVolumeId;
	public short m_nId;
	public String m_strPath;
	public short m_nPortId;
	public String m_strDefaultVolPath;
}
