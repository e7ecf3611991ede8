/*
 * Holds one HCP request as HCPClient assembles it: setters and getters for method, endpoint,
 * resource path and content, plus header and parameter maps that keep the order names were added.
 */
package ISPack.hcp;

import ISPack.hcp.http.HCPHttpMethodName;

import java.io.InputStream;
import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The request that HCPClient builds.
 */
public class HCPDefaultRequest implements HCPRequest {

	private HCPHttpMethodName httpMethod;
	private URI endpoint;
	private String resourcePath;
	/**
	 * LinkedHashMap keeps the order of first insertion; adding a name again replaces its value
	 * without moving it.
	 */
	private final Map<String, String> headers = new LinkedHashMap<String, String>();
	private final Map<String, String> parameters = new LinkedHashMap<String, String>();
	private InputStream content;

	public void setHttpMethod(HCPHttpMethodName httpMethod) {
		this.httpMethod = httpMethod;
	}

	public HCPHttpMethodName getHttpMethod() {
		return httpMethod;
	}

	public void setEndpoint(URI endpoint) {
		this.endpoint = endpoint;
	}

	public URI getEndpoint() {
		return endpoint;
	}

	public void setResourcePath(String resourcePath) {
		this.resourcePath = resourcePath;
	}

	public String getResourcePath() {
		return resourcePath;
	}

	public void addHeader(String name, String value) {
		headers.put(name, value);
	}

	/**
	 * Returns the live map, so changes made through it change this request.
	 */
	public Map<String, String> getHeaders() {
		return headers;
	}

	public void addParameter(String name, String value) {
		parameters.put(name, value);
	}

	public Map<String, String> getParameters() {
		return parameters;
	}

	/**
	 * The stream is kept as given and is not read here.
	 */
	public void setContent(InputStream content) {
		this.content = content;
	}

	public InputStream getContent() {
		return content;
	}
}
