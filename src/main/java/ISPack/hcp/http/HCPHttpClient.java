/*
 * Turns an HCPRequest into an Apache HttpClient request, signs it, sends it, and returns an
 * HCPResponseHandler or throws HCPException. createHttpRequest builds the URI from the endpoint,
 * the optional resource path and the query parameters, picks the method, copies the headers and
 * attaches content to a PUT. execute then adds the Authorization header, runs the request and
 * checks the status. One CloseableHttpClient serves every call until shutdown closes it.
 */
package ISPack.hcp.http;

import ISPack.hcp.HCPClientConfiguration;
import ISPack.hcp.HCPCredentials;
import ISPack.hcp.HCPException;
import ISPack.hcp.HCPRequest;
import ISPack.hcp.HCPResponseHandler;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Sends HCP requests with Apache HttpClient, signed with the HCP Authorization header.
 */
public class HCPHttpClient {

	/**
	 * Made once per instance and used by every execute call; shutdown closes it.
	 */
	private final CloseableHttpClient httpClient;

	public HCPHttpClient(HCPClientConfiguration clientConfiguration) {
		this.httpClient = HttpClients.createDefault();
	}

	/**
	 * A status outside 2xx throws HCPException with the status and HCP's error text. Unless
	 * readResponse, the response is released at once and the handler holds no content.
	 */
	public HCPResponseHandler execute(HCPRequest request, HCPCredentials credentials, boolean readResponse) throws HCPException {
		HttpRequestBase httpRequest = createHttpRequest(request);
		// The value is "HCP ", the Base64 of the UTF-8 user name, a colon, then the 32 lowercase
		// hex digits of the password's MD5; user "a" gives "HCP YQ==:" followed by those digits.
		httpRequest.setHeader("Authorization", "HCP " + Base64.getEncoder().encodeToString(credentials.getUserName().getBytes(StandardCharsets.UTF_8))
				+ ":" + md5Hex(credentials.getPassword()));
		CloseableHttpResponse response;
		try {
			response = httpClient.execute(httpRequest);
		} catch (IOException e) {
			// HCPException is thrown from createHttpRequest without a throws clause, so it is
			// unchecked; here it wraps the I/O failure and keeps it as the cause.
			throw new HCPException("Unable to execute HTTP request: " + e.getMessage(), e);
		}
		int status = response.getStatusLine().getStatusCode();
		// Draining and closing lets the connection go back to the pool. Only a 2xx response that
		// the caller wants to read stays open, and it is passed to the handler.
		if (status < 200 || status >= 300 || !readResponse) {
			try {
				EntityUtils.consume(response.getEntity());
				response.close();
			} catch (IOException e) {
				// the connection is released either way
			}
		}
		if (status < 200 || status >= 300) {
			// Headers stay readable after the close above. The message is HCP's X-HCP-ErrorMessage
			// when present, otherwise the status line, such as "HTTP/1.1 404 Not Found".
			Header message = response.getFirstHeader("X-HCP-ErrorMessage");
			HCPException e = new HCPException((message != null) ? message.getValue() : response.getStatusLine().toString());
			e.setStatusCode(status);
			throw e;
		}
		return new HCPResponseHandler(readResponse ? response : null);
	}

	/**
	 * Closes the shared client; an IOException on close is ignored.
	 */
	public void shutdown() {
		try {
			httpClient.close();
		} catch (IOException e) {
			// nothing left to release
		}
	}

	private static HttpRequestBase createHttpRequest(HCPRequest request) {
		HttpRequestBase httpRequest;
		try {
			String uri = request.getEndpoint().toString();
			// The resource path is parsed as part of a URI string, so it must already be
			// percent-encoded. A raw space raises URISyntaxException, which is reported as
			// HCPException.
			URIBuilder builder = new URIBuilder((request.getResourcePath() != null) ? uri + "/" + request.getResourcePath() : uri);
			for (Map.Entry<String, String> parameter : request.getParameters().entrySet()) {
				builder.addParameter(parameter.getKey(), parameter.getValue());
			}
			switch (request.getHttpMethod()) {
			case PUT:
				httpRequest = new HttpPut(builder.build());
				break;
			case POST:
				httpRequest = new HttpPost(builder.build());
				break;
			case DELETE:
				httpRequest = new HttpDelete(builder.build());
				break;
			// Any method other than PUT, POST or DELETE falls through to GET.
			default:
				httpRequest = new HttpGet(builder.build());
			}
		} catch (URISyntaxException e) {
			throw new HCPException("Invalid request URI: " + e.getMessage(), e);
		}
		// -1 tells InputStreamEntity that the length is unknown. Content-Length is kept out of the
		// copied headers because HttpClient sets it from the entity. A non-numeric value throws
		// NumberFormatException.
		long length = -1;
		for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
			if (header.getKey().equalsIgnoreCase("Content-Length")) {
				length = Long.parseLong(header.getValue());
			} else {
				httpRequest.setHeader(header.getKey(), header.getValue());
			}
		}
		// Only a PUT carries the content stream; on other methods the content is not attached.
		if (request.getContent() != null && httpRequest instanceof HttpPut) {
			((HttpPut) httpRequest).setEntity(new InputStreamEntity(request.getContent(), length));
		}
		return httpRequest;
	}

	/**
	 * Each digest byte becomes two lowercase hex digits; a byte of -1 formats as "ff", so the 16
	 * bytes give 32 characters.
	 */
	private static String md5Hex(String password) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new HCPException("MD5 is not available", e);
		}
	}
}
