/*
 * Runs HCPClient against an in-process HCPServer: one test stores, lists, reads, retains and
 * deletes objects over HTTP, one checks that a wrong password gives 403, and one checks
 * directory-name rules and how requests are built, without the server. The server is started once
 * for the class on a free port, and each test makes and shuts down its own client.
 */
package ISPack.hcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ISPack.hcp.http.HCPHttpMethodName;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.HCPServer;

public class HCPClientTest {

	static HCPServer server;
	static String endpoint;

	@BeforeClass
	public static void startHCP() throws Exception {
		server = new HCPServer(0, "hcpuser", "secret");
		server.start();
		endpoint = "127.0.0.1:" + server.getPort();
	}

	@AfterClass
	public static void stopHCP() {
		server.stop();
	}

	/**
	 * Gives the status code carried by an HCPException, or 0 when the call succeeds. HCPException
	 * must be unchecked, since Runnable cannot throw checked exceptions; other exceptions still
	 * fail the test.
	 */
	private static int statusOf(Runnable call) {
		try {
			call.run();
		} catch (HCPException e) {
			return e.getStatusCode();
		}
		return 0;
	}

	@Test
	public void putListGetRetainAndDelete() throws Exception {
		HCPClient client = new HCPClient(new HCPCredentials("hcpuser", "secret"), endpoint);
		File file = File.createTempFile("page", ".tif");
		Files.write(file.toPath(), "from a file".getBytes(StandardCharsets.UTF_8));
		client.putObject("images", "page 1.tif", file);
		client.putObject("My_Dir", "page2.tif", "from bytes".getBytes(StandardCharsets.UTF_8));

		assertEquals(Arrays.asList("page 1.tif"), client.listObjects("images"));
		assertEquals(Arrays.asList("page2.tif"), client.listObjects("My_Dir"));
		// The server keeps directories in a TreeMap, so "My_Dir" sorts before "images" because
		// uppercase letters come before lowercase ones.
		assertEquals(Arrays.asList("My_Dir", "images"), client.listDirectories());
		HCPObject object = client.getObject("images", "page 1.tif");
		try (InputStream content = object.getObjectContent()) {
			assertEquals("from a file", new String(content.readAllBytes(), StandardCharsets.UTF_8));
		}
		assertEquals("images", object.getDirectoryName());
		client.setRetention("images", "page 1.tif", "R+10y");
		assertEquals(404, statusOf(() -> client.setRetention("images", "missing.tif", "R+10y")));

		client.deleteObject("My_Dir", "page2.tif");
		// The object is gone, but its directory stays in the server's map, so the listing on the
		// next line is empty rather than a 404.
		assertEquals(404, statusOf(() -> client.getObject("My_Dir", "page2.tif")));
		assertTrue(client.listObjects("My_Dir").isEmpty());
		client.shutdown();
	}

	@Test
	public void aWrongPasswordIsRefused() {
		HCPClient client = new HCPClient(new HCPCredentials("hcpuser", "wrong"), endpoint);
		assertEquals(403, statusOf(() -> client.listDirectories()));
		client.shutdown();
	}

	/**
	 * Gives the refusal message, or null when the name is accepted.
	 */
	private static String refusal(HCPClient client, String directoryName) {
		try {
			client.validateDirectoryName(directoryName);
			return null;
		} catch (IllegalArgumentException e) {
			return e.getMessage();
		}
	}

	@Test
	public void directoryNamesDecideTheRequestStyle() {
		HCPClient client = new HCPClient(new HCPCredentials("u", "p"), "hcp.example:8080");
		// Each name breaks two rules, so the messages show the order of the checks: "A_" hits
		// uppercase before '_', "a_#" hits '_' before illegal characters, "a#" hits illegal
		// characters before length, and "a-" (2 characters) hits length before the ending.
		assertEquals("Directory name should not contain uppercase characters", refusal(client, "A_"));
		assertEquals("Directory name should not contain '_'", refusal(client, "a_#"));
		assertEquals("Directory name contains illegal characters", refusal(client, "a#"));
		assertEquals("Directory name should be between 3 and 63 characters long", refusal(client, "a-"));
		assertEquals("Directory name should not end with '-' or '.'", refusal(client, "abc."));
		assertEquals("Directory name should not contain two adjacent periods", refusal(client, "a..b"));
		assertEquals("Directory name should not contain dashes next to periods", refusal(client, "a.-b"));
		assertEquals(null, refusal(client, "docs.2024"));

		// A name that is not a valid V2 name puts the directory into the resource path under the
		// base endpoint, while a valid one goes into the endpoint. Either way the object name is
		// percent-encoded, with the space becoming %20.
		assertFalse(client.isValidV2DirectoryName("My_Dir"));
		HCPRequest pathStyle = client.createRequest("My_Dir", "a b.pdf", HCPHttpMethodName.GET);
		assertEquals("http://hcp.example:8080/rest", pathStyle.getEndpoint().toString());
		assertEquals("My_Dir/a%20b.pdf", pathStyle.getResourcePath());
		HCPRequest hostStyle = client.createRequest("docs", "a b.pdf", HCPHttpMethodName.GET);
		assertEquals("http://hcp.example:8080/rest/docs", hostStyle.getEndpoint().toString());
		assertEquals("a%20b.pdf", hostStyle.getResourcePath());
		assertEquals("", client.createRequest("docs", null, HCPHttpMethodName.GET).getResourcePath());

		client.setEndpoint("https://hcp.example");
		assertEquals("https://hcp.example/rest", client.endpoint.toString());
		client.shutdown();
	}
}
