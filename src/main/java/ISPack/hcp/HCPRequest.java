package ISPack.hcp;

import ISPack.hcp.http.HCPHttpMethodName;

import java.io.InputStream;
import java.net.URI;
import java.util.Map;

/**
 * A request to HCP: method, endpoint, resource path below it, headers, parameters and content.
 */
public interface HCPRequest {

	void setHttpMethod(HCPHttpMethodName httpMethod);

	HCPHttpMethodName getHttpMethod();

	void setEndpoint(URI endpoint);

	URI getEndpoint();

	void setResourcePath(String resourcePath);

	String getResourcePath();

	void addHeader(String name, String value);

	Map<String, String> getHeaders();

	void addParameter(String name, String value);

	Map<String, String> getParameters();

	void setContent(InputStream content);

	InputStream getContent();
}
