package br.com.meldaria.jasperfuncs;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/** JDBC connections by vendor, through the driver on the classpath. */
public class Funcoes
{
	public static Connection conectarOracle(String host, String port, String servico, String user, String password)
		throws SQLException
	{
		return DriverManager.getConnection("jdbc:oracle:thin:@//" + host + ":" + port + "/" + servico, user, password);
	}

	public static Connection conectarSqlServer(String host, String port, String databaseName, String user,
		String password) throws SQLException
	{
		return DriverManager.getConnection("jdbc:sqlserver://" + host + ":" + port + ";databaseName=" + databaseName,
			user, password);
	}

	/** servico is the SQL Server instance name. */
	public static Connection conectarSqlServer(String host, String port, String servico, String databaseName,
		String user, String password) throws SQLException
	{
		return DriverManager.getConnection("jdbc:sqlserver://" + host + ":" + port + ";instanceName=" + servico
			+ ";databaseName=" + databaseName, user, password);
	}
}
