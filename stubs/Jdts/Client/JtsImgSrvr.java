/*
 * Stand-in for the Transaction Server client library (Jdts), which can't be had here: the
 * ImageServer procedures of the Transaction Server, done over JDBC on the cabinet database in H2's
 * TCP server (see JtsConnection). A procedure answers its status in oSQLStat; a database error
 * becomes a JtsException with the database's code and message.
 */
package Jdts.Client;

import Jdts.DataObject.JPDBChar;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import Jdts.excp.JtsException;

import java.net.URI;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class JtsImgSrvr {

	/** Where CPISIOInterface writes in a 4.0 volume block file: its header, then per document a record before the bytes. */
	static final int BLOCK_HEADER_SIZE = 449;
	static final int DOC_RECORD_SIZE = 965;
	/** A volume block size counts kilobytes. */
	static final int BLOCK_SIZE_UNIT = 1024;
	/** The status that asks the caller to create a new volume block first. */
	static final int NEW_BLOCK_NEEDED = 60040;
	static final int SITE_NOT_FOUND = 60011;
	static final int DOC_NOT_FOUND = 60012;
	static final int VOLUME_NOT_FOUND = 60013;
	static final int NOT_RESERVED = 60014;
	/** The flag of a reserved copy, which NGOISFinaliseDoc takes back, and of a complete one. */
	static final char RESERVED = 'R';
	static final char COMPLETE = 'C';

	private JtsConnection con;

	/** The encoding is not needed here: JDBC carries the strings as they are. */
	public JtsImgSrvr(String encoding) {
	}

	public JtsImgSrvr(JtsConnection con, String encoding) {
		this.con = con;
	}

	/** The last argument is not used by this stand-in. */
	public void NGOConnectToServer(String address, int port, int option) throws JtsException {
		con = new JtsConnection(address, port);
	}

	/** With no JNDI provider here, the host and port of the provider URL are connected to directly. */
	public void NGOConnectToServer(String providerURL, String contextFactory, String lookupBean, String urlPackagePrefix, String partition) throws JtsException {
		URI uri = URI.create(providerURL.contains("://") ? providerURL : "jndi://" + providerURL);
		NGOConnectToServer(uri.getHost(), uri.getPort(), 0);
	}

	public void NGOCloseConnection() {
		try {
			if (con != null) {
				con.connection.close();
			}
		} catch (SQLException e) {
			// the connection is gone either way
		}
	}

	public boolean getConnectionStatus() {
		try {
			return con != null && !con.connection.isClosed();
		} catch (SQLException e) {
			return false;
		}
	}

	/** Stores or replaces a site of the cabinet. */
	public void NGOISRecoverSite(String cabinetName, short siteId, String address, short port, String siteName, JPDBInteger oSQLStat) throws JtsException {
		update("MERGE INTO ISSITE KEY (CABINET, SITEID) VALUES (?, ?, ?, ?, ?)", cabinetName, siteId, address, port, siteName);
		status(oSQLStat, 0, null);
	}

	/** Gives a stored site's address and port. */
	public void NGOISCheckSite(String cabinetName, short siteId, JPDBString oAddress, JPDBShort oPortId, JPDBInteger oSQLStat) throws JtsException {
		Object[] site = row("SELECT ADDRESS, PORT FROM ISSITE WHERE CABINET = ? AND SITEID = ?", cabinetName, siteId);
		if (site == null) {
			status(oSQLStat, SITE_NOT_FOUND, "Site " + siteId + " is not a site of cabinet " + cabinetName);
			return;
		}
		oAddress.value = (String) site[0];
		oPortId.value = ((Number) site[1]).shortValue();
		status(oSQLStat, 0, null);
	}

	/** Stores or replaces a volume block of a site. */
	public void NGOISRecoverVolBlock(String cabinetName, short volumeId, String volumeName, short homeSite, String defVolumePath, char replicateType,
			short siteId, short volBlockSize, String volBlockPath, int volBlockId, int nextDocStart, JPDBInteger oSQLStat) throws JtsException {
		update("MERGE INTO ISVOLBLOCK (CABINET, VOLUMEID, SITEID, VOLBLOCKID, VOLUMENAME, HOMESITE, DEFVOLPATH, REPLICATETYPE, VOLBLOCKSIZE, VOLBLOCKPATH, NEXTDOCSTART)"
				+ " KEY (CABINET, VOLUMEID, SITEID, VOLBLOCKID) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
				cabinetName, volumeId, siteId, volBlockId, volumeName, homeSite, defVolumePath, String.valueOf(replicateType), volBlockSize, volBlockPath, nextDocStart);
		status(oSQLStat, 0, null);
	}

	/**
	 * Stores the complete copies on a site that two pieces of a document string list. Each entry
	 * ends with ',' and holds "docIndex;offset;size;name".
	 */
	public void NGOISRecoverDoc(String cabinetName, short volumeId, short homeSite, short siteId, int volBlockId, String docString1, String docString2,
			JPDBInteger oSQLStat) throws JtsException {
		for (String entry : (docString1 + docString2).split(",")) {
			if (entry.isEmpty()) {
				continue;
			}
			String[] field = entry.split(";", -1);
			storeCopy(cabinetName, volumeId, Integer.parseInt(field[0]), siteId, volBlockId, Integer.parseInt(field[1]), Integer.parseInt(field[2]), field[3], COMPLETE);
		}
		status(oSQLStat, 0, null);
	}

	/**
	 * Reserves room for a stored document in the replica site's current block of the volume, or
	 * answers 60040 with the id and path of a new block to create there.
	 */
	public void NGOISReplicateDocument(String cabinetName, short volumeId, int docIndex, short replicaSite, short lockType, int lockBy, short procId,
			JPDBInteger oVolBlockId, JPDBString oVolBlockPath, JPDBInteger oDocOffset, JPDBInteger oDocSize, JPDBChar oDocFlag,
			JPDBString oRepSiteAdd, JPDBShort oRepPortId, JPDBString oVolumeName, JPDBShort oVolBlockSize, JPDBChar oReplicateType,
			JPDBString lIndex, JPDBShort oHomeSite, JPDBInteger oSQLStat, JPDBInteger LockBy, JPDBShort ProcId, JPDBShort oSMSType,
			JPDBString oFileExt, JPDBString oFileType) throws JtsException {
		reserve(cabinetName, volumeId, docIndex, replicaSite, -1, oVolBlockId, oVolBlockPath, oDocOffset, oDocSize, oDocFlag, oRepSiteAdd, oRepPortId,
				oVolumeName, oVolBlockSize, oReplicateType, lIndex, oSQLStat);
	}

	/** Registers the block that the caller has just created on the replica site and reserves room in it. */
	public void NGOISReplicateDocWithVolBlockCreation(String cabinetName, short volumeId, int docIndex, short replicaSite, int volBlockId,
			short lockType, int lockBy, short procId, JPDBInteger oVolBlockId, JPDBString oVolBlockPath, JPDBInteger oDocOffset,
			JPDBInteger oDocSize, JPDBChar oDocFlag, JPDBString oRepSiteAdd, JPDBShort oRepPortId, JPDBString oVolumeName,
			JPDBShort oVolBlockSize, JPDBChar oReplicateType, JPDBString lIndex, JPDBInteger oSQLStat, JPDBInteger LockBy, JPDBShort ProcId,
			JPDBString oFileExt, JPDBString oFileType) throws JtsException {
		reserve(cabinetName, volumeId, docIndex, replicaSite, volBlockId, oVolBlockId, oVolBlockPath, oDocOffset, oDocSize, oDocFlag, oRepSiteAdd,
				oRepPortId, oVolumeName, oVolBlockSize, oReplicateType, lIndex, oSQLStat);
	}

	/** Marks the reserved copy of a document on a site complete. */
	public void NGOISFinaliseDoc(String cabinetName, short volumeId, short replicaSite, int docIndex, char docFlag, short lockType, int lockBy,
			short procId, JPDBInteger LockBy, JPDBShort ProcId, JPDBInteger oSQLStat) throws JtsException {
		int rows = update("UPDATE ISDOC SET DOCFLAG = ? WHERE CABINET = ? AND VOLUMEID = ? AND DOCINDEX = ? AND SITEID = ? AND DOCFLAG = ?",
				String.valueOf(COMPLETE), cabinetName, volumeId, docIndex, replicaSite, String.valueOf(docFlag));
		if (rows == 0) {
			status(oSQLStat, NOT_RESERVED, "Document " + docIndex + " has no reservation on site " + replicaSite);
			return;
		}
		status(oSQLStat, 0, null);
	}

	/**
	 * A new block (volBlockId 0 or more) is registered with the volume's details and its default
	 * volume path, and always takes the document. The index string of a document is
	 * "docIndex#volumeId".
	 */
	private void reserve(String cabinetName, short volumeId, int docIndex, short site, int volBlockId, JPDBInteger oVolBlockId,
			JPDBString oVolBlockPath, JPDBInteger oDocOffset, JPDBInteger oDocSize, JPDBChar oDocFlag, JPDBString oRepSiteAdd,
			JPDBShort oRepPortId, JPDBString oVolumeName, JPDBShort oVolBlockSize, JPDBChar oReplicateType, JPDBString lIndex,
			JPDBInteger oSQLStat) throws JtsException {
		synchronized (JtsImgSrvr.class) {
			Object[] doc = row("SELECT DOCSIZE, DOCNAME FROM ISDOC WHERE CABINET = ? AND VOLUMEID = ? AND DOCINDEX = ? AND DOCFLAG = ? FETCH FIRST ROW ONLY",
					cabinetName, volumeId, docIndex, String.valueOf(COMPLETE));
			if (doc == null) {
				status(oSQLStat, DOC_NOT_FOUND, "Document " + docIndex + " of volume " + volumeId + " not found");
				return;
			}
			Object[] replica = row("SELECT ADDRESS, PORT FROM ISSITE WHERE CABINET = ? AND SITEID = ?", cabinetName, site);
			if (replica == null) {
				status(oSQLStat, SITE_NOT_FOUND, "Site " + site + " is not a site of cabinet " + cabinetName);
				return;
			}
			Object[] volume = row("SELECT VOLUMENAME, HOMESITE, DEFVOLPATH, REPLICATETYPE, VOLBLOCKSIZE FROM ISVOLBLOCK WHERE CABINET = ? AND VOLUMEID = ? FETCH FIRST ROW ONLY",
					cabinetName, volumeId);
			if (volume == null) {
				status(oSQLStat, VOLUME_NOT_FOUND, "Volume " + volumeId + " not found");
				return;
			}
			int docSize = ((Number) doc[0]).intValue();
			short blockSize = ((Number) volume[4]).shortValue();
			oDocSize.value = docSize;
			oRepSiteAdd.value = (String) replica[0];
			oRepPortId.value = ((Number) replica[1]).shortValue();
			oVolumeName.value = (String) volume[0];
			oVolBlockSize.value = blockSize;
			oReplicateType.value = ((String) volume[3]).isEmpty() ? ' ' : ((String) volume[3]).charAt(0);
			lIndex.value = docIndex + "#" + volumeId;

			Object[] block;
			if (volBlockId >= 0) {
				NGOISRecoverVolBlock(cabinetName, volumeId, oVolumeName.value, ((Number) volume[1]).shortValue(), (String) volume[2], oReplicateType.value, site,
						blockSize, (String) volume[2], volBlockId, BLOCK_HEADER_SIZE, oSQLStat);
				block = new Object[] {volBlockId, volume[2], BLOCK_HEADER_SIZE};
			} else {
				block = row("SELECT VOLBLOCKID, VOLBLOCKPATH, NEXTDOCSTART FROM ISVOLBLOCK WHERE CABINET = ? AND VOLUMEID = ? AND SITEID = ? ORDER BY VOLBLOCKID DESC FETCH FIRST ROW ONLY",
						cabinetName, volumeId, site);
				if (block == null || ((Number) block[2]).longValue() + DOC_RECORD_SIZE + docSize > (long) blockSize * BLOCK_SIZE_UNIT) {
					oVolBlockId.value = ((Number) row("SELECT COALESCE(MAX(VOLBLOCKID), 0) + 1 FROM ISVOLBLOCK WHERE CABINET = ? AND VOLUMEID = ?",
							cabinetName, volumeId)[0]).intValue();
					oVolBlockPath.value = (String) volume[2];
					status(oSQLStat, NEW_BLOCK_NEEDED, "A new volume block is needed on site " + site);
					return;
				}
			}
			int blockId = ((Number) block[0]).intValue();
			int offset = ((Number) block[2]).intValue();
			update("UPDATE ISVOLBLOCK SET NEXTDOCSTART = ? WHERE CABINET = ? AND VOLUMEID = ? AND SITEID = ? AND VOLBLOCKID = ?",
					offset + DOC_RECORD_SIZE + docSize, cabinetName, volumeId, site, blockId);
			storeCopy(cabinetName, volumeId, docIndex, site, blockId, offset, docSize, (String) doc[1], RESERVED);
			oVolBlockId.value = blockId;
			oVolBlockPath.value = (String) block[1];
			oDocOffset.value = offset;
			oDocFlag.value = RESERVED;
			status(oSQLStat, 0, null);
		}
	}

	/** Stores or replaces the copy of a document on a site, with its flag. */
	private void storeCopy(String cabinetName, short volumeId, int docIndex, short siteId, int volBlockId, int offset, int size, String name, char flag)
			throws JtsException {
		update("MERGE INTO ISDOC KEY (CABINET, VOLUMEID, DOCINDEX, SITEID) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", cabinetName, volumeId, docIndex, siteId,
				volBlockId, offset, size, name, String.valueOf(flag));
	}

	private static void status(JPDBInteger oSQLStat, int value, String errorMsg) {
		oSQLStat.value = value;
		oSQLStat.errorMsg = errorMsg;
	}

	private PreparedStatement prepare(String sql, Object... params) throws JtsException, SQLException {
		if (con == null) {
			throw new JtsException(-1, "Not connected to the Transaction Server", null);
		}
		PreparedStatement ps = con.connection.prepareStatement(sql);
		for (int i = 0; i < params.length; i++) {
			ps.setObject(i + 1, params[i]);
		}
		return ps;
	}

	/** The first row that a query gives, or null. */
	private Object[] row(String sql, Object... params) throws JtsException {
		try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
			if (!rs.next()) {
				return null;
			}
			Object[] row = new Object[rs.getMetaData().getColumnCount()];
			for (int i = 0; i < row.length; i++) {
				row[i] = rs.getObject(i + 1);
			}
			return row;
		} catch (SQLException e) {
			throw new JtsException(e.getErrorCode(), e.getMessage(), e);
		}
	}

	private int update(String sql, Object... params) throws JtsException {
		try (PreparedStatement ps = prepare(sql, params)) {
			return ps.executeUpdate();
		} catch (SQLException e) {
			throw new JtsException(e.getErrorCode(), e.getMessage(), e);
		}
	}
}
