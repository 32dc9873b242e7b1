/*
 * Formats the default time zone's current offset, daylight saving included, as a sign plus
 * two-digit whole hours.
 */
package analytics.events;

import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class TimeZoneUtils
{
	public static String getTimeZoneOffset()
    { 
    	TimeZone tz = TimeZone.getDefault();
    	GregorianCalendar greogorianCalendar = new GregorianCalendar(tz);
    	long milliSecondsTime = greogorianCalendar.getTimeInMillis();
		int timeZoneOffset = tz.getOffset(milliSecondsTime);
		
		String timeZoneString = (timeZoneOffset >= 0) ? "+" : "-";
		
		// Integer division drops minutes: +5:30 (19800000 ms) gives "+05", and -0:30 gives "-00".
		String offset = String.format(Locale.getDefault(), "%02d", Math.abs(timeZoneOffset / 3600000));

		return timeZoneString+offset;
    }
}
