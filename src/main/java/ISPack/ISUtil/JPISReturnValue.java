package ISPack.ISUtil;

/**
 * The last error of a call: its type, code, function and message.
 */
public class JPISReturnValue {

	public JPISReturnValue(int nErrorType, int nErrorCode, String strFunctionName, String strErrorMessage) {
		this.m_nErrorType = nErrorType;
		this.m_nErrorCode = nErrorCode;
		this.m_strFunctionName = strFunctionName;
		this.m_strErrorMessage = strErrorMessage;
	}
	public int m_nErrorType;
	public int m_nErrorCode;
	public String m_strFunctionName;
	public String m_strErrorMessage;
}
