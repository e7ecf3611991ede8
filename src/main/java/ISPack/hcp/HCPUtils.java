package ISPack.hcp;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Helpers for HCP requests.
 */
public class HCPUtils {

	/**
	 * Encodes a name for a URL path (a space becomes %20); null gives an empty path.
	 */
	public static String urlEncode(String value) {
		return (value == null) ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
	}
}
