package ISPack;

import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISReturnValue;

import Jdts.Client.JtsImgSrvr;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * The client's shared state. The settings come from ISPack.properties on the class path, or from
 * the file that the system property "ispack.settings" names.
 */
public class CImageServer {

	public static final String SETTINGS_PROPERTY = "ispack.settings";

	public static Logger DebugLog = Logger.getLogger("DebugLog");
	public static Logger JerrLog = Logger.getLogger("JerrLog");

	/** The last error, as ErrorLog and JPISErrorLog.WriteJava leave it. */
	public static JPISException oExcep = new JPISException(0, "");
	public static JPISReturnValue oRetVal = new JPISReturnValue(0, 0, "", "");

	private static final Properties STARTUP_SETTINGS = readSettings();
	public static String ISEncoding = STARTUP_SETTINGS.getProperty("ISEncoding", "ISO-8859-1");
	public static CPISClientSite oClientSite = new CPISClientSite(STARTUP_SETTINGS.getProperty("ReplicationLog", "logs/Replication.log"));

	/** The caller's open connection to an SMS; null until the caller sets it. */
	public static Socket hSMS = null;

	/** The caller's connection to the Transaction Server, and its JNDI settings. */
	public static JtsImgSrvr JtsIsrvr = null;
	public static boolean IsJNDI = false;
	public static String ISProviderURL = null;
	public static String ISJndiContextFactory = null;
	public static String ISLookupBean = null;
	public static String ISUrlPackagePrefix = null;
	public static String ISPartitionName = null;

	/** Replica sites per volume id, as CPISGeneral.PrepareSitesForVolume groups them. */
	public static Hashtable VolumeSites = new Hashtable();

	/**
	 * Reads the value of key for a site of a cabinet ("cabinet.siteId.key" in the settings), or ""
	 * where there is none. The settings are read again at each call.
	 */
	public static String readIniForSMS(String key, short siteId, String cabinetName) {
		return readSettings().getProperty(cabinetName + "." + siteId + "." + key, "").trim();
	}

	private static Properties readSettings() {
		Properties settings = new Properties();
		String path = System.getProperty(SETTINGS_PROPERTY);
		try (InputStream in = (path != null) ? new FileInputStream(path) : CImageServer.class.getResourceAsStream("/ISPack.properties")) {
			if (in != null) {
				settings.load(in);
			}
		} catch (IOException e) {
			JerrLog.error("Unable to read the settings file " + path, e);
		}
		return settings;
	}
}
