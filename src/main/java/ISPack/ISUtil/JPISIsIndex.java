/*
 * Holds a document's volume id, index, size and file name, defaulting to -1 and a failure text.
 */
package ISPack.ISUtil;

public class JPISIsIndex {

	public JPISIsIndex (){
		this.m_sVolumeId = -1;
		this.m_nDocIndex = -1;
		this.m_nFileNAme = "Fail To Upload Document";
		this.m_nDocSize = -1;
	}
	public short m_sVolumeId;
	public int m_nDocIndex;
	public int m_nDocSize;
	public String m_nFileNAme;
}
