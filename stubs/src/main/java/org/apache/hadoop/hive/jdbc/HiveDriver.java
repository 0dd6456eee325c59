package org.apache.hadoop.hive.jdbc;

import com.skplanet.cask.container.config.ConfigReader;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Hive server and its JDBC driver: accepts jdbc:hive://host:port/db and hands the
 * statements on to the PostgreSQL database that the setting hiveDb names, a Hive database being a
 * schema there. Like HiveServer1's driver, Statement.execute returns true for every statement.
 */
public class HiveDriver implements Driver {
	private static final String PREFIX = "jdbc:hive://";
	private static final Pattern USE = Pattern.compile("(?is)\\s*use\\s+(\\w+)\\s*");
	private static final Pattern SHOW_TABLES = Pattern.compile("(?is)\\s*show\\s+tables\\s*");
	private static final Pattern DESC = Pattern.compile("(?is)\\s*desc(?:\\s+extended)?\\s+(\\w+)\\s*");
	private static final Pattern INSERT_OVERWRITE = Pattern.compile("(?is)\\s*insert\\s+overwrite\\s+table\\s+(\\w+)\\s+(select\\s.*)");

	static {
		try {
			DriverManager.registerDriver(new HiveDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * Unlike the real Hive driver, which opens a session with the Hive server at the URL's host
	 * and port, this stub ignores the rest of the URL and the info properties. It connects to the
	 * JDBC URL in the hiveDb setting, and every createStatement result comes back wrapped so that
	 * its SQL is rewritten.
	 */
	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		Connection conn = DriverManager.getConnection(ConfigReader.getInstance().getServerConfig().getPropValue("hiveDb"));
		return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] {Connection.class},
				(proxy, method, args) -> {
					Object result = invoke(conn, method, args);
					return method.getName().equals("createStatement") ? statement(conn, (Statement) result) : result;
				});
	}

	private static Statement statement(Connection conn, Statement stmt) {
		return (Statement) Proxy.newProxyInstance(Statement.class.getClassLoader(), new Class<?>[] {Statement.class},
				(proxy, method, args) -> {
					String name = method.getName();
					if (!(name.equals("execute") || name.equals("executeQuery")) || args.length != 1) {
						return invoke(stmt, method, args);
					}
					String sql = (String) args[0];
					Matcher m;
					if ((m = USE.matcher(sql)).matches()) {
						sql = "set search_path to " + m.group(1);
					} else if (SHOW_TABLES.matcher(sql).matches()) {
						sql = "select table_name from information_schema.tables where table_schema = current_schema() order by 1";
					} else if ((m = DESC.matcher(sql)).matches() && name.equals("executeQuery")) {
						PreparedStatement pstmt = conn.prepareStatement("select column_name from information_schema.columns "
								+ "where table_schema = current_schema() and table_name = ? order by ordinal_position");
						pstmt.setString(1, m.group(1));
						pstmt.closeOnCompletion();
						return pstmt.executeQuery();
					} else if ((m = INSERT_OVERWRITE.matcher(sql)).matches()) {
						sql = "with d as (delete from " + m.group(1) + ") insert into " + m.group(1) + " " + m.group(2);
					}
					if (name.equals("executeQuery")) {
						return stmt.executeQuery(sql);
					}
					stmt.execute(sql);
					return true;
				});
	}

	private static Object invoke(Object target, java.lang.reflect.Method method, Object[] args) throws Throwable {
		try {
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 0;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
