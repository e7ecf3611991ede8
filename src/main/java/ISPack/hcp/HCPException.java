package ISPack.hcp;

/**
 * Unchecked, so callers need not declare it. It carries the HCP error code and HTTP status
 * alongside the message.
 */
public class HCPException extends RuntimeException {

	private static final long serialVersionUID = 7573680383273658477L;
	private String errorCode;
	/**
	 * Stays 0 until setStatusCode is called, so 0 means no status was recorded.
	 */
	private int statusCode;

	public HCPException(String message) {
		super(message);
	}

	public HCPException(String message, Exception cause) {
		super(message, cause);
	}
	
	public HCPException(String message, Throwable t) {
		super(message, t);
	}

	/**
	 * Sets the HCP error code
	 * @param errorCode error code
	 */
	public void setErrorCode(String errorCode){
		this.errorCode = errorCode;
	}
	
	/**
	 * Returns the HCP error code
	 * @return string representing the error code
	 */
	public String getErrorCode(){
		return errorCode;
	}
	
	/**
	 * Sets HTTP response status code 
	 * @param statusCode HTTP response status code
	 */
	public void setStatusCode(int statusCode){
		this.statusCode = statusCode;
	}
	
	/**
	 * Returns HTTP response status code
	 * @return HTTP response status code
	 */
	public int getStatusCode(){
		return statusCode;
	}
	
	@Override
	public String toString(){
		StringBuilder buffer = new StringBuilder();
		buffer.append("Status Code: ");
		buffer.append(getStatusCode());
		buffer.append(", ");
		buffer.append("HCP Error Code: ");
		buffer.append(getErrorCode());
		buffer.append(", ");
		buffer.append("HCP Error Message: ");
		buffer.append(getMessage());
		
		return buffer.toString();
	}
}
