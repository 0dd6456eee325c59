/*
 * Builds and runs a Hive "insert overwrite" that rewrites the left table from a full outer join
 * with the right table. For each left-table column a CASE expression uses the matching replace
 * expression when both sides joined. Otherwise it keeps whichever side's column is non-null. The
 * settings come through setters and are checked by validate(). replaceTable connects over Hive
 * JDBC, selects the database from the server URI path, reads the left table's columns, pairs them
 * by position with the comma-separated replace list, and executes the query.
 */
package com.skplanet.postino.hive;

import com.skplanet.cask.util.DbUtil;

import java.net.URI;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReplaceQuery {
	private Logger logger = LoggerFactory.getLogger(ReplaceQuery.class);
	private static final String driverName = "org.apache.hadoop.hive.jdbc.HiveDriver";
	/**
	 * The %s slots take, in order: target table, select list, left table with alias, right table
	 * with alias, join condition, and the extra where clause.
	 */
	public static String REPLACE_QUERY = "insert overwrite table %s \nselect %s \nfrom %s full outer join %s on (%s) \nwhere 1=1 \n%s ";
	public static String CASE_QUERY = "case \nwhen {LEFT}.{COL} is not null and {RIGHT}.{COL} is not null \nthen {VALUE} \nwhen {LEFT}.{COL} is null \nthen {RIGHT}.{COL} \nwhen {RIGHT}.{COL} is null \nthen {LEFT}.{COL} \nend \n";
	private String hiveServer;
	private URI hiveServerUri;
	private String replace;
	private String leftTable;
	private String rightTable;
	private String leftAlias;	
	private String rightAlias;
	private String joinCond;
	private String where;
	
	public void validate() throws Exception {				
		if (hiveServer == null) {
			throw new Exception("wrong params : hiveServer " + hiveServer);
		}
		if (replace == null) {
			throw new Exception("wrong params : replace " + replace);
		}
		if (leftTable == null) {
			throw new Exception("wrong params : leftTable " + leftTable);
		}		
		if (rightTable == null) {
			throw new Exception("wrong params : rightTable " + rightTable);
		}
		if (joinCond == null) {
			throw new Exception("wrong params : joinCond " + joinCond);
		}

	}
	
	public String getHiveServer() {
		return hiveServer;
	}

	public void setHiveServer(String hiveServer) throws Exception {
		hiveServerUri = new URI(hiveServer);
		this.hiveServer = "jdbc:" + hiveServer;
	}

	public URI getHiveServerUri() {
		return hiveServerUri;
	}

	public void setHiveServerUri(URI hiveServerUri) {
		this.hiveServerUri = hiveServerUri;
	}

	public String getLeftAlias() {
		return leftAlias;
	}

	public void setLeftAlias(String leftAlias) {
		this.leftAlias = leftAlias;
	}

	public String getRightAlias() {
		return rightAlias;
	}

	public void setRightAlias(String rightAlias) {
		this.rightAlias = rightAlias;
	}
	
	public String getJoinCond() {
		return joinCond;
	}

	public void setJoinCond(String joinCond) {
		this.joinCond = joinCond;
	}

	public String getReplace() {
		return replace;
	}

	public void setReplace(String replace) {
		this.replace = replace;
	}

	public String getLeftTable() {
		return leftTable;
	}

	public void setLeftTable(String leftTable) {
		// The value must be "table alias" separated by a single space, as in "orders o". Without a
		// space, temp[1] throws ArrayIndexOutOfBoundsException. This also overwrites any alias set
		// earlier through setLeftAlias.
		String[] temp = leftTable.split(" ");
		this.leftTable = temp[0];
		this.leftAlias = temp[1];
		
	}

	public String getRightTable() {
		return rightTable;
	}

	public void setRightTable(String rightTable) {
		// Like setLeftTable, this overwrites rightAlias, so setRightAlias has to be called
		// afterwards to take effect.
		String[] temp = rightTable.split(" ");
		this.rightTable = temp[0];
		this.rightAlias = temp[1];		
	}
	
	public String getWhere() {
		return where;
	}

	public void setWhere(String where) {
		this.where = where;
	}

	private String makeCaseQuery(String orgCol, String replaceCol) {
		// The arguments are replaceAll replacements, so a '$' or backslash in a column, value or
		// alias is read as replacement syntax.
		String temp = CASE_QUERY.replaceAll("\\{COL\\}", orgCol);
		temp = temp.replaceAll("\\{VALUE\\}", replaceCol);
		temp = temp.replaceAll("\\{LEFT\\}", getLeftAlias());
		// For column "price", value "r.p2" and aliases l and r, the result takes r.p2 when both
		// sides match, r.price when l.price is null, and l.price when r.price is null.
		temp = temp.replaceAll("\\{RIGHT\\}", getRightAlias());
		
		return temp;
	}
	
	private String makeReplaceQuery(List<String> colList, String[] replaceCols) {		
		StringBuilder sb = new StringBuilder();
		for (int i=0; i<colList.size();i++) {			
			// replaceCols[i] is paired by position with the i-th column of the left table, so the
			// replace list must follow the table's column order.
			String caseStr = makeCaseQuery(colList.get(i), replaceCols[i]);
			sb.append(caseStr);
			if (i != colList.size() - 1) {
				sb.append(",");
			}			
		}		
		String select = sb.toString();
		String where = getWhere();
		if (where == null) {
			where = "";
		} else {
			where = "and " + where;
		}
		// The left table is both the overwrite target and a join input.
		return String.format(REPLACE_QUERY, getLeftTable(), select, getLeftTable() + " " + getLeftAlias(), getRightTable() 
				+ " " + getRightAlias(), getJoinCond(), where);
	}
	
	public void replaceTable() throws Exception {		
		Connection conn = null;
		Statement stmt = null;		
		String query = null;		

		try {
			Class.forName(driverName);
			conn = DriverManager.getConnection(getHiveServer(), "", "");						
			// The URI path starts with '/', so substring(1) drops it to leave the database name.
			TableQuery.useDb(conn, getHiveServerUri().getPath().substring(1));			
			stmt = conn.createStatement();
						
			List<String> colList = TableQuery.showColumns(conn, getLeftTable());
			String[] replaceCols = getReplace().split(",");
			// The check is a count match only. For three columns, "a,b,c" passes and "a,b" throws.
			if (colList.size() != replaceCols.length) {
				throw new Exception("table columns != replace columns");
			}
			query = makeReplaceQuery(colList, replaceCols);
			logger.info(query);
			stmt.execute(query);						
			stmt.close();
		} catch (SQLException e) {
			// Only SQL errors log the generated query. Other exceptions propagate without it.
			logger.error("Query : " + query);
			throw e;
		} finally {
			DbUtil.closeAll(conn, stmt);			
		}
	}
}
