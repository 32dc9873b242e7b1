/*
 * Uploads one EventBulk off the main thread. The task holds its context weakly, checks that the
 * context still exists and is not a finishing Activity, serializes the first bulk, and sends it
 * synchronously on the worker thread through SdkAPIManager. The reference is cleared at the end
 * whether or not sending worked.
 */
package analytics.events;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.kidoz.sdk.api.general.utils.SDKLogger;
import com.kidoz.sdk.api.server_connect.SdkAPIManager;

import java.lang.ref.WeakReference;

public class EventSyncTask extends AsyncTask<EventBulk, Void, Void>
{
	/**
	 * Weak, so a queued upload does not keep an Activity alive; once the context is collected, the
	 * bulk is silently dropped.
	 */
	public WeakReference<Context> contextRef = null;
	
	public EventSyncTask(Context context)
	{
		contextRef = new WeakReference<>(context);
	}
	
	@Override
	public Void doInBackground(EventBulk... bulkToSend)
	{
		try
		{
			SDKLogger.printWarningLog(" ----------------------  ********************* ----------------------");
			SDKLogger.printWarningLog(" -----------------    START EVENTS SYNCING THREAD ---------------------");
			SDKLogger.printWarningLog(" ----------------------  ******************** ----------------------");
			
			
			if(contextRef != null)
			{
				Context context = contextRef.get();
				if(context != null)
				{	
					if(bulkToSend != null && bulkToSend.length > 0)
					{
						if(context instanceof Activity)
						{
							// The event is dropped, not delayed, when its Activity is finishing or
							// destroyed.
							if(((Activity)context).isDestroyed() || ((Activity)context).isFinishing())
							{
								return null;
							}
						}						
						// Only the first bulk is sent; any further arguments are ignored.
						EventBulk bulk = bulkToSend[0];
						if(bulk != null)
						{
							String bulkStringInfo = bulk.toJsonString();
							SDKLogger.printWarningLog( "Log Events Sync info : bulk value:"+bulkStringInfo);
							// A null payload (missing device params or entries) sends nothing.
							if(bulkStringInfo != null)
							{
								SdkAPIManager.getSdkApiInstance(context).sendKidozEventsToServerNotAsync(bulkStringInfo);
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			SDKLogger.printErrorLog("Error on EventSyncTask sending events " + e.getMessage());
		}
		
		if(contextRef != null)
		{
			contextRef.clear();
		}
		
		return null;
	}
}
