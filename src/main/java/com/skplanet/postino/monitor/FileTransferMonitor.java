/*
 * Service monitor extended with a count of transferred files that callers set; reset clears it
 * along with the base counters.
 */
package com.skplanet.postino.monitor;

import com.skplanet.cask.container.monitor.SimpleServiceMonitor;

public class FileTransferMonitor extends SimpleServiceMonitor implements FileTransferMonitorMBean 
{
	long fileTransfer = 0;
	
	@Override
	public long getFileTransferred() 
	{
		return fileTransfer;
	}
	
	public void setFileTransferred(long transferred)
	{
		this.fileTransfer = transferred;
	}
	
	@Override
	public void reset() 
	{
		super.reset();
		this.fileTransfer = 0;
	}

}
