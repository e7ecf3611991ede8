package ISPack.ISUtil;

/**
 * The database fields of a document that its record in a volume block carries.
 */
public class JPDBRecoverDocData {
	public String m_strCabinetName;
	public char m_cCabinetType;
	public String m_strDocumentName;
	public char m_cDocumentType;
	public int m_nDocumentSize;
	public String m_strKeywordList;
	public String m_strPysicalLocation;
	public String m_strGlobalIndexes;
	public String m_strCrtBy_AppName;
	public String m_strFolderName;
	public String m_strOwnerName;
	public String m_strDataDefName;
	public String m_strDDI_Data;
	public short m_sVolumeId;
	public int m_nDocIndex;
}
