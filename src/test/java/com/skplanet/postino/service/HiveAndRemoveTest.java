package com.skplanet.postino.service;

import static com.skplanet.postino.test.ServiceTests.call;
import static com.skplanet.postino.test.ServiceTests.params;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.skplanet.cask.container.config.ConfigReader;
import com.skplanet.postino.service.model.WfResponse;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HiveAndRemoveTest {
	private static final String HIVE = "hive://127.0.0.1:10000/postino_hive";
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static List<String> query(String sql) throws Exception {
		List<String> rows = new ArrayList<String>();
		try (Connection conn = DriverManager.getConnection(ConfigReader.getInstance().getServerConfig().getPropValue("hiveDb"));
				Statement stmt = conn.createStatement()) {
			if (stmt.execute(sql)) {
				ResultSet rs = stmt.getResultSet();
				while (rs.next()) {
					rows.add(rs.getString(1));
				}
			}
		}
		return rows;
	}

	@Before
	public void schema() throws Exception {
		query("drop schema if exists postino_hive cascade; create schema postino_hive");
	}

	@Test
	public void replacesLeftTableByFullOuterJoin() throws Exception {
		query("create table postino_hive.lt (k int, v int); insert into postino_hive.lt values (1, 10), (2, 20);"
				+ "create table postino_hive.rt (k int, v int); insert into postino_hive.rt values (2, 5), (3, 30)");
		WfResponse resp = call("/replacetable", "rt", params("hiveServer", HIVE, "leftTable", "lt l", "rightTable", "rt r",
				"joinCond", "l.k = r.k", "replace", "l.k,l.v+r.v"));
		assertTrue(resp.getReturnMessage(), resp.getReturnCode());
		assertEquals(Arrays.asList("1:10", "2:25", "3:30"), query("select k || ':' || v from postino_hive.lt order by k"));

		resp = call("/replacetable", "rt", params("hiveServer", HIVE, "leftTable", "lt l", "rightTable", "rt r",
				"joinCond", "l.k = r.k", "replace", "l.k"));
		assertFalse(resp.getReturnCode());
		assertEquals("table columns != replace columns", resp.getReturnMessage());
	}

	@Test
	public void dropsOldTablesOnlyWhenRemoveIsTrue() throws Exception {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
		String old = "t_" + format.format(new Date(System.currentTimeMillis() - 10 * 86400000L));
		String recent = "t_" + format.format(new Date());
		query("create table postino_hive." + old + " (k int); create table postino_hive." + recent + " (k int);"
				+ "create table postino_hive.other (k int)");
		for (String remove : new String[] {"false", "true"}) {
			WfResponse resp = call("/removefiles", "rm", params("dest", HIVE, "name", "t_.*", "nameFormat", "t_[yyyyMMdd]",
					"moreThan", "3", "remove", remove));
			assertTrue(resp.getReturnMessage(), resp.getReturnCode());
			assertEquals(Arrays.asList(old), resp.getResults().get("target"));
		}
		assertEquals(Arrays.asList("other", recent), query("select table_name from information_schema.tables "
				+ "where table_schema = 'postino_hive' order by 1"));
	}

	@Test
	public void removesOldFilesByName() throws Exception {
		File dir = tmp.newFolder("logs");
		for (String name : new String[] {"old.log", "new.log", "old.txt"}) {
			Files.write(new File(dir, name).toPath(), name.getBytes());
		}
		long tenDaysAgo = System.currentTimeMillis() - 10 * 86400000L;
		new File(dir, "old.log").setLastModified(tenDaysAgo);
		new File(dir, "old.txt").setLastModified(tenDaysAgo);
		WfResponse resp = call("/removefiles", "rm", params("dest", dir.toURI().toString(), "name", ".*\\.log",
				"moreThan", "3", "remove", "true"));
		assertTrue(resp.getReturnMessage(), resp.getReturnCode());
		assertEquals(Arrays.asList("old.log"), resp.getResults().get("target"));
		assertFalse(new File(dir, "old.log").exists());
		assertTrue(new File(dir, "new.log").exists());

		resp = call("/removefiles", "rm", params("dest", dir.toURI().toString(), "name", ".*", "nameFormat", "[yyyyMMdd]", "remove", "true"));
		assertFalse(resp.getReturnCode());
		assertEquals("nameFormat not supported for files", resp.getReturnMessage());
		assertTrue(new File(dir, "new.log").exists());
	}

	@Test
	public void resolvesTheDatePartOfDest() throws Exception {
		File dir = tmp.newFolder(new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() - 86400000L)));
		Files.write(new File(dir, "a.log").toPath(), "a".getBytes());
		WfResponse resp = call("/removefiles", "rm", params("dest", tmp.getRoot().toURI() + "[TODAY -1:yyyyMMdd]", "name", ".*",
				"remove", "true"));
		assertTrue(resp.getReturnMessage(), resp.getReturnCode());
		assertEquals(Arrays.asList("a.log"), resp.getResults().get("target"));
		assertFalse(new File(dir, "a.log").exists());
	}

	@Test
	public void dumpsEachTableFolderIntoOneFile() throws Exception {
		File dest = tmp.newFolder("dump");
		Files.write(new File(dest, "t1.dmp").toPath(), "older dump".getBytes());
		List<String> tables = new ArrayList<String>();
		for (String table : new String[] {"t1", "t2"}) {
			File dir = tmp.newFolder("warehouse", table);
			Files.write(new File(dir, "part-00000").toPath(), (table + "-0\n").getBytes());
			Files.write(new File(dir, "part-00001").toPath(), (table + "-1\n").getBytes());
			tables.add(dir.toURI().toString());
		}
		WfResponse resp = call("/hivedump", "dump", params("hiveTable", tables, "dest", dest.toURI().toString()));
		assertTrue(resp.getReturnMessage(), resp.getReturnCode());
		assertEquals("t1-0\nt1-1\n", new String(Files.readAllBytes(new File(dest, "t1.dmp").toPath())));
		assertEquals("t2-0\nt2-1\n", new String(Files.readAllBytes(new File(dest, "t2.dmp").toPath())));
	}
}
