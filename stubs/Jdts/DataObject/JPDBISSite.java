/*
 * Stand-in for the Transaction Server client library (Jdts), which can't be had here: a site of
 * a cabinet (its id, address, port and default volume path).
 */
package Jdts.DataObject;

public class JPDBISSite {
	public short m_nId;
	public String m_strPath;
	public short m_nPortId;
	public String m_strDefaultVolPath;
}
