/*
 * Dumps each Hive table location listed in the request's "hiveTable" parameter into one ".dmp"
 * file per table under the "dest" URI. handle first calls validateParams. It parses dest into the
 * instance field dest and copies the table strings into a local list. The loop later reads that
 * field, so validateParams must run first. For each table it deletes any existing target file and
 * then merges the table's files into it with FileSystemHelper.copyMerge. The WfResponse is
 * attached to the response in every outcome, and failures are recorded before being rethrown.
 */
package com.skplanet.postino.service;

import com.skplanet.cask.container.ServiceRuntimeInfo;
import com.skplanet.cask.container.model.SimpleParams;
import com.skplanet.cask.container.service.SimpleService;
import com.skplanet.cask.util.StringUtil;
import com.skplanet.postino.file.FileSystemHelper;
import com.skplanet.postino.service.model.WfRequest;
import com.skplanet.postino.service.model.WfResponse;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HiveDump implements SimpleService {
	private Logger logger = LoggerFactory.getLogger(HiveDump.class);
	static final private String FILE_EXT = ".dmp";
	private URI dest = null;
	
	public HiveDump() {
	}

	@SuppressWarnings("unchecked")
	public void validateParams(WfRequest request, List<String> hiveTables) throws Exception {
		List<Object> tables = (List<Object>)request.getParams().get("hiveTable");
		this.dest = new URI((String)request.getParams().get("dest"));

		if (tables == null || this.dest == null) {
			throw new Exception(String.format("params source or dest is null : hiveTables.size : (%s), dest : (%s)",tables == null ? 0 : tables.size(),this.dest));	
		}

		Iterator<Object> it = tables.iterator();
		while (it.hasNext()) {
			String curr = (String)it.next();
			logger.info("params : hive table : {}", curr);
			hiveTables.add(curr);
		}
		
		logger.info("params : dest : {}", this.dest);

	}

	@SuppressWarnings("unused")
	@Override
	public void handle(SimpleParams request, SimpleParams response, ServiceRuntimeInfo runtimeInfo) throws Exception {
		WfRequest wReq = request.getModelObjectByType();
		WfResponse wResp = new WfResponse(wReq);

		logger.info("Start : hive table dump service started \n request : {}", wReq);
		long start = System.currentTimeMillis();
		
		int count = 0;

		try {
			List<String> hiveTables = new ArrayList<String>();
			validateParams(wReq,hiveTables);
			URI currUri = null;
			String tableName = null;
			String currTable = null;

			Iterator<String> it = hiveTables.iterator();
			
			logger.info("Dumping tables.. ");

			while (it.hasNext()) {
				currTable = it.next();
				currUri = new URI(currTable);
				tableName = StringUtil.getLastDir(currUri.getPath());
				// The target file name is the name StringUtil.getLastDir takes from the table
				// URI's path, with ".dmp" appended.
				String destFile = tableName + FILE_EXT;
				
				logger.info("dump table.. {} => {}",currUri.getPath(), dest.getPath()+"/"+destFile );
				
				// Deleting any previous dump first means copyMerge always writes a fresh file. The
				// delete result is only logged, so a missing old file does not stop the dump.
				boolean delete = FileSystemHelper.remove(this.dest, destFile, false);
				logger.info("remove file : {}, {}",delete, destFile);
				
				FileSystemHelper.copyMerge(currUri, dest, destFile);

				// count is the number of tables copied before the loop ends or an exception leaves
				// it.
				count++;
			}
			logger.info("Dumping completed....");
			
			wResp.setReturnCode(true);
			wResp.setReturnMessage(null);

		} catch (Exception e) {
			wResp.setReturnCode(false);
			wResp.setReturnMessage(e.getMessage());
			throw e;
		} finally {
			// The response model is attached even when the exception is rethrown, so the caller
			// still receives returnCode false and the message.
			response.setModelObject(wResp);
		}
		// This line is reached only on success. The integer division truncates, so a run of 1999
		// ms is logged as 1 sec.
		logger.info("End : dump hive tables : files count : {}, elapsed : {} sec", count, (System.currentTimeMillis()-start)/1000);
	}
}
