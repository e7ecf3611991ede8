/*
 * Stand-in for the Transaction Server client library (Jdts), which can't be had here: an open
 * connection to the Transaction Server. The server is H2's own TCP server; the cabinet database
 * lives in it as the in-memory database "jts", whose tables (jts-schema.sql) are made on connect
 * where they are missing.
 */
package Jdts.Client;

import Jdts.excp.JtsException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

public class JtsConnection {

	final Connection connection;

	public JtsConnection(String address, int port) throws JtsException {
		try {
			connection = DriverManager.getConnection("jdbc:h2:tcp://" + address + ":" + port + "/mem:jts;DB_CLOSE_DELAY=-1", "sa", "");
			try (InputStream in = JtsConnection.class.getResourceAsStream("jts-schema.sql"); Statement st = connection.createStatement()) {
				for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
					if (!sql.isBlank()) {
						st.execute(sql);
					}
				}
			}
		} catch (SQLException e) {
			throw new JtsException(e.getErrorCode(), e.getMessage(), e);
		} catch (IOException e) {
			throw new JtsException(-1, "Unable to read the schema: " + e.getMessage(), e);
		}
	}
}
