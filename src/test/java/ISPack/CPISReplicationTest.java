package ISPack;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ISPack.ISUtil.JPDBRecoverDocData;
import ISPack.ISUtil.JPISBoolean;
import ISPack.ISUtil.JPISDocRepStat;
import ISPack.ISUtil.JPISFileParams;
import ISPack.ISUtil.JPISGetDocString;
import ISPack.ISUtil.JPISRecoverDoc;
import ISPack.ISUtil.JPISRecoverVolBlock;

import Jdts.Client.JtsConnection;
import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class CPISReplicationTest {

	static final String CABINET = "REPLICATION";
	/**
	 * The content lengths drive the document offsets checked in the block files.
	 */
	static final byte[] FIRST = "first document, replicated by file".getBytes(StandardCharsets.ISO_8859_1);
	static final byte[] SECOND = "second one, by buffer".getBytes(StandardCharsets.ISO_8859_1);
	static short jtsPort;
	static short sms1Port;
	static short sms2Port;
	static File sms2Root;
	static JtsImgSrvr jts;

	@BeforeClass
	public static void storeFirstCopiesOnSite1() throws Exception {
		jtsPort = StandIns.startTransactionServer();
		sms1Port = StandIns.startSMS((short) 1, Files.createTempDirectory("sms1").toFile());
		sms2Root = Files.createTempDirectory("sms2").toFile();
		sms2Port = StandIns.startSMS((short) 2, sms2Root);
		// One connection shared by the jobs and workers given a server.
		jts = new JtsImgSrvr(new JtsConnection(StandIns.HOST, jtsPort), CImageServer.ISEncoding);
		CPISRecoveryTxn.RecoverSite_MT(new JtsConnection(StandIns.HOST, jtsPort), null, sms1Port, CABINET, (short) 1, StandIns.HOST, new JPDBString());
		CPISRecoveryTxn.RecoverSite_MT(new JtsConnection(StandIns.HOST, jtsPort), null, sms2Port, CABINET, (short) 2, StandIns.HOST, new JPDBString());
		storeOnSite1((short) 5, FIRST, SECOND);
		storeOnSite1((short) 6, FIRST);
	}

	static String blockPath(short volumeId) {
		return "SMS:VOL" + volumeId + "\\BLOCKS";
	}

	static JPISRecoverDoc doc(int docIndex, byte[] content) {
		JPISRecoverDoc doc = new JPISRecoverDoc();
		doc.m_nDocIndex = docIndex;
		doc.m_nDocSize = content.length;
		return doc;
	}

	static JPDBRecoverDocData data(int docIndex) {
		JPDBRecoverDocData data = new JPDBRecoverDocData();
		data.m_strCabinetName = CABINET;
		data.m_strDocumentName = "page" + docIndex + ".tif";
		return data;
	}

	/**
	 * Writes block 1 of the volume, size 64, on site 1, with documents from offset 449 each taking
	 * 965 + length bytes, then recovers it. The "PN00" prefix yields three volume digits only for
	 * a one-digit volumeId.
	 */
	static void storeOnSite1(short volumeId, byte[]... docs) throws Exception {
		CPISIOInterface io = new CPISIOInterface();
		io.ISCreateIntermediateVolBlock1_MT(volumeId, (short) 1, StandIns.volBlock("VOL" + volumeId, blockPath(volumeId), (short) 64), null, StandIns.HOST, sms1Port, 1, "4.0", false, null);
		int offset = 449;
		for (int i = 0; i < docs.length; i++) {
			io.ISAddDocFromBuffer1_MT(volumeId, (short) 1, 1, blockPath(volumeId), doc(i + 1, docs[i]), data(i + 1), docs[i], offset, StandIns.HOST, sms1Port, "4.0");
			offset += 965 + docs[i].length;
		}
		CPISRecoveryTxn.RecoverVolBlock_MT(null, StandIns.HOST, jtsPort, CABINET, blockPath(volumeId) + "\\PN00" + volumeId + "001.001", (short) 1);
	}

	/** A job for the document, and one worker for site 2 at the given SMS port. */
	static JPISBoolean replicate(short volumeId, int docIndex, byte[] content, int method, JtsImgSrvr server) throws Exception {
		// The content goes both to a temporary file, the source for file replication, and in as a
		// buffer.
		File file = File.createTempFile("doc", ".tif");
		Files.write(file.toPath(), content);
		// With a server the constructors that take JtsImgSrvr are used; with null, the ones
		// without it, which the last test shows failing.
		if (server != null) {
			new CPISReplication(server, CABINET, volumeId, docIndex, content.length, (short) 1, docIndex + "#" + volumeId, doc(docIndex, content), data(docIndex),
					file.getPath(), content, method);
		} else {
			new CPISReplication(CABINET, volumeId, docIndex, content.length, (short) 1, docIndex + "#" + volumeId, doc(docIndex, content), data(docIndex),
					file.getPath(), content, method);
		}
		JPISBoolean error = new JPISBoolean();
		CPISReplication worker = (server != null) ? new CPISReplication(server, (short) 2, StandIns.HOST, sms2Port, error)
				: new CPISReplication((short) 2, StandIns.HOST, sms2Port, error);
		// Joining before the checks makes sure the worker has finished and written its status.
		worker.start();
		worker.join();
		assertEquals(1, CPISReplication.docStatus.size());
		JPISDocRepStat status = (JPISDocRepStat) CPISReplication.docStatus.get(0);
		assertEquals(!error.getValue(), status.m_bDocStatus);
		return error;
	}

	@Test
	public void replicateByFileThroughANewBlockThenByBufferIntoIt() throws Exception {
		// The first document, sent by file, makes a new block on site 2; the second, sent by
		// buffer, goes into that same block.
		assertFalse(replicate((short) 5, 1, FIRST, CPISReplication.REPLICATE_FILE, jts).getValue());
		assertFalse(replicate((short) 5, 2, SECOND, CPISReplication.REPLICATE_BUFFER, jts).getValue());
		assertTrue(((JPISDocRepStat) CPISReplication.docStatus.get(0)).m_bDocStatus);

		// The block that the 60040 round made on site 2 holds both documents, and reads back.
		byte[] block = Files.readAllBytes(new File(sms2Root, "VOL5/BLOCKS/PN005002.002").toPath());
		// The first content starts after the 449-byte start and its 965-byte record, at 1414.
		assertArrayEquals(FIRST, Arrays.copyOfRange(block, 449 + 965, 449 + 965 + FIRST.length));
		JPISFileParams params = new JPISFileParams();
		JPDBString label = new JPDBString();
		JPDBString path = new JPDBString();
		// Reading the block back through site 2's SMS confirms it belongs to site 2 as block 2.
		// The document string lists each document as "index;offset;size;name,".
		CPISIOInterface.ISRecoverVolBlock_MT(blockPath((short) 5) + "\\PN005002.002", StandIns.HOST, sms2Port, new JPISRecoverVolBlock(), params, label, path);
		assertEquals(2, params.m_sSiteId);
		assertEquals(2, params.m_sVolBlockId);
		JPISGetDocString docString = new JPISGetDocString();
		JPDBShort count = new JPDBShort();
		CPISIOInterface.ISGetDocString_MT(StandIns.HOST, sms2Port, label.value, path.value, params.m_nDocStart, params.m_nFileSize, docString, count);
		assertEquals(2, count.value);
		// 449 + 965 + 34 = 1448, so the second content runs from 2413 to the end of the block.
		int second = 449 + 965 + FIRST.length;
		assertEquals("1;449;" + FIRST.length + ";page1.tif,2;" + second + ";" + SECOND.length + ";page2.tif,", docString.m_strDocString);
		assertArrayEquals(SECOND, Arrays.copyOfRange(block, second + 965, block.length));
		assertEquals(2, StandIns.count(jtsPort, "SELECT COUNT(*) FROM ISDOC WHERE CABINET = ? AND VOLUMEID = 5 AND SITEID = 2 AND VOLBLOCKID = 2 AND DOCFLAG = 'C'",
				CABINET));
	}

	@Test
	public void fileReplicationWritesToTheSMSOfTheSettings() throws Exception {
		File otherRoot = Files.createTempDirectory("sms2b").toFile();
		short otherPort = StandIns.startSMS((short) 2, otherRoot);
		File settings = File.createTempFile("ISPack", ".properties");
		Files.write(settings.toPath(), (CABINET + ".2.SMSIp=" + StandIns.HOST + "\n" + CABINET + ".2.SMSPort=" + otherPort + "\n").getBytes(StandardCharsets.ISO_8859_1));
		System.setProperty(CImageServer.SETTINGS_PROPERTY, settings.getPath());
		try {
			assertFalse(replicate((short) 6, 1, FIRST, CPISReplication.REPLICATE_FILE, jts).getValue());
		} finally {
			System.clearProperty(CImageServer.SETTINGS_PROPERTY);
		}
		byte[] block = Files.readAllBytes(new File(otherRoot, "VOL6/BLOCKS/PN006002.002").toPath());
		assertArrayEquals(FIRST, Arrays.copyOfRange(block, 449 + 965, block.length));
		assertFalse(new File(sms2Root, "VOL6").exists());
	}

	@Test
	public void replicationWithoutATransactionServerRecordsAFailure() throws Exception {
		long mark = StandIns.errorLogMark();
		assertTrue(replicate((short) 5, 1, FIRST, CPISReplication.REPLICATE_BUFFER, null).getValue());
		assertTrue(StandIns.errorLogSince(mark).contains("General Error -6001 in ReplicateBuffer\r\nThis call is no longer Supported. Replication failed for Site :2"));
	}
}
