package ISPack.hcp;

/**
 * The user name and password with which requests to HCP are signed.
 */
public class HCPCredentials {

	private final String userName;
	private final String password;

	public HCPCredentials(String userName, String password) {
		this.userName = userName;
		this.password = password;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}
}
