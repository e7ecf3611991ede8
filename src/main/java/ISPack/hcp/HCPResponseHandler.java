package ISPack.hcp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The answer of HCP to a request whose response is read: an object's content, or a directory
 * listing (<directory ...><entry urlName="..." type="object|directory" .../>...</directory>).
 */
public class HCPResponseHandler {

	private final CloseableHttpResponse response;

	public HCPResponseHandler(CloseableHttpResponse response) {
		this.response = response;
	}

	/** The object's content stream, which the caller closes. */
	public HCPObject getHCPObject() {
		HCPObject hcpObject = new HCPObject();
		try {
			hcpObject.setObjectContent(response.getEntity().getContent());
		} catch (IOException e) {
			throw new HCPException("Unable to read the object: " + e.getMessage(), e);
		}
		return hcpObject;
	}

	public List<String> getObjects() {
		return entries("object");
	}

	public List<String> getDirectories() {
		return entries("directory");
	}

	public void closeResponseContent() {
		try {
			EntityUtils.consume(response.getEntity());
			response.close();
		} catch (IOException e) {
			// the connection is released either way
		}
	}

	private List<String> entries(String type) {
		List<String> names = new ArrayList<String>();
		try {
			NodeList entries = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(response.getEntity().getContent()).getElementsByTagName("entry");
			for (int i = 0; i < entries.getLength(); i++) {
				Element entry = (Element) entries.item(i);
				if (type.equals(entry.getAttribute("type"))) {
					names.add(entry.getAttribute("urlName"));
				}
			}
		} catch (Exception e) {
			throw new HCPException("Unable to read the directory listing: " + e.getMessage(), e);
		}
		return names;
	}
}
