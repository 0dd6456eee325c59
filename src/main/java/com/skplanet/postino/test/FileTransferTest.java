package com.skplanet.postino.test;

import static com.skplanet.postino.test.ServiceTests.call;
import static com.skplanet.postino.test.ServiceTests.container;
import static com.skplanet.postino.test.ServiceTests.get;
import static com.skplanet.postino.test.ServiceTests.params;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.skplanet.postino.file.FileSystemHelper;
import com.skplanet.postino.monitor.FileTransferMonitor;
import com.skplanet.postino.service.dao.FileTransferDao;
import com.skplanet.postino.service.model.WfRequest;
import com.skplanet.postino.service.model.WfResponse;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.apache.hadoop.fs.FileStatus;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileTransferTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File source() throws Exception {
		File source = tmp.newFolder("source");
		Files.write(new File(source, "a.txt").toPath(), "aaaa".getBytes());
		Files.write(new File(source, "b.txt").toPath(), "bbbbbbbbbb".getBytes());
		return source;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> only(Map<String, Object> map) {
		assertEquals(map.toString(), 1, map.size());
		return (Map<String, Object>) map.values().iterator().next();
	}

	@Test
	public void transfersThroughTempDirAndRecordsIt() throws Exception {
		File dest = tmp.newFolder("dest");
		Files.write(new File(dest, "keep.txt").toPath(), "k".getBytes());
		String reqId = "ft-" + System.nanoTime();
		String source = source().toURI().toString();
		for (String makeTempDir : new String[] {"false", "true"}) {
			WfResponse resp = call("/filetransfer", reqId + makeTempDir, params("source", source, "dest", dest.toURI().toString(),
					"makeTempDir", makeTempDir));
			assertTrue(resp.getReturnMessage(), resp.getReturnCode());
			String[] copied = dest.list((d, n) -> !n.startsWith("."));
			Arrays.sort(copied);
			assertArrayEquals(new String[] {"a.txt", "b.txt", "keep.txt"}, copied);
		}
		reqId += "true";
		assertEquals(2, ((FileTransferMonitor) container().getRuntimeInfo("/filetransfer").getMBeanObj()).getFileTransferred());

		Map<String, Object> transfer = only(get("/filetransferwork", "reqid=" + reqId + "&status=end&detail=true"));
		assertEquals("end", transfer.get("status"));
		long[] sizes = transfer.entrySet().stream().filter(e -> e.getKey().startsWith("file_transfer_detail_id-"))
				.mapToLong(e -> ((Number) ((Map<?, ?>) e.getValue()).get("dest_file_size")).longValue()).sorted().toArray();
		assertArrayEquals(new long[] {4, 10}, sizes);
		assertEquals(1, get("/filetransferwork", "reqid=" + reqId + "&status=all").size());
		assertEquals(0, get("/filetransferwork", "reqid=" + reqId).size());
	}

	@Test
	public void listsRunningTransfers() throws Exception {
		WfRequest req = new WfRequest();
		req.setId("ft-" + System.nanoTime());
		URI uri = tmp.getRoot().toURI();
		new FileTransferDao().insert(container().getRuntimeInfo("/filetransfer"), req, uri, uri, null);
		assertEquals(null, only(get("/filetransferwork", "reqid=" + req.getId() + "&status=running")).get("end_time"));
		assertEquals(0, get("/filetransferwork", "reqid=" + req.getId() + "&status=end").size());
	}

	@Test
	public void fastCopyToFtp() throws Exception {
		URI dest = new URI(ServiceTests.FTP + "/ft" + System.nanoTime());
		WfResponse resp = call("/filetransfer", "ft-fast", params("source", source().toURI().toString(), "dest", dest.toString(),
				"copyType", "fast"));
		assertTrue(resp.getReturnMessage(), resp.getReturnCode());
		FileStatus[] copied = FileSystemHelper.listFiles(dest, p -> true);
		assertEquals(2, copied.length);
		assertEquals(14, Arrays.stream(copied).mapToLong(FileStatus::getLen).sum());
	}

	@Test
	public void missingSourceEndsAbnormal() throws Exception {
		String reqId = "ft-" + System.nanoTime();
		WfResponse resp = call("/filetransfer", reqId, params("source", new File(tmp.getRoot(), "none").toURI().toString(),
				"dest", tmp.getRoot().toURI().toString()));
		assertFalse(resp.getReturnCode());
		Map<String, Object> transfer = only(get("/filetransferwork", "reqid=" + reqId + "&status=abnormal"));
		assertTrue(String.valueOf(transfer.get("description")).contains("FileNotFoundException"));
	}
}
