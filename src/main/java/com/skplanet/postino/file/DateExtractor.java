/*
 * Parses a date out of a string by position. The position and pattern come from a template such as
 * "log_[yyyyMMdd]": prepare() must run first. It records the offset of '[' and takes the text
 * inside the brackets as both the SimpleDateFormat pattern and the width of the date.
 */
package com.skplanet.postino.file;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateExtractor {
	private String form;
	private int start;
	private int length;
	private String dateFormat;

	public DateExtractor(String form) {
		this.form = form;
	}

	public void prepare() throws Exception {
		int first = form.indexOf("[");
		if (first == -1) {
			return;
		}
		first++;
		int last = form.indexOf("]");
		if (last == -1) {
			throw new Exception("format invalid ']' : " + form);
		}

		if (first >= last) {
			throw new Exception("format invalid ']' <=> '[' : " + form);
		}

		// For "log_[yyyyMMdd]", first is 5 and last is 13, so the pattern is "yyyyMMdd", the
		// length is 8 and the start is 4, which is where '[' sat.
		this.dateFormat = form.substring(first, last);
		this.length = last - first;
		this.start = first - 1;
	}

	public Date extract(String str) throws Exception {		
		// The date must sit at the same offset as '[' in the template and have exactly as many
		// characters as the pattern.
		String datePart = str.substring(this.start, this.start + this.length);		
		SimpleDateFormat sdf = new SimpleDateFormat(this.dateFormat);
		return sdf.parse(datePart);
	}
}
