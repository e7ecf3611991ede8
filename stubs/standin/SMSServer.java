/*
 * Stand-in for the Storage Management Server (SMS), which can't be had here: a socket server that
 * keeps each volume's files under a root folder (root/<volume label>/<path>) and answers the
 * requests of ISPack.CPISIOInterface: its site record, a file's size, a byte range of a file, and
 * writing a byte range (creating the file).
 *
 * Start: java -cp target/classes standin.SMSServer <port> <root folder> <site id> <site name>
 */
package standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class SMSServer {

	static final int NOT_FOUND = 1;
	static final int WRONG_SITE = 2;
	static final int BAD_REQUEST = 3;
	/** Site record: id, address in 50 bytes, port, name in the rest (194 bytes in all). */
	static final int SITE_RECORD_SIZE = 194;

	private final ServerSocket server;
	private final File root;
	private final short siteId;
	private final String siteName;

	public SMSServer(int port, File root, short siteId, String siteName) throws IOException {
		this.server = new ServerSocket(port);
		this.root = root;
		this.siteId = siteId;
		this.siteName = siteName;
	}

	public static void main(String[] args) throws IOException {
		SMSServer sms = new SMSServer(Integer.parseInt(args[0]), new File(args[1]), Short.parseShort(args[2]), args[3]);
		System.out.println("SMS site " + args[2] + " listening on port " + args[0] + ", files under " + args[1]);
		sms.start();
	}

	public void start() {
		Thread acceptor = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket client = server.accept();
					new Thread(() -> serve(client)).start();
				} catch (IOException e) {
					// closed
				}
			}
		});
		acceptor.start();
	}

	private void serve(Socket client) {
		try (Socket s = client) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			int command;
			while ((command = in.read()) != -1) {
				answer(command, in, out, s);
				out.flush();
			}
		} catch (IOException e) {
			// the client went away
		}
	}

	private void answer(int command, DataInputStream in, DataOutputStream out, Socket s) throws IOException {
		if (command == 'S') {
			short asked = in.readShort();
			if (asked != siteId) {
				error(out, WRONG_SITE, "This SMS is site " + siteId + ", not site " + asked);
				return;
			}
			byte[] record = new byte[SITE_RECORD_SIZE];
			byte[] address = s.getLocalAddress().getHostAddress().getBytes(StandardCharsets.ISO_8859_1);
			byte[] name = siteName.getBytes(StandardCharsets.ISO_8859_1);
			record[0] = (byte) siteId;
			record[1] = (byte) (siteId >> 8);
			System.arraycopy(address, 0, record, 2, Math.min(address.length, 50));
			record[52] = (byte) server.getLocalPort();
			record[53] = (byte) (server.getLocalPort() >> 8);
			System.arraycopy(name, 0, record, 54, Math.min(name.length, SITE_RECORD_SIZE - 54));
			ok(out, record);
			return;
		}
		if (command != 'Z' && command != 'R' && command != 'W') {
			error(out, BAD_REQUEST, "Unknown request " + command);
			throw new EOFException();
		}
		File file = file(in.readUTF(), in.readUTF());
		if (command == 'W') {
			int offset = in.readInt();
			byte[] data = new byte[in.readInt()];
			in.readFully(data);
			synchronized (this) {
				file.getParentFile().mkdirs();
				try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
					f.seek(offset);
					f.write(data);
				}
			}
			out.writeInt(0);
			return;
		}
		int offset = (command == 'R') ? in.readInt() : 0;
		int length = (command == 'R') ? in.readInt() : 0;
		if (!file.isFile()) {
			error(out, NOT_FOUND, "No file " + file);
			return;
		}
		synchronized (this) {
			try (RandomAccessFile f = new RandomAccessFile(file, "r")) {
				if (command == 'Z') {
					out.writeInt(0);
					out.writeInt((int) f.length());
					return;
				}
				byte[] data = new byte[(int) Math.max(0, Math.min(length, f.length() - offset))];
				f.seek(offset);
				f.readFully(data);
				ok(out, data);
			}
		}
	}

	/** A path's parts are separated by '\'. */
	private File file(String label, String path) {
		File file = new File(root, label);
		for (String part : path.split("\\\\")) {
			if (!part.isEmpty()) {
				file = new File(file, part);
			}
		}
		return file;
	}

	private static void ok(DataOutputStream out, byte[] data) throws IOException {
		out.writeInt(0);
		out.writeInt(data.length);
		out.write(data);
	}

	private static void error(DataOutputStream out, int status, String message) throws IOException {
		out.writeInt(status);
		out.writeUTF(message);
	}
}
