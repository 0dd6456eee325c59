/*
 * Copies files between URIs with FileSync in two stages: content first lands in a timestamped temp
 * directory under the destination, then is moved up into the destination and the temp directory is
 * removed. Each transfer is recorded by FileTransferDao at start and marked END or ABNORMAL at
 * finish, with per-file details taken from the source and destination FileStatus pairs. On success
 * the file count goes to the monitor and two size messages per file go to MsgQueue. handle must
 * call validateParams first, because it fills the instance fields the copy reads.
 */
package com.skplanet.postino.service;

import com.skplanet.cask.container.ServerStatus;
import com.skplanet.cask.container.ServiceRuntimeInfo;
import com.skplanet.cask.container.config.ConfigReader;
import com.skplanet.cask.container.model.SimpleParams;
import com.skplanet.cask.container.service.SimpleService;
import com.skplanet.cask.util.Pair;
import com.skplanet.cask.util.StringUtil;
import com.skplanet.postino.file.FileSync;
import com.skplanet.postino.file.SyncStatus;
import com.skplanet.postino.monitor.FileTransferMonitor;
import com.skplanet.postino.msg.Msg;
import com.skplanet.postino.msg.MsgQueue;
import com.skplanet.postino.service.dao.FileTransferDao;
import com.skplanet.postino.service.dao.FileTransferDetailDao;
import com.skplanet.postino.service.model.WfRequest;
import com.skplanet.postino.service.model.WfResponse;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.hadoop.fs.FileStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileTransfer implements SimpleService 
{
	private Logger logger = LoggerFactory.getLogger(FileTransfer.class);
	/**
	 * Pattern runs down to milliseconds, so transfers started a millisecond apart get separate
	 * temp directories.
	 */
	private static final String TEMP_DIR_FORMAT = "yyyy-MM-dd_HH-mm-ss_SSS";
	private static final String MBEAN_CLASS_NAME = "/filetransfer";
	FileTransferMonitor mon;
	
	//request params
	private Boolean makeTempDir = true;
	private String copyType = "normal"; //normal - hadoop fs, fast - ftp client
	private URI source = null;
	private URI dest = null;
	
	public void validateParams(WfRequest request) throws Exception 
	{
		// Malformed text throws URISyntaxException before any record is written.
		this.source = new URI((String)request.getParams().get("source"));
		this.dest = new URI((String)request.getParams().get("dest"));
		
		if(this.source == null || this.dest == null)
			throw new Exception(String.format("params source or dest is null : source : (%s), dest : (%s)", this.source, this.dest));
		else
		{
			logger.info("params : source : {}", source);
			logger.info("params : dest : {}", dest);
		}
		
		// Instance fields carry over between calls; makeTempDir is replaced only when the request
		// holds it, so an omitted value keeps what the previous call on this instance left.
		if(request.getParams().get("makeTempDir") != null)
			this.makeTempDir = Boolean.parseBoolean((String)request.getParams().get("makeTempDir"));
		logger.info("params : makeTempDir : {}", makeTempDir);
		
		copyType = (String)request.getParams().get("copyType");
		if(copyType == null)
		{
			copyType = "normal";
			logger.info("copyType is null. set to {}", copyType);
		}
		logger.info("params : copyType : {}", copyType);
		
		
	}
	
	public void handle(SimpleParams request, SimpleParams response, ServiceRuntimeInfo runtimeInfo) throws Exception 
	{
		WfRequest wReq = request.getModelObjectByType();
		WfResponse wResp = new WfResponse(wReq);
		
		logger.info("Start : file service started \n request : {}", wReq);
		
		mon = (FileTransferMonitor)runtimeInfo.getMBeanObj();
		this.validateParams(wReq);
		//record the file transfer
		FileTransferDao transferDao = new FileTransferDao();
		// The record is inserted before copying, so even a failed transfer leaves a row, later
		// marked ABNORMAL with the stack trace.
		int newFileTransferId = transferDao.insert(runtimeInfo, wReq, this.source, this.dest, wReq.toString());
		
		String sourceScheme = this.source.getScheme();
		String destScheme = this.dest.getScheme();
		
		String tempDir = "";
		// With makeTempDir false, tempDir stays empty and is passed unchanged to the FileSync
		// calls below.
		if(makeTempDir == true)
		{
			SimpleDateFormat formatter = new SimpleDateFormat(TEMP_DIR_FORMAT);
			tempDir = formatter.format(new Date()) + "/";
		}
		logger.info("temp dir : {}", tempDir);
		
		long start = System.currentTimeMillis();

		try
		{

			FileSync newSync = new FileSync();
			//copy
			logger.info("Copying files....");
			// fast applies only when at least one side is ftp; any other copyType, or fast between
			// non-ftp schemes, takes the normal path.
			if (copyType != null && copyType.equals("fast") && (sourceScheme.equals("ftp") || destScheme.equals("ftp")))
				newSync.syncFast(this.source, this.dest, tempDir);
			else
				newSync.syncNormal(this.source, this.dest, tempDir);

			// The status pairs are read after the copy but before the move; they feed both the
			// detail rows and the monitor messages.
			logger.info("Copying completed....");
			//get file status before move
			Map<String, Pair<FileStatus, FileStatus>> fileStatusMap = newSync.getSyncFileStatus(this.source, this.dest, tempDir);
			
			//move
			logger.info("Moving files....");
			moveTempToDest(newSync, this.dest, tempDir);
			logger.info("Moving completed.");

			//delete temp dir
			newSync.remove(this.dest, tempDir, true);
			logger.info("temp dir deleted : {}", this.dest.getPath() + "/" + tempDir);
			
			FileTransferDetailDao transferDetailDao = new FileTransferDetailDao();
			// Detail rows are written only after the move and temp cleanup succeed.
			transferDetailDao.insert(newFileTransferId, fileStatusMap);

			//update file_transfer dao
			transferDao.updateEnd(newFileTransferId, ServerStatus.END, null);
			
			//check / update monitor values
			SyncStatus syncStatus = newSync.checkFileStatus(fileStatusMap);
			// The monitor holds the count of the latest transfer, not a running total.
			mon.setFileTransferred(syncStatus.getFileCount());
			logger.info("Copy result : total file count({}), total file size({})", syncStatus.getFileCount(), syncStatus.getTotalSize());
			sendToCis(fileStatusMap);

			wResp.setReturnCode(true);
			wResp.setReturnMessage(null);
			
		}catch(Exception e)
		{
			wResp.setReturnCode(false);
			wResp.setReturnMessage(e.getMessage());
			
			if(transferDao != null)
				transferDao.updateEnd(newFileTransferId, ServerStatus.ABNORMAL, StringUtil.exception2Str(e));
			
			// Rethrown after the record is marked, so the container sees the failure while finally
			// still attaches the failed response.
			throw e;
		}finally
		{
			response.setModelObject(wResp);
		}

		logger.info("Check copied files status : success");
		logger.info("End : file service : copy, elapsed : {} sec", (System.currentTimeMillis() - start) / 1000);
		
	}
	
	/**
	 * Source and destination are the same URI, with tempDir as the source subpath and an empty
	 * destination subpath.
	 */
	public void moveTempToDest(FileSync fileSync, URI dest, String tempDir) throws Exception
	{
		
		fileSync.move(dest, tempDir, dest, "");
		logger.info("move files : {} => {}", dest.getPath() + "/" + tempDir, dest.getPath());
	}
	
	/**
	 * Enqueues two messages per file, stamped with one epoch-second time: the source length under
	 * the prev metric and the destination length under next, each tagged with the file name.
	 * MsgQueue drops them unless sendMonitor is enabled.
	 */
	public void sendToCis(Map<String, Pair<FileStatus, FileStatus>> fileStatusMap) throws Exception
	{
		Set<String> keySet = fileStatusMap.keySet();
		Iterator<String> it = keySet.iterator();
		long currTime = System.currentTimeMillis() / 1000;
		while(it.hasNext())
		{
			String key = it.next();
			Pair<FileStatus, FileStatus> currPair = fileStatusMap.get(key);
			
			FileStatus prev = currPair.first;
			FileStatus next = currPair.second;
			
			Msg msgPrev = new Msg(ConfigReader.getInstance().getServerConfig().getPropValue("monitorHost"), "postino.filetransfer.prev", currTime, prev.getLen(), ConfigReader.getInstance().getServerConfig().getServerInfo().getName(), "postino", "filename=" + prev.getPath().getName());
			
			MsgQueue.getInstance().enqMsg(msgPrev);
			
			Msg msgNext = new Msg(ConfigReader.getInstance().getServerConfig().getPropValue("monitorHost"), "postino.filetransfer.next", currTime, next.getLen(), ConfigReader.getInstance().getServerConfig().getServerInfo().getName(), "postino", "filename=" + next.getPath().getName());
			
			MsgQueue.getInstance().enqMsg(msgNext);
		}
		
	}
}
