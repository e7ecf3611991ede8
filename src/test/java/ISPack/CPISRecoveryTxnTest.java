package ISPack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ISPack.ISUtil.JPDBRecoverDocData;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISRecoverDoc;

import Jdts.Client.JtsConnection;
import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBString;

import java.net.Socket;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

public class CPISRecoveryTxnTest {

	static final String CABINET = "RECOVERY";
	static final String BLOCK_PATH = "SMS:VOL9\\BLOCKS";
	static short jtsPort;
	static short smsPort;

	@BeforeClass
	public static void startStandIns() throws Exception {
		jtsPort = StandIns.startTransactionServer();
		smsPort = StandIns.startSMS((short) 1, Files.createTempDirectory("sms1").toFile());
	}

	@Test
	public void recoverSiteMTStoresTheSMSSiteRecord() throws Exception {
		JPDBString siteName = new JPDBString();
		CPISRecoveryTxn.RecoverSite_MT(new JtsConnection(StandIns.HOST, jtsPort), null, smsPort, CABINET, (short) 1, StandIns.HOST, siteName);
		assertEquals("SITE1", siteName.value.trim());
		assertEquals(1, StandIns.count(jtsPort, "SELECT COUNT(*) FROM ISSITE WHERE CABINET = ? AND SITEID = 1 AND ADDRESS = ? AND PORT = ? AND NAME = 'SITE1'",
				CABINET, StandIns.HOST, smsPort));
	}

	@Test
	public void recoverSiteMTErrorsKeepTheirCodes() throws Exception {
		long mark = StandIns.errorLogMark();
		try {
			CPISRecoveryTxn.RecoverSite_MT(new JtsConnection(StandIns.HOST, jtsPort), null, smsPort, CABINET, (short) 0, StandIns.HOST, new JPDBString());
			fail();
		} catch (JPISException e) {
			assertEquals(-6001, e.m_nError);
			assertEquals("RecoverSite_MT : Invalid SiteId : 0 specified.", e.getMessage());
		}
		// The SMS of site 1 refuses to answer for site 2.
		try {
			CPISRecoveryTxn.RecoverSite_MT(new JtsConnection(StandIns.HOST, jtsPort), null, smsPort, CABINET, (short) 2, StandIns.HOST, new JPDBString());
			fail();
		} catch (JPISException e) {
			assertEquals(2, e.m_nError);
		}
		String log = StandIns.errorLogSince(mark);
		assertTrue(log.contains("General Error -6001 in RecoverSite_MT\r\nInvalid SiteId specified"));
		assertTrue(log.contains("SMS Error 2 in ISRecoverSite_MT"));
		assertFalse(log.contains("RecoverSite_MT/Exception"));
		assertEquals(0, StandIns.count(jtsPort, "SELECT COUNT(*) FROM ISSITE WHERE CABINET = ? AND SITEID = 2", CABINET));
	}

	@Test
	public void recoverVolBlockMTStoresTheBlockAndEveryDocument() throws Exception {
		CPISRecoveryTxn.RecoverSite_MT(new JtsConnection(StandIns.HOST, jtsPort), null, smsPort, CABINET, (short) 1, StandIns.HOST, new JPDBString());
		CPISIOInterface io = new CPISIOInterface();
		// Creates block 3 of volume 9 on site 1, with block size 1024.
		io.ISCreateIntermediateVolBlock1_MT((short) 9, (short) 1, StandIns.volBlock("VOL9", BLOCK_PATH, (short) 1024), null, StandIns.HOST, smsPort, 3, "4.0", false, null);
		// Eleven documents with full-length names: a document string of 475 characters, sent as
		// a pair of pieces and one alone.
		int offset = 449;
		for (int i = 1; i <= 11; i++) {
			JPISRecoverDoc doc = new JPISRecoverDoc();
			doc.m_nDocIndex = i;
			doc.m_nDocSize = 10;
			JPDBRecoverDocData data = new JPDBRecoverDocData();
			data.m_strDocumentName = String.format("scanned-page-%02d-of-the-volume.ti", i);
			io.ISAddDocFromBuffer1_MT((short) 9, (short) 1, 3, BLOCK_PATH, doc, data, "0123456789".getBytes(), offset, StandIns.HOST, smsPort, "4.0");
			offset += 965 + 10;
		}

		// The file name is "PN", volume 009, block 003 and site extension 001.
		CPISRecoveryTxn.RecoverVolBlock_MT(null, StandIns.HOST, jtsPort, CABINET, BLOCK_PATH + "\\PN009003.001", (short) 1);
		assertEquals(1, StandIns.count(jtsPort, "SELECT COUNT(*) FROM ISVOLBLOCK WHERE CABINET = ? AND VOLUMEID = 9 AND SITEID = 1 AND VOLBLOCKID = 3"
				+ " AND VOLUMENAME = 'VOL9' AND VOLBLOCKPATH = ? AND VOLBLOCKSIZE = 1024 AND NEXTDOCSTART = ?", CABINET, BLOCK_PATH, offset));
		assertEquals(11, StandIns.count(jtsPort, "SELECT COUNT(*) FROM ISDOC WHERE CABINET = ? AND VOLUMEID = 9 AND SITEID = 1 AND VOLBLOCKID = 3"
				+ " AND DOCSIZE = 10 AND DOCOFFSET = 449 + (DOCINDEX - 1) * 975 AND DOCNAME LIKE 'scanned-page-%' AND DOCFLAG = 'C'", CABINET));

		// The same block through the shared connection and SMS socket, into another cabinet.
		CImageServer.JtsIsrvr = new JtsImgSrvr(CImageServer.ISEncoding);
		CImageServer.JtsIsrvr.NGOConnectToServer(StandIns.HOST, jtsPort, 0);
		try (Socket sms = new Socket(StandIns.HOST, smsPort)) {
			CImageServer.hSMS = sms;
			CPISRecoveryTxn.RecoverVolBlock(CABINET + "2", BLOCK_PATH + "\\PN009003.001");
		}
		assertEquals(11, StandIns.count(jtsPort, "SELECT COUNT(*) FROM ISDOC WHERE CABINET = ? AND VOLBLOCKID = 3 AND DOCFLAG = 'C'", CABINET + "2"));

		try {
			// Site id 0 is refused with -6001 here too.
			CPISRecoveryTxn.RecoverVolBlock_MT(null, StandIns.HOST, jtsPort, CABINET, BLOCK_PATH + "\\PN009003.001", (short) 0);
			fail();
		} catch (JPISException e) {
			assertEquals(-6001, e.m_nError);
		}
	}
}
