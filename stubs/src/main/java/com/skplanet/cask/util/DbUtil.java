package com.skplanet.cask.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Stand-in for the service container's API: JDBC helpers.
 */
public class DbUtil {

	public static void setValue2Pstmt(PreparedStatement pstmt, Logger logger, int index, Object value) throws SQLException {
		logger.debug("param {} : {}", index, value);
		pstmt.setObject(index, value);
	}

	public static void setNull2Pstmt(PreparedStatement pstmt, Logger logger, int index, int sqlType) throws SQLException {
		logger.debug("param {} : null", index);
		pstmt.setNull(index, sqlType);
	}

	public static void rollback(Connection conn, Statement stmt) {
		try {
			if (conn != null) {
				conn.rollback();
			}
		} catch (SQLException e) {
			// the statement's own error is the one the caller reports
		}
	}

	public static void close(Connection conn) {
		closeAll(conn, null);
	}

	public static void closeAll(Connection conn, Statement stmt) {
		try {
			if (stmt != null) {
				stmt.close();
			}
		} catch (SQLException e) {
			// nothing left to do with it
		}
		try {
			if (conn != null) {
				conn.close();
			}
		} catch (SQLException e) {
			// nothing left to do with it
		}
	}

	/** One map of column label -> value a row, put under "keyColumn-value". */
	public static void rsToMap(ResultSet rs, Map<String, Object> map, String keyColumn) throws SQLException {
		while (rs.next()) {
			Map<String, Object> row = new LinkedHashMap<String, Object>();
			rsToMapWithIndex(rs, row, 1);
			map.put(keyColumn + "-" + rs.getString(keyColumn), row);
		}
	}

	/** The current row's columns from 'from' to the last, column label -> value. */
	public static void rsToMapWithIndex(ResultSet rs, Map<String, Object> map, int from) throws SQLException {
		rsToMapWithIndex(rs, map, from, rs.getMetaData().getColumnCount());
	}

	/** The current row's columns from 'from' to 'to' inclusive, column label -> value. */
	public static void rsToMapWithIndex(ResultSet rs, Map<String, Object> map, int from, int to) throws SQLException {
		ResultSetMetaData meta = rs.getMetaData();
		for (int i = from; i <= to; i++) {
			map.put(meta.getColumnLabel(i), rs.getObject(i));
		}
	}
}
