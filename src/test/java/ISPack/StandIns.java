package ISPack;

import ISPack.ISUtil.JPISRecoverVolBlock;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Random;

import org.h2.tools.Server;

import standin.SMSServer;

/** Starts the stand-ins on free loopback ports, and reads what the error log gained. */
public class StandIns {

	static final String HOST = "127.0.0.1";
	static final File ERROR_LOG = new File("logs/ISError.log");

	/** A free port that fits a short, as the client's port ids are shorts. */
	static short freePort() {
		for (int port = 20000 + new Random().nextInt(10000);; port++) {
			try (ServerSocket socket = new ServerSocket(port)) {
				return (short) port;
			} catch (IOException e) {
				// taken, try the next
			}
		}
	}

	static short startTransactionServer() throws Exception {
		short port = freePort();
		Server.createTcpServer("-tcpPort", String.valueOf(port), "-ifNotExists").start();
		return port;
	}

	static short startSMS(short siteId, File root) throws IOException {
		short port = freePort();
		new SMSServer(port, root, siteId, "SITE" + siteId).start();
		return port;
	}

	/** The Transaction Server's database, to see what the procedures stored. */
	static long count(short jtsPort, String sql, Object... params) throws Exception {
		try (Connection db = DriverManager.getConnection("jdbc:h2:tcp://" + HOST + ":" + jtsPort + "/mem:jts", "sa", "");
				PreparedStatement query = db.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				query.setObject(i + 1, params[i]);
			}
			ResultSet rows = query.executeQuery();
			rows.next();
			return rows.getLong(1);
		}
	}

	/** The record of a volume block of home site 1 whose blocks and default path are blockPath. */
	static JPISRecoverVolBlock volBlock(String volumeName, String blockPath, short blockSize) {
		JPISRecoverVolBlock block = new JPISRecoverVolBlock();
		block.m_sHomeSite = 1;
		block.m_strDefVolumePath = blockPath;
		block.m_strVolumeName = volumeName;
		block.m_sVolBlockSize = blockSize;
		block.m_cReplicateType = 'R';
		block.m_strVolBlockPath = blockPath;
		return block;
	}

	static long errorLogMark() {
		return ERROR_LOG.length();
	}

	static String errorLogSince(long mark) throws IOException {
		try (RandomAccessFile log = new RandomAccessFile(ERROR_LOG, "r")) {
			byte[] added = new byte[(int) (log.length() - mark)];
			log.seek(mark);
			log.readFully(added);
			return new String(added, StandardCharsets.ISO_8859_1);
		}
	}
}
