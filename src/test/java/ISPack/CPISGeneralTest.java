/*
 * Tests CPISGeneral's static helpers: error logging into CImageServer's shared oExcep and oRetVal,
 * the error log file and the replication log; opening and closing the replication log; SMS path
 * splitting; image file names and base 36; record byte layouts; grouping of volume sites; and a
 * byte search. The tests share static state in CImageServer. Error-log checks read only the text
 * appended after a StandIns mark, so earlier runs don't interfere.
 */
package ISPack;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ISPack.ISUtil.JPDBRecoverDocData;
import ISPack.ISUtil.JPISErrorLog;
import ISPack.ISUtil.JPISRecoverDoc;
import ISPack.ISUtil.JPISRecoverSite;
import ISPack.ISUtil.JPISRecoverVolBlock;

import Jdts.DataObject.JPDBISSite;
import Jdts.DataObject.JPDBISVolReplica;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

public class CPISGeneralTest {

	/**
	 * Closing after each test also clears the replication flag, as the replication test shows, so
	 * a flag set by one test doesn't carry into the next.
	 */
	@After
	public void replicationOff() {
		CPISGeneral.CloseReplicationLog();
	}

	/**
	 * Reads the whole replication file through the client site's handle as ISO-8859-1, one char
	 * per byte. It seeks to 0 first because earlier writes leave the pointer elsewhere.
	 */
	private static String replicationLog() throws Exception {
		RandomAccessFile log = CImageServer.oClientSite.getRandomAccessFile();
		byte[] bytes = new byte[(int) log.length()];
		log.seek(0);
		log.readFully(bytes);
		return new String(bytes, StandardCharsets.ISO_8859_1);
	}

	@Test
	public void errorLogSetsTheLastErrorAndCopiesToTheReplicationLog() throws Exception {
		CImageServer.oClientSite.setReplicationFlag(true);
		// The error log's length before the call, so later assertions see only what this test
		// appended.
		long mark = StandIns.errorLogMark();
		// The message is trimmed of its surrounding spaces before it is stored in the shared
		// exception.
		CPISGeneral.ErrorLog(3, -6001, "RecoverSite", "  Invalid SiteId specified. ");
		assertEquals(-6001, CImageServer.oExcep.m_nError);
		assertEquals("Invalid SiteId specified.", CImageServer.oExcep.getMessage());
		assertEquals(3, CImageServer.oRetVal.m_nErrorType);
		assertEquals("RecoverSite", CImageServer.oRetVal.m_strFunctionName);
		// The error log keeps the message's final period, while the replication log line below
		// drops it and ends with CRLF.
		assertTrue(StandIns.errorLogSince(mark).contains("General Error -6001 in RecoverSite\r\nInvalid SiteId specified."));
		assertTrue(replicationLog().endsWith("Error Function: RecoverSite  : Error Message: Invalid SiteId specified\r\n"));

		// Code 80 has its own text, and a type 1 error keeps the shared message but sets -6000.
		CPISGeneral.ErrorLog(1, 80, "Move", "ignored");
		// Type 1 sets the return code to -6000 whatever the code passed, and code 80 replaces the
		// given message with its own text.
		assertEquals(-6000, CImageServer.oRetVal.m_nErrorCode);
		assertTrue(CImageServer.oExcep.getMessage().startsWith("An error occured during moving/copying files."));
	}

	@Test
	public void errorLogMTWritesTheErrorLogAndTheGivenWriterOnly() throws Exception {
		File copy = File.createTempFile("replication", ".log");
		CImageServer.oExcep.m_nError = 0;
		long mark = StandIns.errorLogMark();
		try (RandomAccessFile writer = new RandomAccessFile(copy, "rw")) {
			CPISGeneral.ErrorLog_MT(2, 60040, "AddDocument_MT", "New block.", true, writer);
			CPISGeneral.ErrorLog_MT(1, -1, "ISAddDoc1_MT", "java.io.IOException: null", false, writer, new Exception("cause"));
		}
		String log = StandIns.errorLogSince(mark);
		assertTrue(log.contains("Server Error Internal 60040 in AddDocument_MT\r\nNew block"));
		assertTrue(log.contains("SMS Error -1 in ISAddDoc1_MT\r\nConnection with SMS Server has been lost."));
		assertTrue(log.contains("java.lang.Exception: cause"));
		// Only the first call's line is in the writer's file, because the second call passed
		// false.
		assertEquals("Error Function: AddDocument_MT  : Error Message: New block\r\n", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.ISO_8859_1));
		assertEquals(0, CImageServer.oExcep.m_nError);

		// WriteJava records the code of a type 2 error in the shared exception.
		new JPISErrorLog(false).WriteJava(2, 17, "F", "m");
		assertEquals(17, CImageServer.oExcep.m_nError);
	}

	@Test
	public void replicationLogAppendsUntilClosed() throws Exception {
		CImageServer.oClientSite.setReplicationFlag(true);
		// The length before writing, so only the appended part is compared.
		int before = replicationLog().length();
		CPISGeneral.ReplicationLog("first");
		CPISGeneral.ReplicationLog("second");
		assertEquals("first\r\nsecond\r\n", replicationLog().substring(before));
		CPISGeneral.CloseReplicationLog();
		assertFalse(CImageServer.oClientSite.getReplicationFlag());
		CPISGeneral.ReplicationLog("dropped");
		CImageServer.oClientSite.setReplicationFlag(true);
		assertFalse(replicationLog().contains("dropped"));

		File own = File.createTempFile("replication", ".log");
		RandomAccessFile writer = new RandomAccessFile(own, "rw");
		CPISGeneral.ReplicationLog_MT("mine", writer);
		CPISGeneral.CloseReplicationLog_MT(writer);
		assertEquals("mine\r\n", new String(Files.readAllBytes(own.toPath()), StandardCharsets.ISO_8859_1));
	}

	@Test
	public void processSMSPathSplitsVolumeAndPath() {
		JPDBString volume = new JPDBString();
		JPDBString path = new JPDBString();
		assertEquals(0, CPISGeneral.ProcessSMSPath("SMS:VOL1\\dir\\sub", volume, path));
		assertEquals("VOL1", volume.value);
		assertEquals("dir\\sub\\", path.value);
		assertEquals(0, CPISGeneral.ProcessSMSPath("SMS:VOL1", volume, path));
		assertEquals("VOL1", volume.value);
		assertEquals("", path.value);
		assertEquals(-1, CPISGeneral.ProcessSMSPath("SMS:" + "V".repeat(33) + "\\dir", volume, path));
	}

	@Test
	public void buildImageFileNameByVersion() {
		JPDBString name = new JPDBString();
		assertTrue(CPISGeneral.BuildImageFileName((short) 1, 40, (short) 2, (short) 5, (short) 7, "2.0", name));
		assertEquals("OM005014.007", name.value);
		assertTrue(CPISGeneral.BuildImageFileName((short) 1, 40, (short) 2, (short) 5, (short) 7, "3.5", name));
		assertEquals("PN001014.002", name.value);
		assertTrue(CPISGeneral.BuildImageFileName((short) 1, 32768, (short) 2, (short) 0, (short) 0, "4.0", name));
		assertEquals("PN001000PA8.002", name.value);
		assertFalse(CPISGeneral.BuildImageFileName((short) -1, 1, (short) 2, (short) 0, (short) 0, "4.0", name));
		assertEquals("PN001000PA8.002", name.value);
	}

	@Test
	public void base36BothWays() {
		JPDBString digits = new JPDBString();
		CPISGeneral.ConvertTo36((short) 1000, digits);
		assertEquals("0RS", digits.value);
		JPDBShort small = new JPDBShort();
		CPISGeneral.ConvertTo10("0RS", small);
		assertEquals(1000, small.value);

		CPISGeneral.ConvertTo36(32768, digits, "4.0");
		assertEquals("000PA8", digits.value);
		JPDBInteger large = new JPDBInteger();
		CPISGeneral.ConvertTo10("000PA8", large);
		assertEquals(32768, large.value);
		CPISGeneral.ConvertTo36(32768, digits, "3.5");
		assertEquals("PA8", digits.value);
		CPISGeneral.ConvertTo10("PA8", large);
		assertEquals(32768, large.value);
	}

	@Test
	public void recordsReadBackAsWritten() throws Exception {
		JPISRecoverVolBlock block = new JPISRecoverVolBlock();
		block.m_sHomeSite = 300;
		block.m_strDefVolumePath = "SMS:VOL1\\DEF";
		block.m_strVolumeName = "VOL1";
		block.m_sVolBlockSize = 1024;
		block.m_cReplicateType = 'R';
		block.m_strVolBlockPath = "SMS:VOL1\\BLOCKS";
		byte[] blockBytes = CPISGeneral.ConvertVolBlockInfoToByteArray(block, "4.0");
		assertEquals(433, blockBytes.length);
		JPISRecoverVolBlock blockBack = new JPISRecoverVolBlock();
		CPISGeneral.ConvertByteArrayToVolBlockInfo(blockBytes, blockBack, "4.0");
		assertEquals(300, blockBack.m_sHomeSite);
		assertEquals("VOL1", blockBack.m_strVolumeName.trim());
		assertEquals(1024, blockBack.m_sVolBlockSize);
		assertEquals('R', blockBack.m_cReplicateType);
		assertEquals("SMS:VOL1\\BLOCKS", blockBack.m_strVolBlockPath.trim());
		assertEquals(112, CPISGeneral.ConvertVolBlockInfoToByteArray(block, "3.0").length);

		JPISRecoverDoc doc = new JPISRecoverDoc();
		doc.m_nDocIndex = 0x12345678;
		doc.m_nDocSize = 70000;
		JPDBRecoverDocData data = new JPDBRecoverDocData();
		data.m_strCabinetName = "CAB1";
		data.m_strDocumentName = "page1.tif";
		data.m_sVolumeId = 7;
		byte[] docBytes = CPISGeneral.ConvertRecoveryInfoToByteArray(doc, data);
		assertEquals(965, docBytes.length);
		assertEquals("ISDOC", new String(docBytes, 0, 5, StandardCharsets.ISO_8859_1));
		JPISRecoverDoc docBack = new JPISRecoverDoc();
		JPDBRecoverDocData dataBack = new JPDBRecoverDocData();
		CPISGeneral.ConvertByteArrayToRecoveryInfo(Arrays.copyOfRange(docBytes, 5, docBytes.length), docBack, dataBack);
		assertEquals(0x12345678, docBack.m_nDocIndex);
		assertEquals(70000, docBack.m_nDocSize);
		// The record's document size and index are also filled into the data object on the way
		// back.
		assertEquals(70000, dataBack.m_nDocumentSize);
		assertEquals("page1.tif", dataBack.m_strDocumentName.trim());
		// After conversion the source data's owner name reads as a single space; the check is on
		// data, not dataBack.
		assertEquals(" ", data.m_strOwnerName);
		assertEquals(7, dataBack.m_sVolumeId);
		assertEquals(0x12345678, dataBack.m_nDocIndex);

		JPISRecoverSite site = new JPISRecoverSite();
		site.m_sSiteId = 0x1234;
		site.m_strSiteAddress = "10.0.0.1";
		site.m_sPortId = 9101;
		site.m_strSiteName = "SITE1";
		byte[] siteBytes = CPISGeneral.ConvertSiteInfoToByteArray(site, "4.0");
		assertEquals(194, siteBytes.length);
		// The site id is stored low byte first: 0x1234 becomes 0x34, 0x12.
		assertArrayEquals(new byte[] {0x34, 0x12}, Arrays.copyOfRange(siteBytes, 0, 2));
		// The port field takes the first two bytes of getIntBytes, in whatever byte order that
		// method uses.
		assertArrayEquals(Arrays.copyOf(CPISGeneral.getIntBytes(9101), 2), Arrays.copyOfRange(siteBytes, 52, 54));
		assertEquals("SITE1", new String(siteBytes, 54, 5, StandardCharsets.ISO_8859_1));
		JPISRecoverSite siteBack = new JPISRecoverSite();
		CPISGeneral.ConvertByteArrayToSiteInfo(siteBytes, siteBack);
		assertEquals(0x1234, siteBack.m_sSiteId);
		assertEquals("10.0.0.1", siteBack.m_strSiteAddress.trim());
		assertEquals(9101, siteBack.m_sPortId);
		assertEquals("SITE1", siteBack.m_strSiteName.trim());
		site.m_strSiteName = "SITE3";
		siteBytes = CPISGeneral.ConvertSiteInfoToByteArray(site, "3.0");
		assertEquals(89, siteBytes.length);
		CPISGeneral.ConvertByteArrayToSiteInfo(siteBytes, siteBack);
		assertEquals("SITE3", siteBack.m_strSiteName.trim());
	}

	/**
	 * Each replica gets a path and port derived from its site id, so the rendered list shows which
	 * replica landed where.
	 */
	private static JPDBISVolReplica replica(int volumeId, int siteId) {
		JPDBISVolReplica replica = new JPDBISVolReplica();
		replica.m_nVolumeId = (short) volumeId;
		replica.m_nId = (short) siteId;
		replica.m_strPath = "host" + siteId;
		replica.m_nPortId = (short) (9100 + siteId);
		replica.m_strDefaultVolPath = "SMS:VOL" + volumeId;
		return replica;
	}

	/**
	 * Renders a Vector of JPDBISSite as space-separated "id@path:port" entries.
	 */
	private static String sites(Object list) {
		StringBuilder ids = new StringBuilder();
		for (Object site : (Vector<?>) list) {
			JPDBISSite isSite = (JPDBISSite) site;
			ids.append(isSite.m_nId).append('@').append(isSite.m_strPath).append(':').append(isSite.m_nPortId).append(' ');
		}
		return ids.toString().trim();
	}

	@Test
	public void prepareSitesForVolumeGroupsRunsOfVolumes() throws Exception {
		Vector<JPDBISVolReplica> replicas = new Vector<JPDBISVolReplica>(Arrays.asList(replica(1, 1), replica(1, 2), replica(2, 3)));
		CPISGeneral.PrepareSitesForVolume(replicas);
		assertEquals(2, CImageServer.VolumeSites.size());
		assertEquals("1@host1:9101 2@host2:9102", sites(CImageServer.VolumeSites.get((short) 1)));
		assertEquals("3@host3:9103", sites(CImageServer.VolumeSites.get((short) 2)));

		Hashtable<Object, Object> table = new Hashtable<Object, Object>();
		table.put("old", "entry");
		CPISGeneral.PrepareSitesForVolume(new Vector<JPDBISVolReplica>(Arrays.asList(replica(4, 5))), table);
		assertEquals(1, table.size());
		assertEquals("5@host5:9105", sites(table.get((short) 4)));
	}

	@Test
	public void binaryStartIndexFindsTheFirstWholeMatch() {
		byte[] marker = "ISDOC".getBytes(StandardCharsets.ISO_8859_1);
		assertEquals(3, CPISGeneral.getBinaryStartIndex("abcISDOCxISDOC".getBytes(StandardCharsets.ISO_8859_1), marker, 0));
		assertEquals(9, CPISGeneral.getBinaryStartIndex("abcISDOCxISDOC".getBytes(StandardCharsets.ISO_8859_1), marker, 4));
		assertEquals(1, CPISGeneral.getBinaryStartIndex("IISDOC".getBytes(StandardCharsets.ISO_8859_1), marker, 0));
		assertEquals(-1, CPISGeneral.getBinaryStartIndex("xxISDO".getBytes(StandardCharsets.ISO_8859_1), marker, 0));
	}

	@Test
	public void smallHelpers() throws Exception {
		CImageServer.hSMS = null;
		assertFalse(CPISGeneral.ValidateSMS());
		assertEquals(-6013, CImageServer.oExcep.m_nError);

		File file = File.createTempFile("delete", ".tmp");
		CPISGeneral.deleteFile(file.getPath());
		assertFalse(file.exists());
		File dir = Files.createTempDirectory("keep").toFile();
		CPISGeneral.deleteFile(dir.getPath());
		assertTrue(dir.isDirectory());

		long mark = StandIns.errorLogMark();
		CPISGeneral.SMSTimeLog_MT("read", "block", 1, 2, 3, 4, 5, 6);
		assertTrue(StandIns.errorLogSince(mark).contains("read block 1 2 3 4 5 6 "));
	}
}
