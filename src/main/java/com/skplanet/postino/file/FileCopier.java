/*
 * Copies data files that have a matching "check" marker file from a source location to a
 * destination. The settings arrive as strings through setters. validate() checks them, then
 * checknCopy() does the work. checknCopy resolves TODAY placeholders in source and dest and lists
 * check files in source. For each one it derives the data file name, can back up both files into a
 * "backup" subdirectory of source, copies the data file, and can copy the check file. For ftp
 * destinations it applies chmod after creating the directory and after each copy.
 */
package com.skplanet.postino.file;

import java.net.URI;

import org.apache.hadoop.fs.FileStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileCopier {
	private Logger logger = LoggerFactory.getLogger(FileCopier.class);
	
	private static final String BACKUP_DIR = "backup";
	
	private String source;
	private String dest;
	private String checkFile;
	private String removeSource;
	private String copyCheckFile;
	private String backup;
	private String permission;
	
	public String getPermission() {
		return permission;
	}

	/**
	 * A null permission becomes "755". The value is used only for chmod on ftp destinations.
	 */
	public void setPermission(String permission) {
		if (permission == null) {
			this.permission = "755";
		} else {
			this.permission = permission;
		}
	}

	public String getBackup() {
		return backup;
	}

	public void setBackup(String backup) {
		this.backup = backup;
	}

	public String getCopyCheckFile() {
		return copyCheckFile;
	}

	public void setCopyCheckFile(String copyCheckFile) {
		this.copyCheckFile = copyCheckFile;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) throws Exception {
		this.source = source;
	}

	public String getDest() {
		return dest;
	}

	public void setDest(String dest) throws Exception {
		this.dest = dest;
	}

	public String getCheckFile() {
		return checkFile;
	}

	public void setCheckFile(String checkFile) {
		this.checkFile = checkFile;
	}

	public String getRemoveSource() {
		return removeSource;
	}

	public void setRemoveSource(String removeSource) {
		this.removeSource = removeSource;
	}

	/**
	 * checkFile and permission are not required. A null checkFile makes CheckPathFilter fall back
	 * to its default pattern.
	 */
	public void validate() throws Exception {
		if (source == null) {
			throw new Exception("source is null");
		}
		if (dest == null) {
			throw new Exception("dest is null");
		}
		if (copyCheckFile == null) {
			throw new Exception("copyCheckFile is null");
		}
		if (removeSource == null) {
			throw new Exception("removeSource is null");
		}
		if (backup == null) {
			throw new Exception("backup is null");
		}
	}

	public void checknCopy() throws Exception {
		DateReplacer replacer = new DateReplacer();

		String source = replacer.replace(getSource());		
		String dest = replacer.replace(getDest());		

		URI sourceUri = new URI(source);
		URI destUri = new URI(dest);
		// complete.TRIP_COURS.chk
		FileStatus[] checkFiles = FileSystemHelper.listFiles(sourceUri, new CheckPathFilter(checkFile));
		int size = checkFiles.length;
		logger.info("source dir : {}", sourceUri.getPath());
		// check complete.TRIP_COURS.chk -> get TRIP_COURS

		// remove if removeSource is true
		boolean removeSource = Boolean.parseBoolean(getRemoveSource());
		boolean copyCheckFile = Boolean.parseBoolean(getCopyCheckFile());
		boolean backup = Boolean.parseBoolean(getBackup());
		if (backup) {
			// The backup directory is created once, before the loop, so every backup copy has a
			// target.
			FileSystemHelper.mkdir(sourceUri, BACKUP_DIR);			
		}
		FileSystemHelper.mkdir(destUri, "");
		if (destUri.getScheme().equals("ftp")) {			
			FtpHelper.chmodFtp(destUri, "", permission);
			logger.info("chmod {} : {}",permission, destUri.getPath());
		}
		for (int i = 0; i < size; i++) {
			FileStatus curr = checkFiles[i];
			// A directory whose name matches the pattern is skipped.
			if (!curr.isDir()) {
				// For "complete.a.b.chk" this yields "a.b".
				String fileName = getFileNameFromCheckFile(curr.getPath().getName());
				logger.info("check file : {} => {}",curr.getPath().getName(), fileName);
				// backup files
				if (backup) {
					logger.info("backup : {}, {} => {}",fileName, curr.getPath().getName(), BACKUP_DIR);
					// The backup copies pass false for the removal flag, so the source files are
					// still there for the copy to dest below.
					FileSystemHelper.copy(sourceUri, fileName, sourceUri, BACKUP_DIR, false, true);
					FileSystemHelper.copy(sourceUri, curr.getPath().getName(), sourceUri, BACKUP_DIR, false, true);
				}
				
				// copy checked files to dest
				boolean copy = FileSystemHelper.copy(sourceUri, fileName, destUri, "", removeSource, true);
				logger.info("copy file({}) : {} => {}",copy, fileName, destUri.getPath().toString());
				if (destUri.getScheme().equals("ftp")) {
					FtpHelper.chmodFtp(destUri, fileName, permission);	
					logger.info("chmod {} : {}",permission, fileName);
				}
				
				// just copy check files
				if (copyCheckFile) {					
					// The check file gets the same removeSource flag as its data file.
					copy = FileSystemHelper.copy(sourceUri, curr.getPath()
							.getName(), destUri, "", removeSource, true);
					logger.info("copy file({}) : {} => {}",copy, curr.getPath().getName(), destUri.getPath().toString());
					if (destUri.getScheme().equals("ftp")) {
						FtpHelper.chmodFtp(destUri, curr.getPath()
							.getName(), permission);
						logger.info("chmod {} : {}",permission, curr.getPath().getName());						
					}
				}
			}
		}
	}

	// the data file name is the part between the first and the last dot
	public static String getFileNameFromCheckFile(String checkFilePath) {
		// With exactly one dot, as in "x.chk", prefix equals suffix and the result is empty. With
		// no dot, substring(0, -1) throws StringIndexOutOfBoundsException.
		int prefix = checkFilePath.indexOf(".");
		int suffix = checkFilePath.lastIndexOf(".");
		return checkFilePath.substring(prefix + 1, suffix);
	}
}
