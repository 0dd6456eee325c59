package com.skplanet.postino.file;

import com.skplanet.cask.util.Pair;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * Copies the files of a source folder into a folder under dest, moves them up and checks the
 * copies against their sources.
 */
public class FileSync {

	private List<FileStatus> sourceFiles(URI source) throws IOException {
		return files(FileSystemHelper.getFileSystem(source), new Path(source));
	}

	/** The files of a folder, its subfolders left out. */
	private List<FileStatus> files(FileSystem fs, Path dir) throws IOException {
		List<FileStatus> files = new ArrayList<FileStatus>();
		for (FileStatus status : fs.listStatus(dir)) {
			if (!status.isDirectory()) {
				files.add(status);
			}
		}
		return files;
	}

	/** Copies the source folder's files into dest/tempDir on Hadoop's file systems. */
	public void syncNormal(URI source, URI dest, String tempDir) throws IOException {
		FileSystem srcFs = FileSystemHelper.getFileSystem(source);
		FileSystem destFs = FileSystemHelper.getFileSystem(dest);
		Path destDir = FileSystemHelper.getPath(dest, tempDir);
		destFs.mkdirs(destDir);
		for (FileStatus file : sourceFiles(source)) {
			FileSystemHelper.copy(srcFs, file.getPath(), destFs, destDir, false, true);
		}
	}

	/** Copies the source folder's files into dest/tempDir with the FTP client on the ftp side. */
	public void syncFast(URI source, URI dest, String tempDir) throws Exception {
		boolean toFtp = dest.getScheme().equals("ftp");
		URI ftpUri = toFtp ? dest : source;
		FileSystem srcFs = FileSystemHelper.getFileSystem(source);
		FileSystem destFs = FileSystemHelper.getFileSystem(dest);
		Path destDir = FileSystemHelper.getPath(dest, tempDir);
		destFs.mkdirs(destDir);
		FTPClient ftp = FtpHelper.connect(null, ftpUri.getHost(), ftpUri.getUserInfo());
		try {
			for (FileStatus file : sourceFiles(source)) {
				Path destFile = new Path(destDir, file.getPath().getName());
				boolean done;
				if (toFtp) {
					try (InputStream in = srcFs.open(file.getPath(), FtpHelper.DEFAULT_BUFFER_SIZE)) {
						done = ftp.storeFile(destFile.toUri().getPath(), in);
					}
				} else {
					try (OutputStream out = destFs.create(destFile, true, FtpHelper.DEFAULT_BUFFER_SIZE)) {
						done = ftp.retrieveFile(file.getPath().toUri().getPath(), out);
					}
				}
				if (!done) {
					throw new IOException("ftp transfer failed : " + file.getPath() + " : " + ftp.getReplyString());
				}
			}
		} finally {
			ftp.logout();
			FtpHelper.disConnect(ftp);
		}
	}

	/** Each source file's status with its copy's in dest/tempDir, keyed by name. */
	public Map<String, Pair<FileStatus, FileStatus>> getSyncFileStatus(URI source, URI dest, String tempDir) throws IOException {
		FileSystem destFs = FileSystemHelper.getFileSystem(dest);
		Path destDir = FileSystemHelper.getPath(dest, tempDir);
		Map<String, Pair<FileStatus, FileStatus>> statusMap = new LinkedHashMap<String, Pair<FileStatus, FileStatus>>();
		for (FileStatus file : sourceFiles(source)) {
			String name = file.getPath().getName();
			// copies, so a local file's permission and owner are read now, before the copy is moved
			statusMap.put(name, new Pair<FileStatus, FileStatus>(new FileStatus(file), new FileStatus(destFs.getFileStatus(new Path(destDir, name)))));
		}
		return statusMap;
	}

	/**
	 * Moves the files of src/srcDir into dest/destDir. A copy that deletes its source moves across
	 * folders on every file system, ftp too.
	 */
	public void move(URI src, String srcDir, URI dest, String destDir) throws IOException {
		Path from = FileSystemHelper.getPath(src, srcDir);
		Path to = FileSystemHelper.getPath(dest, destDir);
		if (from.equals(to)) {
			return;
		}
		FileSystem srcFs = FileSystemHelper.getFileSystem(src);
		FileSystem destFs = FileSystemHelper.getFileSystem(dest);
		for (FileStatus file : files(srcFs, from)) {
			FileSystemHelper.copy(srcFs, file.getPath(), destFs, to, true, true);
		}
	}

	/** Deletes dest/dir; an empty dir is dest itself, which is never deleted. */
	public boolean remove(URI dest, String dir, boolean recursive) throws IOException {
		if (dir == null || dir.isEmpty()) {
			return false;
		}
		return FileSystemHelper.remove(dest, dir, recursive);
	}

	/** Counts the copies and their sizes; fails when a copy's size differs from its source's. */
	public SyncStatus checkFileStatus(Map<String, Pair<FileStatus, FileStatus>> statusMap) throws Exception {
		SyncStatus status = new SyncStatus();
		for (Map.Entry<String, Pair<FileStatus, FileStatus>> entry : statusMap.entrySet()) {
			long srcSize = entry.getValue().first.getLen();
			long destSize = entry.getValue().second.getLen();
			if (srcSize != destSize) {
				throw new Exception(String.format("file size differs : %s : source %d, dest %d", entry.getKey(), srcSize, destSize));
			}
			status.addFile(destSize);
		}
		return status;
	}
}
