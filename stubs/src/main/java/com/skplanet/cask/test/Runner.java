package com.skplanet.cask.test;

import java.io.File;
import java.io.PrintWriter;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Stand-in for the service container's test runner: runs JUnit 4 suites and writes their results
 * to test-result.txt under the server home (system property server.home, else the working folder).
 */
public class Runner {
	private static File serverHome;
	private static String suitesName;
	private static final StringBuilder report = new StringBuilder();
	private static int passed = 0;
	private static int failed = 0;

	public static void initServerHome() {
		serverHome = new File(System.getProperty("server.home", System.getProperty("user.dir")));
		serverHome.mkdirs();
	}

	public static void setTestSuitesName(String name) {
		suitesName = name;
		report.append(name).append('\n');
	}

	public static void runTest(String name, Class<?>[] classes) {
		Result result = JUnitCore.runClasses(classes);
		passed += result.getRunCount() - result.getFailureCount();
		failed += result.getFailureCount();
		report.append(String.format("%s: %d run, %d failed%n", name, result.getRunCount(), result.getFailureCount()));
		for (Failure failure : result.getFailures()) {
			report.append(failure.getTestHeader()).append(": ").append(failure.getTrace()).append('\n');
		}
	}

	public static void produceTestResult() throws Exception {
		report.append(String.format("%s: %d passed, %d failed%n", suitesName.replace(' ', '_'), passed, failed));
		File file = new File(serverHome, "test-result.txt");
		try (PrintWriter writer = new PrintWriter(file, "UTF-8")) {
			writer.print(report);
		}
		System.out.print(report);
	}
}
