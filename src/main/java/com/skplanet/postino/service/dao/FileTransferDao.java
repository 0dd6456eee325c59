/*
 * Records and queries file-transfer runs in tb_file_transfer. insert opens a row with stage 'pre',
 * status running and begin_time now(), and returns the generated key. updateEnd later uses that
 * key to set end_time, the final status and the description. select returns one entry per
 * transfer. selectDetail left-joins tb_file_transfer_detail and nests each transfer's detail rows
 * under it. Both build their WHERE fragment with makeQuery and then bind values in the same order.
 * Every public method takes a connection from the "postino" pool into the conn field, commits on
 * success, rolls back on SQLException and closes in finally.
 */
package com.skplanet.postino.service.dao;

import com.skplanet.cask.container.ConnectionPoolRegistry;
import com.skplanet.cask.container.DBConnectionPool;
import com.skplanet.cask.container.ServerStatus;
import com.skplanet.cask.container.ServiceRuntimeInfo;
import com.skplanet.cask.util.DbUtil;
import com.skplanet.cask.util.StringUtil;
import com.skplanet.postino.service.model.WfRequest;

import java.net.URI;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.ParseException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileTransferDao {	
	private static final Logger logger = LoggerFactory.getLogger(FileTransferDao.class);

	private static final String CONNECTION_POOL = "postino";
	/**
	 * The pool is looked up once, when the class is loaded.
	 */
	private static DBConnectionPool pool = ConnectionPoolRegistry.getInstance().getConnnectionPool(CONNECTION_POOL);

	/**
	 * Has nine placeholders. Stage is fixed to 'pre' and begin_time to the database's now(), while
	 * end_time and description start as null.
	 */
	private static String INSERT_FILE_TRANSFER_SQL = 
			"insert into tb_file_transfer " + 
					"(service_runtime_id, req_id, req_run_id, req_run_limit, req_command, source_uri, dest_uri, stage, req_option, begin_time, end_time, status, description ) " +
					"values (?, ?, ?, ?, ?, ?, ?, 'pre', ?, now(), null, ?, null)";

	/**
	 * Binds status, description and id in that order. The description is cut to its first 1000
	 * characters, and a NULL description stays NULL.
	 */
	private static String END_FILE_TRANSFER_SQL = "update tb_file_transfer set end_time = now(), status = ?, description = substring(?, 1, 1000) where file_transfer_id = ?";
	/**
	 * %s receives the fragment from makeQuery. Each condition it adds begins with "and", so it
	 * extends the join conditions already in the where clause. Rows come newest first.
	 */
	private static String SELECT_FILE_TRANSFER_WORK_SQL = 
			"select F.file_transfer_id, F.service_runtime_id, F.req_id, F.req_run_id, F.req_run_limit, F.req_command, F.source_uri, F.dest_uri, F.stage, " +
					"F.req_option, F.begin_time, F.end_time, F.status, F.description, S.server, S.port " + 
					"from tb_file_transfer F, tb_service_runtime SE, tb_server_runtime S " + 
					"where F.service_runtime_id = SE.service_runtime_id and SE.server_runtime_id = S.server_runtime_id %s " +
			 		"order by F.begin_time desc";
	/**
	 * These are the 14 F columns plus S.server and S.port, which lead the select list of both
	 * queries.
	 */
	private static final int TRANSFER_COL_COUNT = 16;
	/**
	 * Column 17 is D.file_transfer_detail_id, where the detail columns begin.
	 */
	private static final int DETAIL_COL_START_INDEX = TRANSFER_COL_COUNT + 1;
	/**
	 * The left outer join keeps transfers that have no detail rows. "where 1=1" lets the makeQuery
	 * fragment start with "and" even when it is empty.
	 */
	private static String SELECT_FILE_TRANSFER_WORK_DETAIL_SQL =

			"select F.file_transfer_id, F.service_runtime_id, F.req_id, F.req_run_id, F.req_run_limit, F.req_command, F.source_uri, F.dest_uri, F.stage, " + 
			"F.req_option, F.begin_time, F.end_time, F.status, F.description, S.server, S.port, D.file_transfer_detail_id, D.src_file_name, D.src_file_size,  " +
			"D.src_record_count, D.src_mtime, D.src_permission, D.src_owner,  " + 
			"D.src_group, D.src_replication, D.dest_file_name, D.dest_file_size,  " + 
			"D.dest_record_count, D.dest_mtime, D.dest_permission, D.dest_owner,  " + 
			"D.dest_group, D.dest_replication, D.begin_time as detail_begin_time, D.end_time as detail_end_time from  " + 
			"tb_file_transfer F left outer join tb_file_transfer_detail D " + 
			"on F.file_transfer_id = D.file_transfer_id inner join tb_service_runtime SE on  " + 
			"F.service_runtime_id = SE.service_runtime_id  " +
			"inner join tb_server_runtime S on SE.server_runtime_id = S.server_runtime_id  " +
			"where 1=1 %s " +
			"order by F.begin_time desc";


	
	/**
	 * Each public method replaces this field with a new pooled connection and closes it before
	 * returning.
	 */
	private Connection conn = null;

	/**
	 * Returns the number of rows updated, which is 0 when no row has that file_transfer_id. On an
	 * SQLException it rolls back and rethrows instead of returning.
	 */
	public  int updateEnd(int fileTransferId, ServerStatus status, String desc) throws SQLException {
		conn = pool.getConnection();
		PreparedStatement pstmt = null;
		int affected = -1;

		try {
			logger.debug("Query : " + END_FILE_TRANSFER_SQL);
			pstmt = conn.prepareStatement(END_FILE_TRANSFER_SQL);	
			DbUtil.setValue2Pstmt(pstmt, logger, 1, status.getLowerStr());
			// A null desc is bound as SQL NULL of type VARCHAR rather than passed as a Java null.
			if (desc == null) {
				DbUtil.setNull2Pstmt(pstmt, logger, 2, Types.VARCHAR);
			} else {				
				DbUtil.setValue2Pstmt(pstmt, logger, 2, desc);
			}
			DbUtil.setValue2Pstmt(pstmt, logger, 3, fileTransferId);
			affected = pstmt.executeUpdate();
			conn.commit();

		} catch (SQLException e) {
			DbUtil.rollback(conn, pstmt);
			logger.error("Query : " + END_FILE_TRANSFER_SQL);
			throw e;
		} finally {
			DbUtil.closeAll(conn, pstmt);    		
		}
		return affected;
	}

	/**
	 * Returns the generated file_transfer_id, which updateEnd takes later. It throws SQLException
	 * when no row is inserted or no key comes back, after rolling back.
	 */
	public int insert(ServiceRuntimeInfo runtimeInfo, WfRequest request, URI sourceUri, URI destUri, String option) throws SQLException {
		conn = pool.getConnection();
		PreparedStatement pstmt = null;
		ResultSet resultSet = null;
		int affected = -1;
		int newId = -1;

		try {
			logger.debug("Query : " + INSERT_FILE_TRANSFER_SQL);
			// RETURN_GENERATED_KEYS is required for getGeneratedKeys to return the new id.
			pstmt = conn.prepareStatement(INSERT_FILE_TRANSFER_SQL, Statement.RETURN_GENERATED_KEYS);
			DbUtil.setValue2Pstmt(pstmt, logger, 1, runtimeInfo.getServiceRuntimeId());
			DbUtil.setValue2Pstmt(pstmt, logger, 2, request.getId());
			DbUtil.setValue2Pstmt(pstmt, logger, 3, request.getRunId());
			DbUtil.setValue2Pstmt(pstmt, logger, 4, request.getRunLimitSec());
			DbUtil.setValue2Pstmt(pstmt, logger, 5, request.getCommand());
			DbUtil.setValue2Pstmt(pstmt, logger, 6, sourceUri.toString());
			DbUtil.setValue2Pstmt(pstmt, logger, 7, destUri.toString());

			if (option == null) {
				DbUtil.setNull2Pstmt(pstmt, logger, 8, Types.VARCHAR);
			} else {				
				DbUtil.setValue2Pstmt(pstmt, logger, 8, option);
			}

			// New rows start as running with a null end_time. This is the state that makeQuery's
			// "running" filter selects.
			DbUtil.setValue2Pstmt(pstmt, logger, 9, ServerStatus.RUNNING.getLowerStr());

			affected = pstmt.executeUpdate();

			if (affected <= 0) {				
				throw new SQLException("insert failed");
			}

			resultSet = pstmt.getGeneratedKeys();
			if (resultSet.next()) {
				newId = resultSet.getInt(1);
			} else {				
				throw new SQLException("auto id is not retievied.");
			}
			// The commit happens only after the key is read, so a missing key rolls the insert
			// back.
			conn.commit();

		} catch (SQLException e) {
			DbUtil.rollback(conn, pstmt);
			logger.error("Query : " + INSERT_FILE_TRANSFER_SQL);
			throw e;
		} finally {
			DbUtil.closeAll(conn, pstmt);    		
		}
		return newId;
	}

	/**
	 * Builds the WHERE fragment of placeholders. A non-null id returns only the id condition.
	 * Otherwise conditions are appended in the order server, reqId, reqRunId, begin, end, status.
	 * Example: server "a" with status "failed" gives "and S.server = ? and F.status = ? ".
	 */
	private String makeQuery(String server, String id, String reqId, String reqRunId, String begin, String end, String status) {
		String query = "";
		if (id != null) {
			query += "and F.file_transfer_id = ? ";
			return query;
		}

		if (server != null) {
			query += "and S.server = ? ";
		}
		if (reqId != null) {
			query += "and req_id = ? ";
		}
		if (reqRunId != null) {
			query += "and req_run_id = ? ";
		}
		if (begin != null) {
			query += "and F.begin_time > ? ";
		}
		if (end != null) {
			query += "and F.end_time <= ? ";
		}		
		// A null status or "all" adds no condition. "running" matches rows whose end_time is null
		// and adds no placeholder. Any other value becomes a bound F.status test.
		if (status != null && !status.equals(ServerStatus.ALL.getLowerStr())) {
			if (status.equals(ServerStatus.RUNNING.getLowerStr())) {
				query += "and F.end_time is null ";
			} else {
				query += "and F.status = ? ";
			}
		}

		return query;
	}

	// makeQuery 에서 "F.status = ?" 조건이 붙는 경우인지 확인
	private boolean hasStatusParam(String id, String status) {
		// Mirrors makeQuery's rules so the status value is bound only when a "F.status = ?"
		// placeholder was emitted.
		return id == null && status != null && !status.equals(ServerStatus.ALL.getLowerStr())
				&& !status.equals(ServerStatus.RUNNING.getLowerStr());
	}

	/**
	 * Returns a map of transfers filtered by the non-null arguments. begin and end are parsed with
	 * StringUtil.str2Timestamp. Values are bound with a running index in the same order makeQuery
	 * appends its placeholders. A non-numeric id makes Integer.parseInt throw
	 * NumberFormatException, which the catch does not handle, but finally still closes everything.
	 */
	public Map<String, Object> select(String server, String id, String reqId, String reqRunId, String begin, String end, String status)
			throws SQLException, ParseException {

		conn = pool.getConnection();
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		LinkedHashMap<String, Object> resultMap = new LinkedHashMap<String, Object>();
		String query = null;

		try {			
			query = makeQuery(server, id, reqId, reqRunId, begin, end, status);
			query = String.format(SELECT_FILE_TRANSFER_WORK_SQL, query);
			logger.debug("Query : " + query);
			pstmt = conn.prepareStatement(query);
			int index = 1;
			if (id != null) {
				DbUtil.setValue2Pstmt(pstmt, logger, index++, Integer.parseInt(id));
			}
			if (server != null) {
				DbUtil.setValue2Pstmt(pstmt, logger, index++, server);
			}
			if (reqId != null) {
				DbUtil.setValue2Pstmt(pstmt, logger, index++, reqId);
			}
			if (reqRunId != null) {
				DbUtil.setValue2Pstmt(pstmt, logger, index++, reqRunId);
			}
			if (begin != null) {
				DbUtil.setValue2Pstmt(pstmt, logger, index++, StringUtil.str2Timestamp(begin));
			}
			if (end != null) {
				DbUtil.setValue2Pstmt(pstmt, logger, index++, StringUtil.str2Timestamp(end));
			}
			if (hasStatusParam(id, status)) {
				// The status is lowercased before binding to match the lowercase strings stored by
				// insert and updateEnd.
				DbUtil.setValue2Pstmt(pstmt, logger, index++, status.toLowerCase());
			}

			rs = pstmt.executeQuery();
			// Rows are copied into resultMap by DbUtil.rsToMap, using the file_transfer_id column
			// as the key.
			DbUtil.rsToMap(rs, resultMap, "file_transfer_id");
			conn.commit();
		} catch (SQLException e) {
			DbUtil.rollback(conn, pstmt);
			logger.error("Query : " + query);
			throw e;
		} finally {
			if (rs != null) {
				rs.close();
			}
			DbUtil.closeAll(conn, pstmt);
		}
		return resultMap;
	}
	
	/**
	 * Groups the joined rows into one map per transfer, keyed "file_transfer_id-<id>". Each holds
	 * the 16 transfer columns plus one nested map per detail row. A new transfer entry opens
	 * whenever a row's id differs from the previous row's. The initial -2 makes the first row open
	 * one unless its id is -2. Example: rows (5,d1),(5,d2),(3,d7) give entries for 5 with details
	 * 1 and 2, then 3 with detail 7.
	 */
	private void rsToMapDetail(ResultSet rs, Map<String, Object> resultMap) throws SQLException {
		int transferId = -1;
		int prevTransferId = -2;

		Map<String, Object> transferMap = null;
		Map<String, Object> detailMap = null;

		while (rs.next()) {
			transferId = rs.getInt("file_transfer_id");	
			if (transferId != prevTransferId) {
				transferMap = new LinkedHashMap<String, Object>();
				resultMap.put("file_transfer_id-" +String.valueOf(transferId), transferMap);
				DbUtil.rsToMapWithIndex(rs, transferMap, 1, TRANSFER_COL_COUNT);
			}
			detailMap = new LinkedHashMap<String, Object>();			 
			// Copies the columns from index 17 onward, the detail part, into its own map.
			DbUtil.rsToMapWithIndex(rs, detailMap, DETAIL_COL_START_INDEX);
			// For a transfer with no details, the outer join yields NULL and getInt returns 0, so
			// a single "file_transfer_detail_id-0" entry is added.
			transferMap.put("file_transfer_detail_id-" +String.valueOf(rs.getInt("file_transfer_detail_id")), detailMap);
			prevTransferId = transferId;
		}
	}

	/**
	 * Applies the same filters and binding order as select, but returns the nested
	 * transfer-and-detail map built by rsToMapDetail.
	 */
	public Map<String, Object> selectDetail(String server, String id, String reqId, String reqRunId, String begin, String end, String status)
		throws SQLException, ParseException {

		conn = pool.getConnection();
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		LinkedHashMap<String, Object> resultMap = new LinkedHashMap<String, Object>();
		String query = null;

		try {
			query = makeQuery(server, id, reqId, reqRunId, begin, end, status);
			query = String.format(SELECT_FILE_TRANSFER_WORK_DETAIL_SQL, query);
			logger.debug("Query : " + query);
			pstmt = conn.prepareStatement(query);
			int index = 1;
			if (id != null) {
				DbUtil.setValue2Pstmt(pstmt, logger, index++, Integer.parseInt(id));
			}
			if (server != null) {
				DbUtil.setValue2Pstmt(pstmt, logger, index++, server);
			}
			if (reqId != null) {
				DbUtil.setValue2Pstmt(pstmt, logger, index++, reqId);
			}
			if (reqRunId != null) {
				DbUtil.setValue2Pstmt(pstmt, logger, index++, reqRunId);
			}
			if (begin != null) {
				DbUtil.setValue2Pstmt(pstmt, logger, index++, StringUtil.str2Timestamp(begin));
			}
			if (end != null) {
				DbUtil.setValue2Pstmt(pstmt, logger, index++, StringUtil.str2Timestamp(end));
			}
			if (hasStatusParam(id, status)) {
				DbUtil.setValue2Pstmt(pstmt, logger, index++, status.toLowerCase());
			}

			rs = pstmt.executeQuery();
			rsToMapDetail(rs, resultMap);
			conn.commit();
		} catch (SQLException e) {
			DbUtil.rollback(conn, pstmt);
			logger.error("Query : " + query);
			throw e;
		} finally {
			if (rs != null) {
				rs.close();
			}
			DbUtil.closeAll(conn, pstmt);
		}
		return resultMap;
	}	
}
