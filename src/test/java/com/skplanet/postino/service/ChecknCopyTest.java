package com.skplanet.postino.service;

import static com.skplanet.postino.test.ServiceTests.call;
import static com.skplanet.postino.test.ServiceTests.params;
import static com.skplanet.postino.test.ServiceTests.startBatch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.skplanet.postino.file.FileSystemHelper;
import com.skplanet.postino.service.model.WfResponse;
import com.skplanet.postino.test.ServiceTests;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import org.apache.hadoop.fs.FileStatus;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ChecknCopyTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File source(String name) throws Exception {
		File source = tmp.newFolder(name);
		for (String file : new String[] {"complete.A.chk", "A", "complete.B.chk", "B", "stray"}) {
			Files.write(new File(source, file).toPath(), file.getBytes());
		}
		return source;
	}

	private static String[] list(File dir) {
		String[] names = dir.list((d, n) -> !n.startsWith(".") && new File(d, n).isFile());
		Arrays.sort(names);
		return names;
	}

	@Test
	public void copiesCheckedFilesWithBackupAndRemovesSources() throws Exception {
		String yesterday = new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() - 86400000L));
		File source = source("in_" + yesterday);
		File dest = new File(tmp.getRoot(), "out");
		WfResponse resp = call("/checkncopy", "cnc", params("source", tmp.getRoot().toURI() + "in_[TODAY -1:yyyyMMdd]",
				"dest", dest.toURI().toString(), "removeSource", "true", "copyCheckFile", "true", "backup", "true"));
		assertTrue(resp.getReturnMessage(), resp.getReturnCode());
		String[] copied = {"A", "B", "complete.A.chk", "complete.B.chk"};
		assertArrayEquals(copied, list(dest));
		assertArrayEquals(copied, list(new File(source, "backup")));
		assertArrayEquals(new String[] {"stray"}, list(source));
	}

	@Test
	public void copiesToFtpWithPermission() throws Exception {
		URI dest = new URI(ServiceTests.FTP + "/cnc" + System.nanoTime());
		WfResponse resp = call("/checkncopy", "cnc", params("source", source("in").toURI().toString(), "dest", dest.toString(),
				"removeSource", "false", "copyCheckFile", "false", "backup", "false", "permission", "640"));
		assertTrue(resp.getReturnMessage(), resp.getReturnCode());
		Map<String, String> copied = new TreeMap<String, String>();
		for (FileStatus status : FileSystemHelper.listFiles(dest, p -> true)) {
			copied.put(status.getPath().getName(), status.getPermission().toString());
		}
		assertEquals("{A=rw-r-----, B=rw-r-----}", copied.toString());

		resp = call("/checkncopy", "cnc", params("source", tmp.getRoot().toURI().toString(),
				"removeSource", "false", "copyCheckFile", "false", "backup", "false"));
		assertFalse(resp.getReturnCode());
		assertEquals("dest is null", resp.getReturnMessage());
	}

	@Test
	public void batchCopiesFromSettings() throws Exception {
		File dest = new File(tmp.getRoot(), "out");
		String[][] settings = {{"cncSource", source("in").toURI().toString()}, {"cncDest", dest.toURI().toString()},
				{"cncRemoveSource", "false"}, {"cncCopyCheckFile", "false"}, {"cncBackup", "false"}};
		for (String[] setting : settings) {
			System.setProperty(setting[0], setting[1]);
		}
		Thread batch = startBatch(new ChecknCopyBatch(), "/checkncopybatch", 100);
		for (int i = 0; i < 100 && !new File(dest, "B").exists(); i++) {
			Thread.sleep(100);
		}
		batch.interrupt();
		batch.join();
		for (String[] setting : settings) {
			System.clearProperty(setting[0]);
		}
		assertArrayEquals(new String[] {"A", "B"}, list(dest));
	}
}
