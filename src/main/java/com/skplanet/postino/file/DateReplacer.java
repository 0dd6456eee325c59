/*
 * Resolves the first "[TODAY n:format]" placeholder in a string to a formatted date. Strings
 * without '[' come back unchanged.
 */
package com.skplanet.postino.file;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateReplacer {

	// replaces a "[TODAY <days>:<date format>]" part with the formatted date
	public String replace(String org) throws Exception {
		int first = org.indexOf("[");
		if (first == -1) {
			return org;
		}
		first++;
		int last = org.indexOf("]");
		if (last == -1) {
			throw new Exception("format invalid ']' : " + org);
		}
		if (first >= last) {
			throw new Exception("format invalid ']' <=> '[' : " + org);
		}

		// Only the first '[' and the first ']' are used, so a second placeholder is left as it is.
		String word = org.substring(first, last);
		int semi = word.indexOf(":");
		// The text is split at the first colon, so the format itself may contain colons, as in
		// "HH:mm".
		String dateStr = word.substring(0, semi);
		String format = word.substring(semi + 1);		
		String[] dateStrArray = dateStr.split(" ");
		long curr = 0;
		if (dateStrArray[0].equals("TODAY")) {
			curr = System.currentTimeMillis();			
			int diff = 0;
			if (dateStrArray.length > 1) {				
				// The offset may be negative. For "[TODAY -1:yyyyMMdd]", diff is -1 and the date
				// is one day before now.
				diff = Integer.parseInt(dateStrArray[1].trim());
			} 
			// The multiplier is a long, so diff * 86400000L is computed in long arithmetic and
			// does not overflow int.
			Date resultDate = new Date(curr + diff * 86400000L);		
			SimpleDateFormat sdf = new SimpleDateFormat(format);
			String wantReplace = sdf.format(resultDate);
			return org.substring(0, first - 1) + wantReplace
					+ org.substring(last + 1);
		} else {
			throw new Exception("only TODAY supported");
		}
	}
}
