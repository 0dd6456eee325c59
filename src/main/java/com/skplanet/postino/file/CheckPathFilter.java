/*
 * Accepts Hadoop paths whose file name matches a regular expression, given or, when null, the
 * default pattern for names like "complete.X.chk".
 */
package com.skplanet.postino.file;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;

public class CheckPathFilter implements PathFilter {
	private String CHECK_FILE_REGEX = "^complete\\..*\\.chk$";
	private String regex;
	public CheckPathFilter(String regex) {
		if (regex == null) {
			this.regex = CHECK_FILE_REGEX;
		} else {
			this.regex = regex;
		}
	}
	@Override
	public boolean accept(Path path) {
		return path.getName().matches(this.regex);
	}
}
