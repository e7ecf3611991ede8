/*
 * Reads, uploads, deletes and lists objects stored under directories on a REST endpoint, and sets
 * their retention, through an HCPHttpClient built from the client configuration. Each public
 * operation follows the same path: it checks its arguments, builds an HCPRequest with
 * createRequest, and passes it with the stored credentials to client.execute. The flag passed to
 * execute is true for getObject and the two listings and false for uploads, deletes and
 * setRetention. The endpoint is fixed by setEndpoint, which adds a protocol when none is given and
 * always appends "/rest". createRequest decides whether a directory is appended to that endpoint
 * or placed in the resource path.
 */
package ISPack.hcp;

import ISPack.CImageServer;
import ISPack.hcp.http.HCPHttpClient;
import ISPack.hcp.http.HCPHttpMethodName;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

public class HCPClient {

	/** The hcp endpoint in use by this client */
	protected URI endpoint;

	/** Client configuration options */
	protected final HCPClientConfiguration clientConfiguration;

	/** HTTP client for making requests */
	protected final HCPHttpClient client;

	/** Hcp Credentials */
	private HCPCredentials hcpCredentials = null;

	/**
	 * Uses a default HCPClientConfiguration, whose protocol setEndpoint applies when endPoint has
	 * no "://".
	 */
	public HCPClient(HCPCredentials hcpCredentials, String endPoint)
	{
		this(hcpCredentials, new HCPClientConfiguration(), endPoint);
	}

	/**
	 * Create new client with specified credentials & configuration
	 *
	 * @param hcpCredentials
	 *            The user's HCP credentials
	 * @param clientConfiguration
	 *            Controls the client connection to HCP
	 * @param endPoint
	 *            The HCP endpoint to contact
	 */
	public HCPClient(HCPCredentials hcpCredentials, HCPClientConfiguration clientConfiguration, String endPoint) {

		// The configuration must be assigned before setEndpoint runs, because setEndpoint reads
		// its protocol. A null endPoint makes setEndpoint throw NullPointerException from
		// contains.
		this.clientConfiguration = clientConfiguration;
		this.client = new HCPHttpClient(clientConfiguration);
		this.hcpCredentials = hcpCredentials;
		setEndpoint(endPoint);
	}

	/**
	 * Fetches one object and stamps it with the directory and object names it was requested under.
	 * A 412 or 304 status from the server yields null instead of an exception, and any other
	 * HCPException is rethrown to the caller.
	 */
	public HCPObject getObject(String directoryName, String objectName) throws HCPException {

		if(CImageServer.DebugLog.isDebugEnabled()) {
			CImageServer.DebugLog.debug("HCPClient/getObject : directoryName = "+ directoryName+
					" : objectName: "+objectName);
		}
		assertParameterNotNull(directoryName,
				"The directory name parameter must be specified when requesting an object");
		assertParameterNotNull(objectName,
				"The objectName parameter must be specified when requesting an object");

		HCPRequest request = createRequest(directoryName, objectName, HCPHttpMethodName.GET);

		try {
			if(CImageServer.DebugLog.isDebugEnabled()) {
				CImageServer.DebugLog.debug("HCPClient/getObject : directoryName = "+ directoryName+
						" : objectName: "+objectName+" :  before executing HCPHttpClient ");
			}
			HCPResponseHandler responseHandler = client.execute(request, hcpCredentials, true);
			if(CImageServer.DebugLog.isDebugEnabled()) {
				CImageServer.DebugLog.debug("HCPClient/getObject : directoryName = "+ directoryName+
						" : objectName: "+objectName+" :  after executing HCPHttpClient ");
			}
			HCPObject hcpObject = responseHandler.getHCPObject();
			hcpObject.setDirectoryName(directoryName);
			hcpObject.setObject(objectName);
			return hcpObject;
		} 
		catch (HCPException e) {
			if(CImageServer.DebugLog.isDebugEnabled()) {
				CImageServer.DebugLog.debug("HCPClient/getObject : directoryName = "+ directoryName+
						" : objectName: "+objectName+" :  received HCP Exception ", e);
			}
			// 412 (Precondition Failed) and 304 (Not Modified) are the HTTP answers to conditional
			// requests, so they are treated as "no object to return" rather than as failures.
			if ( e.getStatusCode() == 412 || e.getStatusCode() == 304){
				if(CImageServer.DebugLog.isDebugEnabled()) {
					CImageServer.DebugLog.debug("HCPClient/getObject : directoryName = "+ directoryName+
							" : objectName: "+objectName+" :  returning null ");
				}
				return null;
			} else 
				throw e;
		}
	}

	/**
	 * Uploads a file as the body of a PUT, with Content-Length taken from File.length() and a
	 * fixed retention parameter. A missing file is reported as HCPException, with the
	 * FileNotFoundException kept as its cause.
	 */
	public void putObject(String directoryName, String objectName, File file) throws HCPException {
		if(CImageServer.DebugLog.isDebugEnabled()) {
			CImageServer.DebugLog.debug("HCPClient/putObject : directoryName = "+ directoryName+
					" : objectName: "+objectName);
		}

		InputStream input = null;
		assertParameterNotNull(directoryName,
				"The directry name parameter must be specified when uploading an object");
		assertParameterNotNull(objectName,
				"The object name must be specified when uploading an object");

		if(CImageServer.DebugLog.isDebugEnabled()) {
			CImageServer.DebugLog.debug("HCPClient/putObject : directoryName = "+ directoryName+
					" : objectName: "+objectName+" : Creating file input stream");
		}
		try {
			input = new HCPRepeatableFileInputStream(file);
		} catch (FileNotFoundException fnfe) {
			throw new HCPException("Unable to find file to upload", fnfe);
		}

		HCPRequest request = createRequest(directoryName, objectName, HCPHttpMethodName.PUT);
		// The header is the file's length in bytes at request-building time, so a 2048-byte file
		// sends "2048".
		request.addHeader("Content-Length", String.valueOf(file.length()));
		// Every upload carries the same retention value; setRetention is the only method here that
		// sends a different one.
		request.addParameter("retention", "R+100y");
		request.setContent(input);

		if(CImageServer.DebugLog.isDebugEnabled()) {
			CImageServer.DebugLog.debug("HCPClient/putObject : directoryName = "+ directoryName+
					" : objectName: "+objectName+" :  before executing HCPHttpClient ");
		}

		try {
			client.execute(request, hcpCredentials, false);
			if(CImageServer.DebugLog.isDebugEnabled()) {
				CImageServer.DebugLog.debug("HCPClient/putObject : directoryName = "+ directoryName+
						" : objectName: "+objectName+" :  after executing HCPHttpClient ");
			}
		} finally {
			// The stream is closed whether execute succeeds or throws. A failure while closing is
			// only logged, so it never hides the result or exception of execute.
			try {
				input.close();
			} catch (Exception e) {
				if(CImageServer.DebugLog.isDebugEnabled()) {
					CImageServer.DebugLog.debug("HCPClient/putObject : directoryName = "+ directoryName+
							" : objectName: "+objectName+" :  Unable to cleanly close input stream: "+e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * Same flow as the file upload, but the body is the byte array and Content-Length is its
	 * length, e.g. 10 bytes sends "10". A null array makes the ByteArrayInputStream constructor
	 * throw NullPointerException, which is rethrown as HCPException before any request is built.
	 */
	public void putObject(String directoryName, String objectName, byte[] streamBytes) throws HCPException 
	{
		if(CImageServer.DebugLog.isDebugEnabled()) {
			CImageServer.DebugLog.debug("HCPClient/putObject : directoryName = "+ directoryName+
					" : objectName: "+objectName);
		}

		InputStream input = null;
		assertParameterNotNull(directoryName,
				"The directry name parameter must be specified when uploading an object");
		assertParameterNotNull(objectName,
				"The object name must be specified when uploading an object");

		if(CImageServer.DebugLog.isDebugEnabled()) {
			CImageServer.DebugLog.debug("HCPClient/putObject : directoryName = "+ directoryName+
					" : objectName: "+objectName+" : Creating file input stream");
		}
		try {
			input = new ByteArrayInputStream(streamBytes);
		} catch (Exception fnfe) {
			throw new HCPException("Unable to covert into InputStream : ", fnfe);
		}

		HCPRequest request = createRequest(directoryName, objectName, HCPHttpMethodName.PUT);
		request.addHeader("Content-Length", String.valueOf(streamBytes.length));
		request.addParameter("retention", "R+100y");
		request.setContent(input);

		if(CImageServer.DebugLog.isDebugEnabled()) {
			CImageServer.DebugLog.debug("HCPClient/putObject : directoryName = "+ directoryName+
					" : objectName: "+objectName+" :  before executing HCPHttpClient ");
		}

		try {
			client.execute(request, hcpCredentials, false);
			if(CImageServer.DebugLog.isDebugEnabled()) {
				CImageServer.DebugLog.debug("HCPClient/putObject : directoryName = "+ directoryName+
						" : objectName: "+objectName+" :  after executing HCPHttpClient ");
			}
		} finally {
			try {
				input.close();
			} catch (Exception e) {
				if(CImageServer.DebugLog.isDebugEnabled()) {
					CImageServer.DebugLog.debug("HCPClient/putObject : directoryName = "+ directoryName+
							" : objectName: "+objectName+" :  Unable to cleanly close input stream: "+e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * Sends a DELETE for one object after null checks. Nothing catches exceptions here, so any
	 * failure from execute reaches the caller.
	 */
	public void deleteObject(String directoryName, String objectName) throws HCPException 
	{
		if(CImageServer.DebugLog.isDebugEnabled()) {
			CImageServer.DebugLog.debug("HCPClient/deleteObject : directoryName = "+ directoryName+
					" : objectName: "+objectName);
		}
		assertParameterNotNull(directoryName,
				"The directory name must be specified when deleting an object");
		assertParameterNotNull(objectName,
				"The objectName must be specified when deleting an object");

		HCPRequest request = createRequest(directoryName, objectName, HCPHttpMethodName.DELETE);

		if(CImageServer.DebugLog.isDebugEnabled()) {
			CImageServer.DebugLog.debug("HCPClient/deleteObject : directoryName = "+ directoryName+
					" : objectName: "+objectName+" :  before executing HCPHttpClient ");
		}
		client.execute(request, hcpCredentials, false);
		if(CImageServer.DebugLog.isDebugEnabled()) {
			CImageServer.DebugLog.debug("HCPClient/deleteObject : directoryName = "+ directoryName+
					" : objectName: "+objectName+" :  after executing HCPHttpClient ");
		}
	}

	/**
	 * Lists a directory by building a GET with a null object name. The response content is closed
	 * in finally after getObjects has built the list, including when execute or parsing throws; if
	 * execute throws, the handler is still null and nothing is closed.
	 */
	public List<String> listObjects(String directoryName) throws HCPException 
	{
		HCPResponseHandler responseHandler = null;
		try {
			if(CImageServer.DebugLog.isDebugEnabled()) {
				CImageServer.DebugLog.debug("HCPClient/listObjects : directoryName = "+ directoryName);
			}
			assertParameterNotNull(directoryName,
					"The directory name parameter must be specified when listing objects in a directory");

			HCPRequest request = createRequest(directoryName, null, HCPHttpMethodName.GET);
			if(CImageServer.DebugLog.isDebugEnabled()) {
				CImageServer.DebugLog.debug("HCPClient/listObjects : directoryName = "+ directoryName+
						" :  before executing HCPHttpClient ");
			}
			responseHandler = client.execute(request, hcpCredentials, true);
			if(CImageServer.DebugLog.isDebugEnabled()) {
				CImageServer.DebugLog.debug("HCPClient/listObjects : directoryName = "+ directoryName+
						" :  after executing HCPHttpClient ");
			}

			return responseHandler.getObjects();
		} finally {
			if (responseHandler != null) {
				responseHandler.closeResponseContent();
			}
		}
	}

	/**
	 * Passing null for both names makes createRequest take the path-style branch and leave the
	 * resource path unset, so the GET targets the bare "/rest" endpoint. The response is closed
	 * the same way as in listObjects.
	 */
	public List<String> listDirectories() throws HCPException 
	{
		HCPResponseHandler responseHandler = null;
		try {
			if(CImageServer.DebugLog.isDebugEnabled()) {
				CImageServer.DebugLog.debug("HCPClient/listDirectories : ");
			}
			HCPRequest  request = createRequest(null, null, HCPHttpMethodName.GET);
			if(CImageServer.DebugLog.isDebugEnabled()) {
				CImageServer.DebugLog.debug("HCPClient/listDirectories : "+" :  before executing HCPHttpClient ");
			}
			responseHandler = client.execute(request, hcpCredentials, true);
			if(CImageServer.DebugLog.isDebugEnabled()) {
				CImageServer.DebugLog.debug("HCPClient/listDirectories : "+" :  after executing HCPHttpClient ");
			}
			return responseHandler.getDirectories();
		} finally {
			if (responseHandler != null) {
				responseHandler.closeResponseContent();
			}
		}
	}

	/**
	 * Sends a POST whose retention parameter is the caller's string. Arguments are passed straight
	 * to createRequest, so a null directoryName sends the POST to the bare endpoint. HCPException
	 * is unchecked, since convertToVirtualHostEndpoint throws it without a throws clause, so
	 * failures from execute still propagate here.
	 */
	public void setRetention(String directoryName, String objectName, String retention) 
	{
		if(CImageServer.DebugLog.isDebugEnabled()) {
			CImageServer.DebugLog.debug("HCPClient/listDirectories : directoryName = "+ directoryName+
					" : objectName = "+objectName+" : retention = "+retention);
		}
		HCPRequest request = createRequest(directoryName, objectName, HCPHttpMethodName.POST);
		request.addParameter("retention", retention);
		if(CImageServer.DebugLog.isDebugEnabled()) {
			CImageServer.DebugLog.debug("HCPClient/listDirectories : directoryName = "+ directoryName+
					" : objectName = "+objectName+" : retention = "+retention+" :  before executing HCPHttpClient ");
		}
		client.execute(request, hcpCredentials, false);
		if(CImageServer.DebugLog.isDebugEnabled()) {
			CImageServer.DebugLog.debug("HCPClient/listDirectories : directoryName = "+ directoryName+
					" : objectName = "+objectName+" : retention = "+retention+" :  after executing HCPHttpClient ");
		}
	}

	/**
	 * Checks if the required parameter has been specified, and throws an
	 * IllegalArgumentException with the specified message if it hasn't.
	 *
	 * @param parameterValue
	 *            The parameter value being checked.
	 * @param errorMessage
	 *            The error message to include in the IllegalArgumentException
	 *            that will be thrown if the parameter isn't valid.
	 */
	private void assertParameterNotNull(Object parameterValue, String errorMessage) {
		if (parameterValue == null) throw new IllegalArgumentException(errorMessage);
	}

	private URI convertToVirtualHostEndpoint(String directoryName) {
		try {
			return new URI(endpoint.getScheme() + "://" + endpoint.getAuthority() + endpoint.getPath() + "/" + directoryName);
		} catch (URISyntaxException e) {
			throw new HCPException("Can't turn directory name into a URI: " + e.getMessage(), e);
		}
	}

	/**
	 * Chooses between two URL layouts based on whether the directory name passes
	 * validateDirectoryName.
	 */
	protected HCPRequest createRequest(String directoryName, String objectName, HCPHttpMethodName httpMethod) {
		HCPRequest request = new HCPDefaultRequest();
		request.setHttpMethod(httpMethod);
		// A valid name such as "docs" goes onto the endpoint, and only the URL-encoded object name
		// becomes the resource path.
		if (isValidV2DirectoryName(directoryName)) {
			// directory name appended to the endpoint
			request.setEndpoint(convertToVirtualHostEndpoint(directoryName));
			request.setResourcePath(HCPUtils.urlEncode(objectName));
		} else {
			// path style
			request.setEndpoint(endpoint);
			// A name that fails validation, such as "My_Dir" with object "a b", becomes the
			// resource path "My_Dir/" followed by urlEncode("a b") on the plain endpoint. A null
			// object gives "My_Dir/", and a null directory leaves no resource path at all.
			if (directoryName != null) {
				request.setResourcePath(
						directoryName + "/" + ((objectName != null)? HCPUtils.urlEncode(objectName): ""));
			}
		}
		return request;
	}

	/**
	 * Turns validateDirectoryName's exceptions into a boolean: null, or any name it rejects, gives
	 * false.
	 */
	public boolean isValidV2DirectoryName(String directoryName) {
		if (directoryName == null) {
			return false;
		} else {
			try {
				validateDirectoryName(directoryName);
				return true;
			} catch (IllegalArgumentException e) {
				return false;
			}
		}
	}

	/**
	 * Checks run in a fixed order and the first failing rule decides the message. For example "Ab"
	 * is reported for uppercase before its length is checked.
	 */
	public void validateDirectoryName(String directoryName) throws IllegalArgumentException {
		if (directoryName == null) {
			throw new IllegalArgumentException("Directory name cannot be null");
		} else {
			if (!directoryName.toLowerCase().equals(directoryName)) {
				throw new IllegalArgumentException("Directory name should not contain uppercase characters");
			}
			if (directoryName.contains("_")) {
				throw new IllegalArgumentException("Directory name should not contain '_'");
			}
			if (directoryName.contains("!") || directoryName.contains("@") || directoryName.contains("#")) {
				throw new IllegalArgumentException("Directory name contains illegal characters");
			}
			// Lengths 3 through 63 inclusive pass, so "abc" is long enough but "ab" is not.
			if (directoryName.length() < 3 || directoryName.length() > 63) {
				throw new IllegalArgumentException("Directory name should be between 3 and 63 characters long");
			}
			// The next three checks together forbid a '-' or '.' at the end, any ".." run, and any
			// dash touching a period. For example "a.b-c" passes, while "a-.bc" fails.
			if (directoryName.endsWith("-") || directoryName.endsWith(".")) {
				throw new IllegalArgumentException("Directory name should not end with '-' or '.'");
			}
			if (directoryName.contains("..")) {
				throw new IllegalArgumentException("Directory name should not contain two adjacent periods");
			}
			if (directoryName.contains("-.") || directoryName.contains(".-")) {
				throw new IllegalArgumentException("Directory name should not contain dashes next to periods");
			}
		}
	}

	/**
	 * Sets the hcp server endpoint this client contacts. If no protocol is
	 * given, the protocol of the client configuration is used. "/rest" is
	 * appended to the endpoint.
	 */
	public void setEndpoint(String endpoint) throws IllegalArgumentException {
		if (!endpoint.contains("://")) {
			endpoint = clientConfiguration.getProtocol() + "://" + endpoint;
		}
		try {
			this.endpoint = new URI(endpoint + "/rest");
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Shuts down the client by shutting down its HTTP client.
	 */
	public void shutdown() {
		// Shuts down the underlying HCPHttpClient; every operation on this client uses that same
		// instance.
		client.shutdown();
	}
}
