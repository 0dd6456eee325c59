package com.skplanet.postino.test;

import com.skplanet.cask.test.Runner;

public class Main {

	/**
	 * Test suites 실행기
	 */
	public static void main(String[] args) throws Exception {
		// Server home is initialised before any suite runs.
		Runner.initServerHome();
		runAll();
		
		//테스트 결과를 테스트 결과 파일에 남긴다.
		Runner.produceTestResult();
	}
	
	/**
	 * File 테스트를 위한 테스트 케이스 class들을 나열하는 메소드
	 */
	public static Class<?>[] fileTest() {
		// Classes listed here make up the File test suite.
		return new Class<?>[] {
			FileTransferTest.class
		};
	}

	/**
	 * 전체 테스트 케이스 class들을 나열하는 메소드
	 */
	public static void runAll() throws Exception {
		Runner.setTestSuitesName("Postino test");

		Runner.runTest("File test", fileTest());
	}
}
