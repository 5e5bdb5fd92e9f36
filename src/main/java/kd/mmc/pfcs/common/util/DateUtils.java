package kd.mmc.pfcs.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date helpers.
 */
public class DateUtils {

	/** Parses text with the format; null when the text is null or does not parse. */
	public static Date parseDate(String text, SimpleDateFormat format) {
		if (text == null) {
			return null;
		}
		try {
			return format.parse(text);
		} catch (ParseException e) {
			return null;
		}
	}
}
