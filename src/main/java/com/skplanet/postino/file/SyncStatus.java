package com.skplanet.postino.file;

/**
 * The count and the total size of the files that a sync copied.
 */
public class SyncStatus {
	private long fileCount = 0;
	private long totalSize = 0;

	public void addFile(long size) {
		fileCount++;
		totalSize += size;
	}

	public long getFileCount() {
		return fileCount;
	}

	public long getTotalSize() {
		return totalSize;
	}
}
