/*
 * Runs HiveQL statements over JDBC to list tables, describe columns, switch database and drop
 * tables, returning column 1 of each result row as strings. The URI-taking methods load the Hive
 * driver, open their own connection, select the database named by the URI path and close the
 * connection in finally. Methods taking a Connection leave database selection and closing to the
 * caller. dropTables lists every table, filters each through match by name regex and name-embedded
 * date age, and then drops it or only reports it.
 */
package com.skplanet.postino.hive;

import com.skplanet.cask.util.DbUtil;
import com.skplanet.postino.file.DateExtractor;

import java.net.URI;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TableQuery
{
	private static final String driverName = "org.apache.hadoop.hive.jdbc.HiveDriver";
	
	//table queries
	private static String TABLE_LIST_QUERY = "show tables";
	/**
	 * Filled by String.format with the table name, which goes into the statement unquoted.
	 */
	private static String DESC_EX_QUERY = "desc extended %s";
	/**
	 * if exists keeps a missing table from raising an error in Hive.
	 */
	public static String DROP_QUERY = "drop table if exists %s \n";
	
	/**
	 * Collects column 1 of each show tables row in server order; an empty database yields an empty
	 * list, not null. The statement and result set are closed in finally, and the connection stays
	 * open.
	 */
	public static List<String> showTables(Connection conn) throws Exception
	{
		Logger logger = LoggerFactory.getLogger(TableQuery.class);
		Statement stmt = null;
		
		String query = null;
		ResultSet rs = null;
		List<String> tables = new ArrayList<String>();
		
		try 
		{
			stmt = conn.createStatement();
			query = TABLE_LIST_QUERY;
			logger.debug(query);
			rs = stmt.executeQuery(query);
			while (rs.next()) 
			{
				String table = rs.getString(1);
				tables.add(table);
			}
			stmt.close();
		} catch (SQLException e) 
		{
			// The statement is logged before rethrowing so it appears next to the SQL error.
			logger.error("Query : " + query);
			throw e;
		} 
		finally 
		{
			if(rs != null)
				rs.close();
			if (stmt != null)
				stmt.close();
		}
		
		return tables;
	}
	
	public static List<String> showTables(URI hiveUri) throws Exception
	{
		Logger logger = LoggerFactory.getLogger(TableQuery.class);
		Connection conn = null;
		
		String query = null;
		List<String> tables = null;
		
		try 
		{
			Class.forName(driverName);
			conn = DriverManager.getConnection(makeJdbcUri(hiveUri), "", "");
			// substring(1) strips the leading slash, so path /default selects database default; an
			// empty path throws StringIndexOutOfBoundsException.
			useDb(conn, hiveUri.getPath().substring(1));
		
			tables = TableQuery.showTables(conn);
			
		} catch (SQLException e) 
		{
			logger.error("Query : " + query);
			throw e;
		} 
		finally 
		{
			DbUtil.close(conn);
		}
		
		return tables;
	}
	
	/**
	 * Returns column 1 of desc for the table, with the table name concatenated unquoted.
	 */
	public static List<String> showColumns(Connection conn, String table) throws Exception
	{
		Logger logger = LoggerFactory.getLogger(TableQuery.class);
		Statement stmt = null;
		
		String query = null;
		ResultSet rs = null;
		List<String> colList = new ArrayList<String>();
		
		try 
		{
			stmt = conn.createStatement();
			query = "desc " + table;
			logger.debug(query);
			rs = stmt.executeQuery(query);
			while (rs.next()) 
			{
				String desc = rs.getString(1);
				colList.add(desc);
			}
		} catch (SQLException e) 
		{
			logger.error("Query : " + query);
			throw e;
		} 
		finally 
		{
			if(rs != null)
				rs.close();
			if (stmt != null)
				stmt.close();
			
		}
		
		return colList;
	}
	
	/**
	 * Same as showColumns but runs desc extended and also logs every row at info level.
	 */
	public static List<String> descTableEx(Connection conn, String table) throws Exception
	{
		Logger logger = LoggerFactory.getLogger(TableQuery.class);
		Statement stmt = null;
		
		String query = null;
		ResultSet rs = null;
		List<String> colList = new ArrayList<String>();
		
		try 
		{
			stmt = conn.createStatement();
			query = String.format(DESC_EX_QUERY, table);
			logger.debug(query);
			rs = stmt.executeQuery(query);
			while (rs.next()) 
			{
				String desc = rs.getString(1);
				colList.add(desc);
				logger.info(desc);
			}
		} catch (SQLException e) 
		{
			logger.error("Query : " + query);
			throw e;
		} 
		finally 
		{
			if(rs != null)
				rs.close();
			if (stmt != null)
				stmt.close();
			
		}
		
		return colList;
	}
	
	/**
	 * A false result from execute is turned into an Exception naming the database, so a normal
	 * return is always true.
	 */
	public static boolean useDb(Connection conn, String db) throws Exception
	{
		Logger logger = LoggerFactory.getLogger(TableQuery.class);
		Statement stmt = null;
		
		String query = null;
		boolean result = false;
		
		try 
		{
			stmt = conn.createStatement();
			query = "use " + db;
			logger.debug(query);
			result = stmt.execute(query);	
			if(result == false)
				throw new Exception("use db failed : " + db);
			
		} catch (SQLException e) 
		{
			logger.error("Query : " + query);
			throw e;
		} 
		finally 
		{
			if (stmt != null)
				stmt.close();
			
		}
		
		return result;
	}
	
	public static String makeJdbcUri(URI uri)
	{
		return "jdbc:" + uri.toString();
	}
	
	public static void dropTable(URI hiveUri, String table) throws Exception
	{
		Logger logger = LoggerFactory.getLogger(TableQuery.class);
		Connection conn = null;
		
		String query = null;
		
		try 
		{
			Class.forName(driverName);
			conn = DriverManager.getConnection(makeJdbcUri(hiveUri), "", "");
			useDb(conn, hiveUri.getPath().substring(1));
		
			dropTable(conn, table);
			
		} catch (SQLException e) 
		{
			logger.error("Query : " + query);
			throw e;
		} 
		finally 
		{
			DbUtil.close(conn);
		}
	}
	
	/**
	 * A false result from execute is only logged, never thrown; SQL errors are logged with the
	 * statement and rethrown.
	 */
	public static void dropTable(Connection conn, String table) throws Exception
	{
		Logger logger = LoggerFactory.getLogger(TableQuery.class);
		Statement stmt = null;
		
		String query = null;
		boolean result = false;
		
		try 
		{
			stmt = conn.createStatement();
			query = String.format(DROP_QUERY, table);
			result = stmt.execute(query);	
	
			if(result == false)
				logger.error("drop table failed : " + DROP_QUERY);
			
		} catch (SQLException e) 
		{
			logger.error("Query : " + query);
			throw e;
		} 
		finally 
		{
			if (stmt != null)
				stmt.close();
			
		}

	}
	
	/**
	 * Returns every matched name whether or not it was dropped, so remove=false is a dry run.
	 * Drops run one at a time on one connection, so a failure part way leaves earlier drops done
	 * and propagates.
	 */
	public static List<String> dropTables(URI destUri, String moreThan, String name, String nameFormat, boolean remove) throws Exception
	{
		Logger logger = LoggerFactory.getLogger(TableQuery.class);
		Connection conn = null;
		
		
		List<String> dropped = new ArrayList<String>();
		
		try 
		{
			Class.forName(driverName);
			conn = DriverManager.getConnection(makeJdbcUri(destUri), "", "");
			useDb(conn, destUri.getPath().substring(1));
		
			// The full list is fetched before any drop, so dropping does not disturb the
			// iteration.
			List<String> tables = showTables(conn);
			Iterator<String> it = tables.iterator();
			while(it.hasNext())
			{
				String table = it.next();
				if(match(table, name, nameFormat, moreThan))
				{
					dropped.add(table);
					if(remove)
					{		
						logger.info("table dropped : {} ", table);
						dropTable(conn, table);
					}else
					{
						logger.info("table will be dropped : {} ", table);
					}
				}
			}
			
		} catch (SQLException e) 
		{
			
			throw e;
		} 
		finally 
		{
			DbUtil.close(conn);
		}

		return dropped;
	}
	
	/**
	 * name is a Java regex that must match the whole table name. With moreThan and nameFormat both
	 * null any name match passes; otherwise the date DateExtractor pulls from the name via
	 * nameFormat is compared with now minus moreThan days.
	 */
	private static boolean match(String table, String name, String nameFormat, String moreThan) throws Exception
	{
		if(table.matches(name) == false) return false;
		
		if(moreThan == null && nameFormat == null) return true;
		
		DateExtractor extractor = new DateExtractor(nameFormat);
		extractor.prepare();
		Date tableDate = extractor.extract(table);
		// With moreThan 3 the base is now minus 3 * 86,400,000 = 259,200,000 ms; the long
		// arithmetic avoids int overflow.
		long base = System.currentTimeMillis() - Long.parseLong(moreThan) * 86400 * 1000;
		Date baseDate = new Date(base);
		// A table dated exactly at the base instant also counts as old enough.
		if(tableDate.before(baseDate) || tableDate.equals(baseDate))
			return true;
		else
			return false;
	}
}
