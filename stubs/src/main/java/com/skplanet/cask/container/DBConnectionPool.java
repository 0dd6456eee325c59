package com.skplanet.cask.container;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Stand-in for the service container's API: hands out connections to one database, auto-commit
 * off. Each call opens a connection; closing it releases it.
 */
public class DBConnectionPool {
	private final String url;
	private final String user;
	private final String password;

	public DBConnectionPool(String url, String user, String password) {
		this.url = url;
		this.user = user;
		this.password = password;
	}

	public Connection getConnection() throws SQLException {
		Connection conn = DriverManager.getConnection(url, user, password);
		conn.setAutoCommit(false);
		return conn;
	}
}
