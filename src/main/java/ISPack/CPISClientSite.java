package ISPack;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The client's replication state: whether replication logging is on, and its log file.
 */
public class CPISClientSite {

	private boolean replicationFlag;
	private RandomAccessFile replicationLog;
	private final String replicationLogPath;

	public CPISClientSite(String replicationLogPath) {
		this.replicationLogPath = replicationLogPath;
	}

	public synchronized boolean getReplicationFlag() {
		return replicationFlag;
	}

	public synchronized void setReplicationFlag(boolean flag) {
		this.replicationFlag = flag;
	}

	/**
	 * Opens the replication log on first use while the flag is on; null while it is off.
	 */
	public synchronized RandomAccessFile getRandomAccessFile() throws IOException {
		if (replicationLog == null && replicationFlag) {
			File file = new File(replicationLogPath);
			if (file.getParentFile() != null) {
				file.getParentFile().mkdirs();
			}
			replicationLog = new RandomAccessFile(file, "rw");
		}
		return replicationLog;
	}

	public synchronized void closeRandomAccessFile() throws IOException {
		if (replicationLog != null) {
			try {
				replicationLog.close();
			} finally {
				replicationLog = null;
			}
		}
	}
}
