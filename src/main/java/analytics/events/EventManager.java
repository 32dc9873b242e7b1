/*
 * Builds analytics events and queues them for upload. A lazily created instance takes its log
 * level and developer id either from a supplied JSON object or from SharedPreferences. Each log*
 * method fills an EventRecord with item and advertiser fields and funnels into logEventInternal.
 * logEventInternal drops events above the log level, adds common params, wraps the record with
 * freshly built device params in a one-entry EventBulk and passes it to sendBulk. sendBulk posts
 * to the main looper, which starts an EventSyncTask. Duration events wait in activeEvents between
 * the start and end calls that share an id.
 */
package analytics.events;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.WindowManager;

import com.kidoz.sdk.api.KidozSDK;
import com.kidoz.sdk.api.general.utils.ConstantDef;
import com.kidoz.sdk.api.general.utils.SDKLogger;
import com.kidoz.sdk.api.general.utils.ScreenUtils;
import com.kidoz.sdk.api.general.utils.SdkDeviceUtils;
import com.kidoz.sdk.api.general.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONObject;

public class EventManager
{
	/**
	 * Fallback when no level is stored, and also the level most log* methods pass, so those events
	 * are sent only while logLevel >= defaultLogLevel.
	 */
	public static int defaultLogLevel;
	public static EventManager instance = null;

	/**
	 * Threshold for logEventInternal: an event whose level is greater than this is dropped.
	 */
	public int logLevel;
	public String developerId;
	/**
	 * Copied into every record as SessionID; it is -1 after an init without JSON, and 0 when the
	 * JSON lacks SessionID.
	 */
	public long sessionId;
	/**
	 * Records started but not yet ended, keyed by the caller's uniqueId.
	 */
	public SparseArray<EventRecord> activeEvents = new SparseArray<EventRecord>();
	public String referral;
	/**
	 * Static, so one handler is shared by every instance; sendBulk creates it on first use.
	 */
	public static Utils.StaticHandler handler;
	
	/**
	 * The first call runs init with null JSON, so settings come from SharedPreferences and
	 * sessionId becomes -1.
	 */
	public static EventManager getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new EventManager();
			instance.init(context, null);
		}
		return instance;
	}
	
	public void init(Context context, JSONObject fileJsonInfo)
	{
		// The device referral is the default; a PROPERTY_APPLICATION_REFFERAL string resource
		// overrides it, and any lookup failure is ignored so the default stays.
		referral = SdkDeviceUtils.getDeviceReferral(context);
		try {
			int referralResId = context.getResources().getIdentifier("PROPERTY_APPLICATION_REFFERAL", "string",
					KidozSDK.getAppId() != null ? KidozSDK.getAppId() : context.getPackageName());
			if (referralResId != 0) {
				referral = context.getString(referralResId);
			}
		} catch (Exception e) {
		}
		SharedPreferences prefs = context.getSharedPreferences("events_shared_preferences", Context.MODE_PRIVATE);
		try
		{
			if(fileJsonInfo != null)
			{
				// Values from the JSON win, and log level and developer id are persisted (session
				// id is not), so a later init without JSON reads them back.
				logLevel = fileJsonInfo.optInt("log_level", defaultLogLevel);
				developerId = fileJsonInfo.optString("DeveloperID", "");
				sessionId = fileJsonInfo.optLong("SessionID", 0);

				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("log_level", logLevel);
				editor.putString("DeveloperID", developerId);
				editor.apply();
			}
			else
			{
				logLevel = prefs.getInt("log_level", defaultLogLevel);
				developerId = prefs.getString("DeveloperID", "");
				sessionId = -1;
			}
			
			SDKLogger.printInfoLog("init Event manager");
		}
		catch(Exception e)
		{
	
			SDKLogger.printErrorLog( "Error on EventManager init " + e.getMessage());	
		}
	}
	
	
	//Log impression event
	public int logImpressionEvent(Context context, String widgetType,String styleId,String fieldName,String advertise_id,String item_id , int itemIndex)
	{
		// Returns 0 once the event is handed to logEventInternal and -1 if building it threw; send
		// errors are swallowed inside logEventInternal and never reach this.
		int result = -1;
		try
		{			
			EventRecord record = new EventRecord();
			record.addStringParam("ItemID", item_id); // item itemId identifier
			record.addStringParam("AdvertiserID", advertise_id); // advertiser identifier
			record.addIntParam("ItemIndex", itemIndex); // item index in the actual list that user view
			
			logEventInternal(context,widgetType,styleId, defaultLogLevel, record, "Sponsored Content","Impression",  fieldName);
			result = 0;
		}
		catch(Exception e)
		{

			SDKLogger.printErrorLog("Error on EventManager logImpressionEvent " + e.getMessage());	
		}
		
		return result;
	}
	
	
	
	
	
//Log Organic event
	public int logOrganicEvent(Context context, String widgetType,String styleId,String action,String fieldName,String item_id, int itemIndex)
	{
		int result = -1;
		try {
			EventRecord record = new EventRecord();
			record.addStringParam("ItemID", item_id); // item itemId identifier
			record.addIntParam("ItemIndex", itemIndex); // item index in the actual list that user view
			logEventInternal(context,widgetType,styleId, defaultLogLevel, record, "Organic Content",action,  fieldName);
			result = 0;
		}
		catch(Exception e)
		{	
			SDKLogger.printErrorLog("Error on EventManager logImpressionEvent " + e.getMessage());	
		}

		return result;
	}

	//Log content click event
	public int logContentClick(Context context, String widgetType,String styleId,String action,String fieldName,String item_id, int itemIndex)
	{
		EventRecord record = new EventRecord();
		record.addStringParam("ItemID", item_id); // item itemId identifier
		record.addIntParam("ItemIndex", itemIndex); // item index in the actual list that user view
		// Always logged at level 1, whatever defaultLogLevel is, and with no try/catch here, so
		// exceptions reach the caller.
		logEventInternal(context,widgetType,styleId, 1, record, "Content Click",action,  fieldName);
		return 0;
	}

	//Same as logEventWithIntField but record is null
	public int logEvent(Context context,String widgetType, String styleId, int logLevel, String category, String action, String label)
	{
		// A null record makes logEventInternal create a bare one.
		return logEventInternal(context,widgetType, styleId,logLevel, null, category, action, label);	
	}
	
	//Log event with Duration start
	public int startEventWithDuration(String widgetType,String styleId, int logLevel, int uniqueId, String category,String action,String label, String item_id)
	{
		// Nothing is sent here: the record's constructor stamps startTime and the record waits for
		// endEventWithDuration, which applies the level filter.
		try
		{
			EventRecord record = new EventRecord();
			addCommonParams(record,category, action, label,widgetType,styleId);
			record.addStringParam("ItemID", item_id); // item itemId identifier
				
			record.level = logLevel;
			
			// put replaces any record already started under the same uniqueId, whose start time is
			// then lost.
			activeEvents.put(uniqueId,record);
		}
	
		catch(Exception e)
		{
			SDKLogger.printErrorLog("Error on EventManager logEventWithDuration " + e.getMessage());	
		}
		return 0;
	}
	
	
	//Log event with Duration end
	public int endEventWithDuration(Context context,String widgetType,String styleId, int uniqueId)
	{
		try
		{	
			EventRecord record = activeEvents.get(uniqueId);
			
			if(record != null)
			{
				// Example: startTime 10000 ms and current time 12500 ms give Duration 2500.
				int duration = (int) (System.currentTimeMillis() - record.startTime);
				
				record.addIntParam("Duration", duration);
				
				// Null category, action and label leave the values set at start, because
				// addCommonParams skips nulls; non-null widgetType and styleId overwrite the
				// earlier ones.
				logEventInternal(context,widgetType,styleId,record.level, record, null,null,null);
				
				// Removed only after logging; an unknown uniqueId does nothing but print the info
				// log.
				activeEvents.remove(uniqueId);
			}
			
			SDKLogger.printInfoLog( "activity end event called");
		}
		
		catch(Exception e)
		{
			SDKLogger.printErrorLog("Error on EventManager logEventWithDuration " + e.getMessage());	
		}
		return 0;
	}
	
	
	
	//Log sponsored content event
	public int logSponsoredImpression(Context context, String widgetType,String styleId,String action,String fieldName,String advertise_id,String item_id,int itemIndex)
	{
		int result = -1;
		try
		{	
			EventRecord record = new EventRecord();
			record.addStringParam("ItemID", item_id); // item itemId identifier
			record.addStringParam("AdvertiserID", advertise_id); // advertiser identifier
			record.addIntParam("ItemIndex", itemIndex); // item index in the actual list that user view

			logEventInternal(context,widgetType,styleId,defaultLogLevel, record, "Sponsored Content",action,  fieldName);

			result = 0;

		}	

		catch (Exception e)
		{
			SDKLogger.printErrorLog("Error on EventManager logImpressionEvent " + e.getMessage());
		}
		return result;
	}


	
	//Log sponsored conversion event
	public int logSponsoredConversion(Context context,String widgetType,String styleId,EventRecord record,String fieldName,String advertise_id,String item_id,int itemIndex,int intField,int intField2)
	{
		int result = -1;
		
		try {
			
			// A caller-supplied record is modified in place, and its own params are kept unless
			// one of the keys below overwrites them.
			if(record == null) {
				record = new EventRecord();
			}
			
			record.addStringParam("ItemID", item_id); // item itemId identifier
			record.addStringParam("AdvertiserID", advertise_id); // advertiser identifier
			record.addIntParam("ItemIndex", itemIndex); // item index in the actual list that user view
			
			record.addIntParam("intField", intField);
			record.addIntParam("intField2", intField2);

			logEventInternal(context,widgetType,styleId,defaultLogLevel , record, "Sponsored Content","Conversion", fieldName);
			result = 0;
			
		}
		catch(Exception e)
		{
			SDKLogger.printErrorLog("Error on EventManager logSponsoredConversionEvent " + e.getMessage());	
		}
		

		return result;

	}


	//Log event with int num as field
	public int logEventWithIntField(Context context,String widgetType,String styleId, int logLevel, String category, String action, String label, int intFieldNum)
	{
		EventRecord record = new EventRecord();
		record.addIntParam("intField", intFieldNum);
		return logEventInternal(context,widgetType,styleId, logLevel, record, category, action, label);
	}
	
	//Main method for log event
	public final synchronized int logEventInternal(Context context,String widgetType,String styleId, int logLevel, EventRecord record, String category, String action, String label)
	{		
		// Example: with this.logLevel 2, levels 1 and 2 are sent and level 3 is dropped, still
		// returning 0 as if it were sent.
		if(logLevel > this.logLevel)
		{
			return 0;
		}

		if(record == null)
		{
			record = new EventRecord();
		}
			
		// addCommonParams only returns 0, so the result is always 0.
		int result = addCommonParams(record,category, action, label,widgetType,styleId);
			
			
		try {
				{
					EventBulk kidozBulk = new EventBulk();			
					
					// Device params are rebuilt for every event, not cached.
					kidozBulk.deviceParams = buildDeviceParams(context);
											
					// Each bulk carries exactly one record, wrapped in a mutable ArrayList.
					kidozBulk.entries = new ArrayList<EventRecord>(Collections.singletonList(record));
					
					sendBulk(context,kidozBulk);
				}
			}
			
			catch(Exception e)
			{
			}
		
		return result;
	}
	
	/**
	 * Null category, action, label, widgetType and styleId are skipped so earlier values stay;
	 * SessionID and SdkVersion are written every time.
	 */
	public final int addCommonParams(EventRecord record,String category,String action,String label,String widgetType,String styleId)
	{				
		if(category != null) {
			record.addStringParam("Category", category); //category identifier
		}
		
		if(action != null) {
			record.addStringParam("Action", action); // action identifier
		}
		
		if(label != null) {	
			record.addStringParam("Label", label); // label identifier
		}
		
	
		record.addLongParam("SessionID", sessionId);  //session ID

		if(widgetType != null)
		{
			record.addStringParam("WidgetType", widgetType); //widget type identifier
		}
		if(styleId != null)
		{
			record.addStringParam("StyleId", styleId); //style identifier
		}
		
		record.addStringParam("SdkVersion", "0.8.8.8");


		return 0;
	}
	

	/**
	 * Returns an empty object when context is null; if a step throws, the keys put before it are
	 * still returned.
	 */
	public final JSONObject buildDeviceParams(Context context)
	{
		JSONObject deviceInfoParams = new JSONObject();
		
		if(context != null)
		{			
			try
			{
				// developerId is null only if init never ran or failed before setting it, so it is
				// re-read from SharedPreferences, defaulting to "".
				if(developerId == null)
				{
					SharedPreferences prefs = context.getSharedPreferences("events_shared_preferences", Context.MODE_PRIVATE);
					developerId = prefs.getString("DeveloperID", "");
				}
				deviceInfoParams.put("DeviceHash", Utils.generateUniqeDeviceID(KidozSDK.getAppId() != null ? KidozSDK.getAppId() : context.getPackageName(), developerId));

				deviceInfoParams.put("UserRefferal", referral);
				
				deviceInfoParams.put("PackageID", KidozSDK.getAppId() != null ? KidozSDK.getAppId() : context.getPackageName());
					
				PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				deviceInfoParams.put("AppVersion", String.valueOf(pi.versionName));

				deviceInfoParams.put("AppID", KidozSDK.getAppId() != null ? KidozSDK.getAppId() : String.valueOf(pi.packageName));
	
				deviceInfoParams.put("DeveloperID", developerId);
				
				deviceInfoParams.put("EventVersion", 0);
				deviceInfoParams.put("DeviceType", String.valueOf(Build.DEVICE));
				deviceInfoParams.put("DeviceBrand", String.valueOf(Build.MANUFACTURER));
				deviceInfoParams.put("DeviceModel", String.valueOf(Build.MODEL));
							
				//get screen type through the config object
				int screenLayout = context.getResources().getConfiguration().screenLayout;
				// Keeps only the size bits, so a large screen gives SCREENLAYOUT_SIZE_LARGE,
				// written as "3".
				screenLayout &= Configuration.SCREENLAYOUT_SIZE_MASK;
				
				deviceInfoParams.put("ScreenType", String.valueOf(screenLayout));	
	
		        //get screen size
				deviceInfoParams.put("ScreenSize", String.valueOf(ScreenUtils.getDeviceScreenSizeInInches(context)));
				
				
				//get devices dpi
		        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		        DisplayMetrics metrics = new DisplayMetrics();
		        wm.getDefaultDisplay().getMetrics(metrics);
		        int densityDpi = metrics.densityDpi;
 
				deviceInfoParams.put("DpiFactor", String.valueOf(densityDpi));

				deviceInfoParams.put("ScreenW", String.valueOf(SdkDeviceUtils.getScreenSize(context, true)));
				deviceInfoParams.put("ScreenH", String.valueOf(SdkDeviceUtils.getScreenSize(context, false)));

				deviceInfoParams.put("OsType", "Android");

				deviceInfoParams.put("OsVersion", String.valueOf(Build.VERSION.SDK_INT));
												
				deviceInfoParams.put("DeviceLang", String.valueOf(Locale.getDefault().getLanguage()));

				// Gives a sign and whole hours, such as "+02".
				deviceInfoParams.put("TimeZone", TimeZoneUtils.getTimeZoneOffset());

				deviceInfoParams.put("Country", String.valueOf(Locale.getDefault().getCountry()));
				
				deviceInfoParams.put("EventType", "Device Info");
				deviceInfoParams.put("SdkVersion", "0.8.8.8");
				deviceInfoParams.put("ExtensionType", ConstantDef.SDK_EXTENSION_TYPE);

			}
			catch(Exception e)
			{
				SDKLogger.printErrorLog("Error when trying to create device params: "+e.getMessage());
			}
		}
		return deviceInfoParams;
	}
	
	public final void sendBulk(final Context context, final EventBulk bulk)
	{
		if (handler == null) {
			handler = new EventHandler(this, Looper.getMainLooper());
		}
		// The AsyncTask is created and started from the main looper's thread, whichever thread
		// logged the event.
		handler.post(new Runnable() {
			@Override
			public void run() {
				EventSyncTask syncTask = new EventSyncTask(context);
				try {
					// THREAD_POOL_EXECUTOR lets several bulks upload in parallel instead of one
					// after another.
					syncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bulk);
				} catch (OutOfMemoryError | Exception e) {
					// If the task cannot start, the bulk is dropped with no retry.
					SDKLogger.printErrorLog("Failed server syncing event.");
				}
			}
		});
	}

	public int logInstallEvent(Context context, String widgetType,String styleId,String fieldName,String advertise_id,String item_id , int itemIndex)
	{
		// Returns 0 once handed to logEventInternal and -1 if building threw; the action is fixed
		// as "Install Completed".
		int result = -1;
		try
		{			
			EventRecord record = new EventRecord();
			record.addStringParam("ItemID", item_id); // item itemId identifier
			record.addStringParam("AdvertiserID", advertise_id); // advertiser identifier
			record.addIntParam("ItemIndex", itemIndex); // item index in the actual list that user view
			
			logEventInternal(context,widgetType,styleId, defaultLogLevel, record, "Sponsored Content","Install Completed",  fieldName);
			result = 0;
		}
		catch(Exception e)
		{

			SDKLogger.printErrorLog("Error on EventManager logImpressionEvent " + e.getMessage());	
		}
		
		return result;
	}


}
