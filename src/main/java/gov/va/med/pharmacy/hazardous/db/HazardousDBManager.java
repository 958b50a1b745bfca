package gov.va.med.pharmacy.hazardous.db;

import gov.va.med.pharmacy.hazardous.util.Log;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Holds the JDBC connection to the EPL database that the parser and the difference creator share.
 */
public class HazardousDBManager {

	protected Connection connection;

	/**
	 * Opens the connection to the JDBC URL in the property "url"; the same properties reach the
	 * driver, so "user" and "password" do too. A failure is logged and leaves no connection.
	 */
	public void connect(final Properties properties) {
		try {
			// The whole properties object goes to the driver, so every key in the file, not just
			// user and password, reaches it as a connection option.
			connection = DriverManager.getConnection(properties.getProperty("url"), properties);
		} catch (SQLException e) {
			Log.e(getClass(), "Unable to connect to the database: " + e);
			// Leaves isConnected false, which is the only sign callers get that connecting failed.
			connection = null;
		}
	}

	public boolean isConnected() {
		return connection != null;
	}

	public void close() {
		if (connection != null) {
			try {
				connection.close();
			} catch (SQLException e) {
				Log.e(getClass(), "Error closing connection: " + e);
			}
			// Cleared even when closing throws, so calling close twice does nothing the second
			// time.
			connection = null;
		}
	}

	public void closePreparedStatementQuietly(final PreparedStatement preparedStatement) {
		if (preparedStatement != null) {
			try {
				preparedStatement.close();
			} catch (SQLException ignored) {
			}
		}
	}
}
