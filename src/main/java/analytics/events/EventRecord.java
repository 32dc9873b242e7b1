/*
 * Holds one event's parameters as a JSON object, plus a level and a start time that duration
 * events use. The constructor stamps the creation time twice, as an epoch-milliseconds string and
 * as local wall-clock text. The add*Param methods put values into params and log failures instead
 * of throwing.
 */
package analytics.events;

import com.kidoz.sdk.api.general.utils.SDKLogger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class EventRecord
{	
	public final String tag = EventRecord.class.getName();
	/**
	 * Serialized by EventBulk under EventParams; the other fields stay local.
	 */
	public JSONObject params;
	/**
	 * Read only by endEventWithDuration to filter the finished duration event.
	 */
	public int level;
	public long startTime;
	
	public EventRecord()
	{
		params = new JSONObject();
		String logTimeUTCString;
		String logTimeLocalString;
		
        // Two-digit year, 24-hour clock, in the device's default time zone.
        SimpleDateFormat logTimeDateObj = new SimpleDateFormat("yy-MM-dd HH:mm:ss",Locale.getDefault());
        logTimeDateObj.setTimeZone(TimeZone.getDefault());
        
        startTime = System.currentTimeMillis();
        // LogTimeUTC is epoch milliseconds as a string, so it does not depend on time zone.
        logTimeUTCString   = String.valueOf(startTime) ;
        logTimeLocalString = logTimeDateObj.format(new Date(System.currentTimeMillis()));
		
		try
		{
			params.put("LogTimeUTC", logTimeUTCString); // Time UTC
			params.put("LogTimeLocal", logTimeLocalString); // Time Local
		}
		catch(Exception e)
		{
			SDKLogger.printErrorLog(tag, "Error when trying to add parameters to JsonObject: "+ e.getMessage());
		}
	}
	
	public void addStringParam(String key, String value)
	{
		// A null key or value is skipped, so any earlier value for that key stays.
		if(key != null && value != null)
		{
			try {
				params.put(key, value);
			} catch (Exception e) {
				SDKLogger.printErrorLog(tag, "Error when trying to add parameter to JsonObject: "+ e.getMessage());
			}
		}
	}
	
	public void addIntParam(String key, int value)
	{
		try {
			// Putting an existing key replaces its value.
			params.put(key, value);
		} catch (Exception e) {
			SDKLogger.printErrorLog(tag, "Error when trying to add parameter to JsonObject: "+ e.getMessage());
		}
	}

	public void addLongParam(String key, long value)
	{
		try {
			params.put(key, value);
		} catch (Exception e) {
			SDKLogger.printErrorLog(tag, "Error when trying to add parameter to JsonObject: "+ e.getMessage());
		}
	}
}
