/*
 * Exposes the transferred-file count as a read-only MBean attribute.
 */
package com.skplanet.postino.monitor;

import com.skplanet.cask.container.monitor.SimpleServiceMonitorMBean;

public interface FileTransferMonitorMBean extends SimpleServiceMonitorMBean 
{
	public long getFileTransferred();
}
