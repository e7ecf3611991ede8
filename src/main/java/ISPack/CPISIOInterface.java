/*
 * Carries the client side of volume block I/O with an SMS. ISRecoverVolBlock and ISGetDocString go
 * through CImageServer.hSMS, and every other public call opens a socket per call, then hands it to
 * private helpers. Each request is built whole in a ByteArrayOutputStream through ISStream and
 * sent in one write by send, which reads the status and turns a non-zero one into SMSException.
 * Writing a block takes two steps in order: ISCreateIntermediateVolBlock1_MT writes the header at
 * offset 0, then ISAddDoc1_MT or ISAddDocFromBuffer1_MT writes each document at a caller-supplied
 * offset. Failures reach callers as JPISException: the shared CImageServer.oExcep without _MT, a
 * new one with it.
 */
package ISPack;

import ISPack.ISUtil.JPDBRecoverDocData;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISFileParams;
import ISPack.ISUtil.JPISGetDocString;
import ISPack.ISUtil.JPISRecoverDoc;
import ISPack.ISUtil.JPISRecoverSite;
import ISPack.ISUtil.JPISRecoverVolBlock;

import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * Reads and writes volume block files on an SMS. A volume block file starts with the file
 * parameters (version in 4 bytes, volume id, site id, block id, where the documents start; numbers
 * low byte first), then the volume block record; each document follows as its record, starting with
 * "ISDOC", and its bytes.
 *
 * On the wire a request is a command byte and its arguments; the SMS answers a status (0, or an
 * error code and its text) and the result.
 */
public class CPISIOInterface implements JPISConstants, JPISErrors {

	/**
	 * First byte of each request, telling the SMS which command follows: site record, file size,
	 * read or write.
	 */
	static final int SITE_RECORD = 'S';
	static final int FILE_SIZE = 'Z';
	static final int READ = 'R';
	static final int WRITE = 'W';
	/**
	 * Version 4 bytes, volume id 2, site id 2, block id 4, document start 4: 4 + 2 + 2 + 4 + 4 =
	 * 16.
	 */
	static final int FILE_PARAMS_SIZE = 16;
	/** "ISDOC" and the fields of ConvertRecoveryInfoToByteArray. */
	static final int DOC_RECORD_SIZE = 965;
	/**
	 * The marker readDocString searches for; DOC_RECORD_SIZE counts its 5 bytes, so the 960 bytes
	 * after it are what ConvertByteArrayToRecoveryInfo decodes.
	 */
	private static final byte[] DOC_MARKER = {'I', 'S', 'D', 'O', 'C'};

	/** An error that the SMS answered, or a path that can't be one. */
	private static class SMSException extends IOException {
		private static final long serialVersionUID = 1L;
		/**
		 * The status the SMS answered, or -6001 for a path or block name rejected before any
		 * request; code() maps every other IOException to -1.
		 */
		final int code;

		SMSException(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	/** Asks the SMS at SiteAddress and PortId for its site record. */
	public static void ISRecoverSite(short SiteId, String SiteAddress, short PortId, JPISRecoverSite SiteInfo) throws JPISException {
		// Even without _MT this call opens and closes its own socket; it differs from
		// ISRecoverSite_MT only in how a failure is reported.
		try (Socket sms = new Socket(SiteAddress, PortId)) {
			CPISGeneral.ConvertByteArrayToSiteInfo(siteRecord(sms, SiteId), SiteInfo);
		} catch (IOException e) {
			// failed logs the error and hands back CImageServer.oExcep, so the exception thrown is
			// the shared object ErrorLog left, not a new one.
			throw failed("ISRecoverSite", e);
		}
	}

	public static void ISRecoverSite_MT(short SiteId, String SiteAddress, short PortId, JPISRecoverSite SiteInfo) throws JPISException {
		try (Socket sms = new Socket(SiteAddress, PortId)) {
			CPISGeneral.ConvertByteArrayToSiteInfo(siteRecord(sms, SiteId), SiteInfo);
		} catch (IOException e) {
			throw failed_MT("ISRecoverSite_MT", e, false, null);
		}
	}

	/** Reads the header of a volume block file through CImageServer.hSMS. */
	public static void ISRecoverVolBlock(String VolBlkFile, JPISRecoverVolBlock VolBlockInfo, JPISFileParams FileParams, JPDBString Label, JPDBString Path) throws JPISException {
		try {
			// split fills the caller's Label and Path, so they hold the parts of VolBlkFile even
			// when the read then fails.
			split(VolBlkFile, Label, Path);
			// CImageServer.hSMS must already be open; it is used as is and left open for the
			// caller to close.
			readVolBlock(CImageServer.hSMS, Label.value, Path.value, VolBlockInfo, FileParams);
		} catch (IOException e) {
			throw failed("ISRecoverVolBlock", e);
		}
	}

	public static void ISRecoverVolBlock_MT(String VolBlkFile, String SiteAddress, short PortId, JPISRecoverVolBlock VolBlockInfo, JPISFileParams FileParams,
			JPDBString Label, JPDBString Path) throws JPISException {
		try {
			// The path is split before connecting, so a bad path fails with -6001 without opening
			// a socket.
			split(VolBlkFile, Label, Path);
			try (Socket sms = new Socket(SiteAddress, PortId)) {
				readVolBlock(sms, Label.value, Path.value, VolBlockInfo, FileParams);
			}
		} catch (IOException e) {
			throw failed_MT("ISRecoverVolBlock_MT", e, false, null);
		}
	}

	/** Lists the documents of a volume block file from DocStart through CImageServer.hSMS. */
	public static void ISGetDocString(String Label, String Path, int DocStart, int FileSize, JPISGetDocString DocString, JPDBShort NoOfDocs) throws JPISException {
		try {
			// Reads FileSize - DocStart bytes from DocStart; both values are what
			// ISRecoverVolBlock puts in JPISFileParams.
			readDocString(CImageServer.hSMS, Label, Path, DocStart, FileSize, DocString, NoOfDocs);
		} catch (IOException e) {
			throw failed("ISGetDocString", e);
		}
	}

	public static void ISGetDocString_MT(String SiteAddress, short PortId, String Label, String Path, int DocStart, int FileSize, JPISGetDocString DocString,
			JPDBShort NoOfDocs) throws JPISException {
		try (Socket sms = new Socket(SiteAddress, PortId)) {
			readDocString(sms, Label, Path, DocStart, FileSize, DocString, NoOfDocs);
		} catch (IOException e) {
			throw failed_MT("ISGetDocString_MT", e, false, null);
		}
	}

	/**
	 * Creates volume block VolBlockId of the volume on the site, under the block path of
	 * VolBlockInfo. The file parameters of its header come from the other arguments, so FileParams
	 * is not read.
	 */
	public void ISCreateIntermediateVolBlock1_MT(short VolumeId, short SiteId, JPISRecoverVolBlock VolBlockInfo, JPISFileParams FileParams, String SiteAddress,
			short PortId, int VolBlockId, String Version, boolean RepFlag, RandomAccessFile pWriter) throws JPISException {
		try {
			byte[] record = CPISGeneral.ConvertVolBlockInfoToByteArray(VolBlockInfo, Version);
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			ISStream header = new ISStream(buffer);
			// The version is trimmed, encoded and cut or padded with zero bytes to 4: "4.0"
			// becomes its 3 bytes and a zero, which String.trim drops again when readVolBlock
			// decodes it.
			header.write(Arrays.copyOf(Version.trim().getBytes(CImageServer.ISEncoding), 4), 0, 4);
			// Only the first 2 bytes that getIntBytes gives are written for each id, and 4 for
			// block id and document start; readVolBlock reads them back low byte first.
			header.write(CPISGeneral.getIntBytes(VolumeId), 0, 2);
			header.write(CPISGeneral.getIntBytes(SiteId), 0, 2);
			header.write(CPISGeneral.getIntBytes(VolBlockId), 0, 4);
			// Documents start right after the 16 parameter bytes and the record, so a 100-byte
			// record puts the first document at 116; readVolBlock takes this value minus 16 as the
			// record's length.
			header.write(CPISGeneral.getIntBytes(FILE_PARAMS_SIZE + record.length), 0, 4);
			header.write(record, 0, record.length);
			// Offset 0 makes this the file's start; the file name comes from the ids and Version,
			// not from FileParams.
			writeBlock(VolBlockInfo.m_strVolBlockPath, VolumeId, VolBlockId, SiteId, Version, 0, buffer.toByteArray(), SiteAddress, PortId);
		} catch (IOException e) {
			// Only this call passes RepFlag and the writer on to ErrorLog_MT.
			throw failed_MT("ISCreateIntermediateVolBlock1_MT", e, RepFlag, pWriter);
		}
	}

	/** Writes the document's record and the bytes of FileName at DocOffset of the volume block. */
	public void ISAddDoc1_MT(short VolumeId, short SiteId, int VolBlockId, String VolBlockPath, JPISRecoverDoc DocInfo, JPDBRecoverDocData DocDBInfo,
			String FileName, int DocOffset, String SiteAddress, short PortId, String Version) throws JPISException {
		try {
			// The whole file is read into memory first; a missing file fails here as an
			// IOException and is reported with code -1.
			addDoc(VolumeId, SiteId, VolBlockId, VolBlockPath, DocInfo, DocDBInfo, Files.readAllBytes(Paths.get(FileName)), DocOffset, SiteAddress, PortId, Version);
		} catch (IOException e) {
			throw failed_MT("ISAddDoc1_MT", e, false, null);
		}
	}

	/** Writes the document's record and Buffer at DocOffset of the volume block. */
	public void ISAddDocFromBuffer1_MT(short VolumeId, short SiteId, int VolBlockId, String VolBlockPath, JPISRecoverDoc DocInfo, JPDBRecoverDocData DocDBInfo,
			byte[] Buffer, int DocOffset, String SiteAddress, short PortId, String Version) throws JPISException {
		try {
			addDoc(VolumeId, SiteId, VolBlockId, VolBlockPath, DocInfo, DocDBInfo, Buffer, DocOffset, SiteAddress, PortId, Version);
		} catch (IOException e) {
			throw failed_MT("ISAddDocFromBuffer1_MT", e, false, null);
		}
	}

	private static void addDoc(short VolumeId, short SiteId, int VolBlockId, String VolBlockPath, JPISRecoverDoc DocInfo, JPDBRecoverDocData DocDBInfo,
			byte[] content, int DocOffset, String SiteAddress, short PortId, String Version) throws IOException {
		ByteArrayOutputStream doc = new ByteArrayOutputStream();
		// Record and content go in one buffer and one write, so the next document belongs at
		// DocOffset plus both lengths; readDocString steps by DOC_RECORD_SIZE plus
		// DocInfo.m_nDocSize, so it finds the next document only where the record is that long and
		// m_nDocSize is the content length.
		doc.write(CPISGeneral.ConvertRecoveryInfoToByteArray(DocInfo, DocDBInfo));
		doc.write(content);
		writeBlock(VolBlockPath, VolumeId, VolBlockId, SiteId, Version, DocOffset, doc.toByteArray(), SiteAddress, PortId);
	}

	private static void writeBlock(String VolBlockPath, short VolumeId, int VolBlockId, short SiteId, String Version, int offset, byte[] data, String SiteAddress,
			short PortId) throws IOException {
		JPDBString fileName = new JPDBString();
		// A false result stops the write with -6001 before any connection is made.
		if (!CPISGeneral.BuildImageFileName(VolumeId, VolBlockId, SiteId, (short) 0, (short) 0, Version, fileName)) {
			throw new SMSException(-6001, "Invalid volume block " + VolBlockId + " of volume " + VolumeId + " on site " + SiteId);
		}
		JPDBString label = new JPDBString();
		JPDBString path = new JPDBString();
		// The same VolBlockPath + "\\" + name form that callers build to read the block back.
		split(VolBlockPath + "\\" + fileName.value, label, path);
		try (Socket sms = new Socket(SiteAddress, PortId)) {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			ISStream request = fileRequest(buffer, WRITE, label.value, path.value);
			// Offset, length, then the data; send waits for the status, and any result after it is
			// not read.
			request.writeInt(offset);
			request.writeInt(data.length);
			request.write(data, 0, data.length);
			send(sms, buffer);
		}
	}

	private static void readVolBlock(Socket sms, String label, String path, JPISRecoverVolBlock VolBlockInfo, JPISFileParams FileParams) throws IOException {
		// Three requests run in order on the one socket: the 16-byte header, the file size, then
		// the record between byte 16 and the document start.
		byte[] header = read(sms, label, path, 0, FILE_PARAMS_SIZE);
		// The SMS may answer fewer bytes than asked, as for a file shorter than its header, which
		// is reported as -6001.
		if (header.length < FILE_PARAMS_SIZE) {
			throw new SMSException(-6001, "No volume block header in " + label + "\\" + path);
		}
		String version = new String(header, 0, 4, CImageServer.ISEncoding).trim();
		FileParams.m_sVolumeId = (short) lowFirst(header, 4, 2);
		FileParams.m_sSiteId = (short) lowFirst(header, 6, 2);
		FileParams.m_sVolBlockId = (short) lowFirst(header, 8, 4);
		FileParams.m_nDocStart = lowFirst(header, 12, 4);
		FileParams.m_nFileSize = fileSize(sms, label, path);
		// The record's length is m_nDocStart - 16, as ISCreateIntermediateVolBlock1_MT wrote it.
		CPISGeneral.ConvertByteArrayToVolBlockInfo(read(sms, label, path, FILE_PARAMS_SIZE, FileParams.m_nDocStart - FILE_PARAMS_SIZE), VolBlockInfo, version);
	}

	/** One entry per document, "docIndex;offset;size;name,"; the documents are stepped over by their size. */
	private static void readDocString(Socket sms, String label, String path, int DocStart, int FileSize, JPISGetDocString DocString, JPDBShort NoOfDocs)
			throws IOException {
		byte[] docs = read(sms, label, path, DocStart, FileSize - DocStart);
		StringBuilder entries = new StringBuilder();
		JPISRecoverDoc doc = new JPISRecoverDoc();
		JPDBRecoverDocData docData = new JPDBRecoverDocData();
		short count = 0;
		int pos = 0;
		int at;
		// Stops where no marker follows pos or a marker lies too close to the end for a whole
		// record; bytes before a marker are skipped.
		while ((at = CPISGeneral.getBinaryStartIndex(docs, DOC_MARKER, pos)) != -1 && at + DOC_RECORD_SIZE <= docs.length) {
			CPISGeneral.ConvertByteArrayToRecoveryInfo(Arrays.copyOfRange(docs, at + DOC_MARKER.length, at + DOC_RECORD_SIZE), doc, docData);
			// DocStart is added to make the offset absolute in the file: with DocStart 116, a
			// marker at 0 and a 39-byte document "page1.tif" of index 1, the entry is
			// "1;116;39;page1.tif," and pos becomes 0 + 965 + 39 = 1004.
			entries.append(doc.m_nDocIndex).append(';').append(DocStart + at).append(';').append(doc.m_nDocSize).append(';')
					.append(docData.m_strDocumentName.trim()).append(',');
			count++;
			pos = at + DOC_RECORD_SIZE + doc.m_nDocSize;
		}
		DocString.m_strDocString = entries.toString();
		// With the example above the next document goes at 116 + 1004 = 1120; where no document is
		// found, pos stays 0 and the next start is DocStart itself.
		DocString.m_nNextDocStart = DocStart + pos;
		NoOfDocs.value = count;
	}

	private static void split(String smsFile, JPDBString Label, JPDBString Path) throws SMSException {
		// Any non-zero result of ProcessSMSPath is reported as -6001.
		if (CPISGeneral.ProcessSMSPath(smsFile, Label, Path) != 0) {
			throw new SMSException(-6001, "Volume name over 32 characters in " + smsFile);
		}
	}

	/**
	 * Builds the value from the last byte back to the first, so bytes {0x74, 0, 0, 0} give 116;
	 * the mask keeps a byte above 0x7F from carrying its sign into the value.
	 */
	private static int lowFirst(byte[] bytes, int at, int count) {
		int value = 0;
		for (int i = count - 1; i >= 0; i--) {
			value = (value << 8) | (bytes[at + i] & 0xFF);
		}
		return value;
	}

	private static byte[] siteRecord(Socket sms, short SiteId) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		ISStream request = new ISStream(buffer);
		request.write(SITE_RECORD);
		// Arguments on the wire use DataOutputStream's order, high byte first, unlike the
		// low-byte-first numbers inside the block file.
		request.writeShort(SiteId);
		// The result after the status is a length and that many bytes.
		return bytes(send(sms, buffer));
	}

	private static int fileSize(Socket sms, String label, String path) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		fileRequest(buffer, FILE_SIZE, label, path);
		// The size follows the status as one int.
		return send(sms, buffer).readInt();
	}

	/** Up to length bytes from offset; fewer where the file ends. */
	private static byte[] read(Socket sms, String label, String path, int offset, int length) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		ISStream request = fileRequest(buffer, READ, label, path);
		request.writeInt(offset);
		request.writeInt(length);
		return bytes(send(sms, buffer));
	}

	/**
	 * writeUTF writes a 2-byte length and modified UTF-8, so a label or path over 65535 encoded
	 * bytes throws UTFDataFormatException.
	 */
	private static ISStream fileRequest(ByteArrayOutputStream buffer, int command, String label, String path) throws IOException {
		ISStream request = new ISStream(buffer);
		request.write(command);
		request.writeUTF(label);
		request.writeUTF(path);
		return request;
	}

	private static SMSStream send(Socket sms, ByteArrayOutputStream request) throws IOException {
		// The request goes out in one write and is flushed before the answer is read.
		request.writeTo(sms.getOutputStream());
		sms.getOutputStream().flush();
		// DataInputStream adds no buffer, so wrapping the socket's input anew for each request
		// leaves no bytes of one answer behind for the next.
		SMSStream answer = new SMSStream(sms.getInputStream());
		int status = answer.readInt();
		if (status != 0) {
			// On an error the status is followed by its text, and no result is read.
			throw new SMSException(status, answer.readUTF());
		}
		return answer;
	}

	private static byte[] bytes(SMSStream answer) throws IOException {
		byte[] bytes = new byte[answer.readInt()];
		// readFully waits for every byte and throws EOFException if the SMS closes the connection
		// first.
		answer.readFully(bytes);
		return bytes;
	}

	private static int code(IOException e) {
		return (e instanceof SMSException) ? ((SMSException) e).code : -1;
	}

	private static JPISException failed(String function, IOException e) {
		CPISGeneral.ErrorLog(1, code(e), function, e.toString());
		return CImageServer.oExcep;
	}

	private static JPISException failed_MT(String function, IOException e, boolean RepFlag, RandomAccessFile pWriter) throws JPISException {
		CPISGeneral.ErrorLog_MT(1, code(e), function, e.toString(), RepFlag, pWriter, e);
		// Unlike failed, this builds a new exception carrying the code, with the function's name
		// before the message.
		return new JPISException(code(e), function + " : " + e.getMessage());
	}
}
