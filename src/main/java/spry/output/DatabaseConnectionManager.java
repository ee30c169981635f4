package spry.output;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.logging.Logger;

/**
 * The program's database connections: the current database, a local SQLite file named by the
 * system property "spry.database" (spry.db in the working folder without it), and the SQL Server
 * database of a JDBC connect string.
 */
public class DatabaseConnectionManager {
	public static final String DATABASE_PROPERTY = "spry.database";
	private static DatabaseConnectionManager instance = null;
	private final Logger logger = Logger.getLogger("spry.output");
	private String sqlServerConnectString = null;
	private Connection sqlServerConnection = null;
	private Connection currentConnection = null;

	public static synchronized DatabaseConnectionManager getInstance() {
		if (instance == null)
			instance = new DatabaseConnectionManager();
		return instance;
	}

	/**
	 * @param connectString a JDBC URL, or null for none
	 */
	public synchronized void setSqlServerConnectString(String connectString) {
		if (connectString == null ? sqlServerConnectString != null : !connectString.equals(sqlServerConnectString)) {
			close(sqlServerConnection);
			sqlServerConnection = null;
		}
		sqlServerConnectString = connectString;
	}

	/**
	 * @return the connection, or null when no connect string is set or the server cannot be reached
	 */
	public synchronized Connection getSqlServerConnection() {
		try {
			if (sqlServerConnectString != null && (sqlServerConnection == null || sqlServerConnection.isClosed())) {
				DriverManager.setLoginTimeout(10);
				sqlServerConnection = DriverManager.getConnection(sqlServerConnectString);
			}
		} catch (SQLException se) {
			logger.warning("Could not connect to " + sqlServerConnectString + ": " + se.getMessage());
			sqlServerConnection = null;
		}
		return sqlServerConnection;
	}

	/**
	 * @return the connection to the local database, or null when it cannot be opened
	 */
	public synchronized Connection getCurrentConnection() {
		try {
			if (currentConnection == null || currentConnection.isClosed())
				currentConnection = DriverManager.getConnection("jdbc:sqlite:" + getDatabaseFile().getPath());
		} catch (SQLException se) {
			logger.warning("Could not open the database " + getDatabaseFile() + ": " + se.getMessage());
			currentConnection = null;
		}
		return currentConnection;
	}

	public File getDatabaseFile() {
		return new File(System.getProperty(DATABASE_PROPERTY, "spry.db"));
	}

	/**
	 * Closes both connections; the next request opens them again.
	 */
	public synchronized void close() {
		close(sqlServerConnection);
		close(currentConnection);
		sqlServerConnection = null;
		currentConnection = null;
	}

	private void close(Connection conn) {
		try {
			if (conn != null)
				conn.close();
		} catch (SQLException se) {
			logger.warning(se.toString());
		}
	}
}
