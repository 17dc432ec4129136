package com.mivorio.dev385961.app439973;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimestampUtils {
	/**
	 * The current time in UTC as "yyyy-MM-dd HH:mm:ss.SSS", so that timestamps compare as strings.
	 */
	public static String getCurrentTimestamp() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date());
	}
}
