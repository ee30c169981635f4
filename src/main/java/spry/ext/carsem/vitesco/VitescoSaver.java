/*
 * Keeps one shared saver that holds the JDBC URL given to init, and init also creates the
 * vitesco_output table when the database metadata does not list it. Each saveMesFile call opens
 * its own connection, inserts one row from an OutputRecord and closes the connection. SQL errors
 * are printed, not thrown.
 */
package spry.ext.carsem.vitesco;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Saves a row per lot into the table vitesco_output of the database of a JDBC URL, and makes the
 * table when it is missing. Before init it saves nothing.
 */
public class VitescoSaver
{
	public static final String TABLE = "vitesco_output";
	private static VitescoSaver instance = null;
	private String jdbcUrl = null;

	public static synchronized VitescoSaver getInstance()
	{
		if (instance == null)
			instance = new VitescoSaver();
		return instance;
	}

	public synchronized void init(String jdbcUrl)
	{
		// The URL is kept even when the setup below fails, so later saves still try it.
		this.jdbcUrl = jdbcUrl;
		try (Connection conn = DriverManager.getConnection(jdbcUrl);
				ResultSet tables = conn.getMetaData().getTables(null, null, TABLE, null))
		{
			// getTables returning no row means the table is missing.
			if (!tables.next())
			{
				try (Statement st = conn.createStatement())
				{
					st.executeUpdate("create table " + TABLE + " (mes_file varchar(255), lot_id varchar(100), successful integer,"
							+ " quantity integer, generated_file varchar(255), create_date date)");
				}
			}
		}
		catch (SQLException se)
		{
			System.err.println("Could not set up " + TABLE + ": " + se.getMessage());
		}
	}

	public synchronized void saveMesFile(OutputRecord record)
	{
		if (jdbcUrl == null)
			return;
		try (Connection conn = DriverManager.getConnection(jdbcUrl);
				PreparedStatement ins = conn.prepareStatement("insert into " + TABLE
						+ " (mes_file, lot_id, successful, quantity, generated_file, create_date) values (?, ?, ?, ?, ?, ?)"))
		{
			ins.setString(1, record.mesFile);
			ins.setString(2, record.lotId);
			// The flag is stored as 1 or 0 in the integer column.
			ins.setInt(3, record.successful ? 1 : 0);
			ins.setInt(4, record.quantity);
			ins.setString(5, record.generatedFile);
			ins.setDate(6, record.createDate);
			ins.executeUpdate();
		}
		catch (SQLException se)
		{
			System.err.println("Could not save the record of lot " + record.lotId + ": " + se.getMessage());
		}
	}
}
