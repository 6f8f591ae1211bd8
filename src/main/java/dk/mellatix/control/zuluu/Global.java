package dk.mellatix.control.zuluu;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Global {
	/**
	 * HH is the 24-hour clock, so 01:00 and 13:00 print apart.
	 */
	public static String dateFormat = "dd-MM-yyyy HH:mm";
	private static SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat);

	/**
	 * Input is epoch milliseconds as decimal text. Non-numeric text throws NumberFormatException.
	 */
	public static String ConvertMilliSecondsToFormattedDate(String milliSeconds) {
		// Create a calendar object that will convert the date and time value in milliseconds to date. 
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(Long.parseLong(milliSeconds));
		return simpleDateFormat.format(calendar.getTime());
	}
}
