/*
 * Writes one row per file into tb_file_transfer_detail, pairing a source and a destination Hadoop
 * FileStatus under a transfer id, then commits all rows together. Each row is built by binding the
 * id and then eight columns per side, advanced through one running parameter index. The connection
 * comes from the pool named by the runtimeDb server property, resolved once when the class loads;
 * any failure rolls back and rethrows.
 */
package com.skplanet.postino.service.dao;

import com.skplanet.cask.container.ConnectionPoolRegistry;
import com.skplanet.cask.container.DBConnectionPool;
import com.skplanet.cask.container.config.ConfigReader;
import com.skplanet.cask.util.DbUtil;
import com.skplanet.cask.util.Pair;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.hadoop.fs.FileStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileTransferDetailDao {
	private static final Logger logger = LoggerFactory.getLogger(FileTransferDetailDao.class);
	private static final String CONNECTION_POOL = ConfigReader.getInstance().getServerConfig().getPropValue("runtimeDb");
	private static DBConnectionPool pool = ConnectionPoolRegistry.getInstance().getConnnectionPool(CONNECTION_POOL);

	/**
	 * The 17 placeholders are the transfer id, eight source columns and eight destination columns;
	 * begin_time and end_time are always inserted as null.
	 */
	private static String INSERT_FILE_TRANSFER_DETAIL_SQL =
			  "insert into tb_file_transfer_detail "
			+ "  (file_transfer_id, src_file_name, src_file_size,  "
			+ "src_record_count, src_mtime, src_permission, src_owner,  "
			+ "src_group, src_replication, dest_file_name, dest_file_size,  "
			+ "dest_record_count, dest_mtime, dest_permission, dest_owner,  "
			+ "dest_group, dest_replication, begin_time, end_time)  "
			+ "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, null, null)";
	
	
	/**
	 * Holds the pooled connection for the current insert call and is reassigned at the start of
	 * each call.
	 */
	private Connection conn = null;

	/**
	 * 파일 하나의 상태 값을 쿼리에 입력하고 다음 index를 반환한다.
	 */
	private Integer setStatusToPstmt(PreparedStatement pstmt, FileStatus currStatus, Integer index) throws SQLException {
		DbUtil.setValue2Pstmt(pstmt, logger, index++, currStatus.getPath().toUri().getPath());
		DbUtil.setValue2Pstmt(pstmt, logger, index++, currStatus.getLen());
		// The record count is not known from a FileStatus, so it is bound as SQL NULL.
		DbUtil.setNull2Pstmt(pstmt, logger, index++, Types.BIGINT);
		
		DbUtil.setValue2Pstmt(pstmt, logger, index++, new Timestamp(currStatus.getModificationTime()));
		DbUtil.setValue2Pstmt(pstmt, logger, index++, currStatus.getPermission().toString());
		DbUtil.setValue2Pstmt(pstmt, logger, index++, currStatus.getOwner().toString());
		DbUtil.setValue2Pstmt(pstmt, logger, index++, currStatus.getGroup().toString());
		DbUtil.setValue2Pstmt(pstmt, logger, index++, currStatus.getReplication());
		// Starting at 2, the source side fills parameters 2 through 9 and returns 10, where the
		// destination side begins.
		return index;
	}

	/**
	 * 복수개의 row를 insert하고 1회 commit한다.
	 */
	public void insert(int fileTransferId, Map<String, Pair<FileStatus, FileStatus>> fileStatusMap) throws Exception {
		PreparedStatement pstmt = null;
		conn = pool.getConnection();

		logger.debug("Query : " + INSERT_FILE_TRANSFER_DETAIL_SQL);

		try {
			pstmt = conn.prepareStatement(INSERT_FILE_TRANSFER_DETAIL_SQL, Statement.RETURN_GENERATED_KEYS);
			Set<String> keySet = fileStatusMap.keySet();
			Iterator<String> it = keySet.iterator();
			String key;
			while (it.hasNext()) {
				key = it.next();

				Pair<FileStatus, FileStatus> currPair = fileStatusMap.get(key);
				// The index restarts at 1 because the same statement is reused and every parameter
				// is rebound for each row.
				Integer index = 1;
				DbUtil.setValue2Pstmt(pstmt, logger, index++, fileTransferId);

				index = setStatusToPstmt(pstmt, currPair.first, index);
				index = setStatusToPstmt(pstmt, currPair.second, index);

				pstmt.executeUpdate();
			}

			// An empty map still reaches this commit with no rows inserted.
			conn.commit();
		} catch (Exception e) {
			DbUtil.rollback(conn, pstmt);
			logger.error("Query : " + INSERT_FILE_TRANSFER_DETAIL_SQL);
			throw e;
		} finally {
			// Runs on both the success and failure paths.
			DbUtil.closeAll(conn, pstmt);
		}
	}
}
