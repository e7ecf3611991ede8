package ISPack.hcp;

/**
 * Options of the client connection to HCP.
 */
public class HCPClientConfiguration {

	/** The scheme of an endpoint given without one. */
	private String protocol = "http";

	public HCPClientConfiguration() {
	}

	public String getProtocol() {
		return protocol;
	}
}
