package com.skplanet.postino.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;
import org.apache.hadoop.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File operations on Hadoop's FileSystem API, for any scheme it serves (file://, hdfs://,
 * ftp://user:password@host/path). A folder name "" means the URI's folder itself.
 */
public class FileSystemHelper {
	private static Logger logger = LoggerFactory.getLogger(FileSystemHelper.class);

	public static Configuration getConf() {
		Configuration conf = new Configuration();
		conf.set("fs.ftp.data.connection.mode", "PASSIVE_LOCAL_DATA_CONNECTION_MODE");
		return conf;
	}

	public static FileSystem getFileSystem(URI uri) throws IOException {
		return FileSystem.get(uri, getConf());
	}

	public static Path getPath(URI uri, String dir) {
		Path path = new Path(uri);
		return dir == null || dir.isEmpty() ? path : new Path(path, dir);
	}

	public static FileStatus[] listFiles(URI uri, PathFilter filter) throws IOException {
		return getFileSystem(uri).listStatus(new Path(uri), filter);
	}

	public static boolean mkdir(URI uri, String dir) throws IOException {
		return getFileSystem(uri).mkdirs(getPath(uri, dir));
	}

	/** Copies src/name into the folder dest/dir under the same name. */
	public static boolean copy(URI src, String name, URI dest, String dir, boolean deleteSource, boolean overwrite) throws IOException {
		return copy(getFileSystem(src), getPath(src, name), getFileSystem(dest), getPath(dest, dir), deleteSource, overwrite);
	}

	public static boolean copy(FileSystem srcFs, Path src, FileSystem destFs, Path destDir, boolean deleteSource, boolean overwrite) throws IOException {
		return FileUtil.copy(srcFs, src, destFs, new Path(destDir, src.getName()), deleteSource, overwrite, srcFs.getConf());
	}

	/** The URI's path as the FTP server names it. */
	public static String getRelative(URI uri) {
		return uri.getPath();
	}

	public static boolean remove(URI uri, String name, boolean recursive) throws IOException {
		return getFileSystem(uri).delete(getPath(uri, name), recursive);
	}

	/**
	 * The names in dest that match the regex name and, when moreThan is set, were last modified
	 * more than moreThan days ago. They are deleted only when remove is true.
	 */
	public static List<String> remove(URI dest, String moreThan, String name, Boolean remove) throws IOException {
		FileSystem fs = getFileSystem(dest);
		long base = moreThan == null ? Long.MAX_VALUE : System.currentTimeMillis() - Long.parseLong(moreThan) * 86400 * 1000;
		List<String> removed = new ArrayList<String>();
		for (FileStatus status : fs.listStatus(new Path(dest))) {
			String fileName = status.getPath().getName();
			if (fileName.matches(name) && status.getModificationTime() < base) {
				removed.add(fileName);
				if (remove) {
					logger.info("file removed : {}", status.getPath());
					fs.delete(status.getPath(), true);
				} else {
					logger.info("file will be removed : {}", status.getPath());
				}
			}
		}
		return removed;
	}

	/** Writes the files of srcDir, in name order, one after another into destDir/destFile. */
	public static void copyMerge(URI srcDir, URI destDir, String destFile) throws IOException {
		FileSystem srcFs = getFileSystem(srcDir);
		FileStatus[] files = srcFs.listStatus(new Path(srcDir));
		Arrays.sort(files);
		try (OutputStream out = getFileSystem(destDir).create(getPath(destDir, destFile), false)) {
			for (FileStatus file : files) {
				if (!file.isDirectory()) {
					try (InputStream in = srcFs.open(file.getPath())) {
						IOUtils.copyBytes(in, out, FtpHelper.DEFAULT_BUFFER_SIZE, false);
					}
				}
			}
		}
	}
}
