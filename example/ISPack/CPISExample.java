/*
 * Drives one pass through the client against an SMS on two sites, a Transaction Server and an HCP
 * endpoint. It writes a volume block header and a document on site 1, then reads the header back
 * to learn where documents begin. It recovers both sites and the block, replicates the document to
 * the volume's replica sites by file and then by buffer, and recovers the second block. Last it
 * stores, reads, lists and deletes HCP objects. The steps share state through CImageServer
 * statics: JtsIsrvr is set before replication, hSMS is open only around RecoverVolBlock, and
 * VolumeSites must be filled before replicate reads it.
 */
package ISPack;

import ISPack.ISUtil.JPDBRecoverDocData;
import ISPack.ISUtil.JPISBoolean;
import ISPack.ISUtil.JPISDocRepStat;
import ISPack.ISUtil.JPISFileParams;
import ISPack.ISUtil.JPISRecoverDoc;
import ISPack.ISUtil.JPISRecoverVolBlock;
import ISPack.hcp.HCPClient;
import ISPack.hcp.HCPCredentials;

import Jdts.Client.JtsConnection;
import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBISSite;
import Jdts.DataObject.JPDBISVolReplica;
import Jdts.DataObject.JPDBString;

import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Vector;

/**
 * The caller's part, against the stand-ins that the README starts: a document's first copy on
 * site 1, recovery of sites 1 and 2 and of that block, replication of the document to site 2 (by
 * file, then by buffer), recovery of site 2's new block, and the HCP calls.
 *
 * Arguments, all optional: host, Transaction Server port, SMS site 1 port, SMS site 2 port, HCP
 * port, HCP user name, HCP password (defaults: 127.0.0.1 9092 9101 9102 9200 hcpuser hcppass).
 */
class CPISExample {

	static final String CABINET = "CAB1";
	static final String VERSION = "4.0";
	static final String BLOCK_PATH = "SMS:VOL1\\BLOCKS";

	public static void main(String[] args) throws Exception {
		String host = arg(args, 0, "127.0.0.1");
		// Ports are parsed as short, so a port above 32767 makes parseShort throw
		// NumberFormatException; the defaults all fit.
		short jtsPort = Short.parseShort(arg(args, 1, "9092"));
		short sms1Port = Short.parseShort(arg(args, 2, "9101"));
		short sms2Port = Short.parseShort(arg(args, 3, "9102"));
		String hcpPort = arg(args, 4, "9200");
		short volumeId = 1;
		short site1 = 1;
		short site2 = 2;
		int docIndex = 1;
		// In ISO-8859-1 each character is one byte, so this text gives 39 bytes, which become the
		// document size here and in replication.
		byte[] content = "A scanned page of the example document.".getBytes(StandardCharsets.ISO_8859_1);

		// The document's first copy: volume block 1 on site 1, and the document at its start.
		JPISRecoverVolBlock blockInfo = new JPISRecoverVolBlock();
		blockInfo.m_sHomeSite = site1;
		blockInfo.m_strDefVolumePath = BLOCK_PATH;
		blockInfo.m_strVolumeName = "VOL1";
		blockInfo.m_sVolBlockSize = 1024;
		blockInfo.m_cReplicateType = 'R';
		blockInfo.m_strVolBlockPath = BLOCK_PATH;
		// FileParams may be null because the method builds the header from its other arguments;
		// block id 1 and site 1 must match those later passed to blockFileName and
		// ISAddDocFromBuffer1_MT.
		new CPISIOInterface().ISCreateIntermediateVolBlock1_MT(volumeId, site1, blockInfo, null, host, sms1Port, 1, VERSION, false, null);
		// Built from the same BuildImageFileName arguments that writeBlock uses, with BLOCK_PATH
		// equal to blockInfo.m_strVolBlockPath, so this names the file just created.
		String block1 = BLOCK_PATH + "\\" + blockFileName(volumeId, 1, site1);
		JPISFileParams fileParams = new JPISFileParams();
		// Reading the header back is what sets fileParams.m_nDocStart (16 plus the record's
		// length), the offset where the first document is written; the label and path outputs are
		// not kept.
		CPISIOInterface.ISRecoverVolBlock_MT(block1, host, sms1Port, new JPISRecoverVolBlock(), fileParams, new JPDBString(), new JPDBString());
		JPISRecoverDoc docInfo = new JPISRecoverDoc();
		docInfo.m_nDocIndex = docIndex;
		docInfo.m_nDocSize = content.length;
		JPDBRecoverDocData docData = new JPDBRecoverDocData();
		docData.m_strCabinetName = CABINET;
		docData.m_strDocumentName = "page1.tif";
		docData.m_sVolumeId = volumeId;
		// Writing at m_nDocStart places the document record right after the header;
		// docInfo.m_nDocSize equals the bytes written, which readDocString needs to step over the
		// document.
		new CPISIOInterface().ISAddDocFromBuffer1_MT(volumeId, site1, 1, BLOCK_PATH, docInfo, docData, content, fileParams.m_nDocStart, host, sms1Port, VERSION);
		System.out.println("Stored document " + docIndex + " in " + block1 + " at " + fileParams.m_nDocStart);

		// Recovery of both sites and of block 1 into the Transaction Server.
		CImageServer.JtsIsrvr = new JtsImgSrvr(CImageServer.ISEncoding);
		CImageServer.JtsIsrvr.NGOConnectToServer(host, jtsPort, 0);
		JPDBString siteName = new JPDBString();
		CPISRecoveryTxn.RecoverSite(CABINET, site1, host, sms1Port, siteName);
		System.out.println("RecoverSite 1: " + siteName.value.trim());
		CPISRecoveryTxn.RecoverSite_MT(new JtsConnection(host, jtsPort), null, sms2Port, CABINET, site2, host, siteName);
		System.out.println("RecoverSite_MT 2: " + siteName.value.trim());
		// RecoverVolBlock takes no address, and the CPISIOInterface calls without _MT read through
		// CImageServer.hSMS, so a socket to site 1 is opened just for this call and closed after
		// it.
		CImageServer.hSMS = new Socket(host, sms1Port);
		CPISRecoveryTxn.RecoverVolBlock(CABINET, block1);
		CImageServer.hSMS.close();
		System.out.println("RecoverVolBlock: " + block1);

		// The replica sites of the volume, then one worker per site, by file and by buffer.
		JPDBISVolReplica replica = new JPDBISVolReplica();
		replica.m_nVolumeId = volumeId;
		replica.m_nId = site2;
		replica.m_strPath = host;
		replica.m_nPortId = sms2Port;
		replica.m_strDefaultVolPath = BLOCK_PATH;
		Vector<JPDBISVolReplica> replicas = new Vector<JPDBISVolReplica>();
		replicas.add(replica);
		// Groups the replica into CImageServer.VolumeSites under its volume id, which replicate
		// looks up; without this step that lookup finds nothing.
		CPISGeneral.PrepareSitesForVolume(replicas);
		// The file mode needs the content on disk; the temporary file is deleted only after both
		// replications.
		File file = File.createTempFile("page1", ".tif");
		Files.write(file.toPath(), content);
		// With docIndex 1 and volumeId 1 this gives "1#1".
		String userIndex = docIndex + "#" + volumeId;
		// Only one of the file path and the buffer is given, matching the mode constant; the
		// constructed object itself is not kept.
		new CPISReplication(CImageServer.JtsIsrvr, CABINET, volumeId, docIndex, content.length, site1, userIndex, docInfo, docData, file.getPath(), null,
				CPISReplication.REPLICATE_FILE);
		replicate(volumeId, "by file");
		new CPISReplication(CImageServer.JtsIsrvr, CABINET, volumeId, docIndex, content.length, site1, userIndex, docInfo, docData, null, content,
				CPISReplication.REPLICATE_BUFFER);
		replicate(volumeId, "by buffer");
		file.delete();

		// Site 2's new block: the Transaction Server gave it the next block id of the volume, 2.
		String block2 = BLOCK_PATH + "\\" + blockFileName(volumeId, 2, site2);
		CPISRecoveryTxn.RecoverVolBlock_MT(null, host, jtsPort, CABINET, block2, site2);
		System.out.println("RecoverVolBlock_MT: " + block2);
		// Closed once replication and both block recoveries are done; the HCP calls below do not
		// use it.
		CImageServer.JtsIsrvr.NGOCloseConnection();

		// The endpoint is host and port without a scheme; the user name and password are arguments
		// 5 and 6.
		HCPClient hcp = new HCPClient(new HCPCredentials(arg(args, 5, "hcpuser"), arg(args, 6, "hcppass")), host + ":" + hcpPort);
		File upload = File.createTempFile("page1", ".tif");
		Files.write(upload.toPath(), content);
		hcp.putObject("images", "page1.tif", upload);
		hcp.putObject("images", "page1 copy.tif", content);
		upload.delete();
		System.out.println("HCP objects: " + hcp.listObjects("images") + ", directories: " + hcp.listDirectories());
		// The content is decoded with the same ISO-8859-1 used to encode it, so the printed text
		// matches the uploaded page.
		System.out.println("HCP get: " + new String(hcp.getObject("images", "page1.tif").getObjectContent().readAllBytes(), StandardCharsets.ISO_8859_1));
		hcp.setRetention("images", "page1.tif", "R+10y");
		// Only the copy is deleted, so the second listing can be compared with the first.
		hcp.deleteObject("images", "page1 copy.tif");
		System.out.println("HCP objects after delete: " + hcp.listObjects("images"));
		hcp.shutdown();
	}

	static void replicate(short volumeId, String how) throws InterruptedException {
		Vector<CPISReplication> workers = new Vector<CPISReplication>();
		// If PrepareSitesForVolume left no entry for the volume, get returns null and this loop
		// throws NullPointerException.
		for (Object site : (Vector<?>) CImageServer.VolumeSites.get(volumeId)) {
			JPDBISSite isSite = (JPDBISSite) site;
			workers.add(new CPISReplication(CImageServer.JtsIsrvr, isSite.m_nId, isSite.m_strPath, isSite.m_nPortId, new JPISBoolean()));
		}
		// Every worker starts before any is joined, so the sites are served in parallel and
		// statuses are printed only after all workers have ended.
		for (CPISReplication worker : workers) {
			worker.start();
		}
		for (CPISReplication worker : workers) {
			worker.join();
		}
		// docStatus is a static of CPISReplication, read here only after the joins.
		for (Object status : CPISReplication.docStatus) {
			System.out.println("Replicated " + how + " to site " + ((JPISDocRepStat) status).m_sSiteId + ": " + ((JPISDocRepStat) status).m_bDocStatus);
		}
	}

	static String blockFileName(short volumeId, int volBlockId, short siteId) {
		JPDBString name = new JPDBString();
		// Zero for the two trailing arguments and VERSION match what writeBlock passes, so names
		// built here agree with the files written.
		CPISGeneral.BuildImageFileName(volumeId, volBlockId, siteId, (short) 0, (short) 0, VERSION, name);
		return name.value;
	}

	static String arg(String[] args, int index, String fallback) {
		// With two arguments, for example, index 1 gives args[1] and index 2 gives the fallback.
		return (args.length > index) ? args[index] : fallback;
	}
}
