package com.skplanet.cask.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * Stand-in for the service container's API: string helpers.
 */
public class StringUtil {
	public static final String TIMESTAMP_FORMAT = "yyyyMMddHHmmss";

	public static String exception2Str(Throwable e) {
		StringWriter writer = new StringWriter();
		e.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

	/** The last folder name of a path: "/warehouse/t1/" gives "t1". */
	public static String getLastDir(String path) {
		String trimmed = path.replaceAll("/+$", "");
		return trimmed.substring(trimmed.lastIndexOf('/') + 1);
	}

	/** A time written as yyyyMMddHHmmss. */
	public static Timestamp str2Timestamp(String str) throws ParseException {
		return new Timestamp(new SimpleDateFormat(TIMESTAMP_FORMAT).parse(str).getTime());
	}
}
