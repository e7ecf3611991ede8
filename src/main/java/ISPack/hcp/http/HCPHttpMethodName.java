package ISPack.hcp.http;

/**
 * The HTTP methods that HCP requests use.
 */
public enum HCPHttpMethodName {
	GET, PUT, DELETE, POST
}
