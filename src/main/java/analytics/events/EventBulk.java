/*
 * Turns one device-parameters object and a list of event records into a single JSON payload
 * string, and turns a server reply string into a ResultData<Boolean>. toJsonString produces
 * {"DeviceParams": ..., "Entries": [{"EventParams": ...}, ...]} and yields null instead of a
 * payload when there is nothing complete to send. parseResponseStatus reads only the first object
 * of a JSON array reply and copies its success flag and code into a ResponseStatus.
 */
package analytics.events;

import com.kidoz.sdk.api.general.utils.SDKLogger;
import com.kidoz.sdk.api.server_connect.ResponseStatus;
import com.kidoz.sdk.api.server_connect.ResultData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventBulk
{
	/**
	 * Must be set before serialization; while it is null, toJsonString returns null even when
	 * there are entries.
	 */
	public JSONObject deviceParams;
	public ArrayList<EventRecord> entries; //the array of entries with their params
	
	/**
	 * Returns null, not an empty payload, when device params are missing, entries are null or
	 * empty, or building fails; EventSyncTask sends nothing when it gets null.
	 */
	public final synchronized String toJsonString()
	{
		String jsonBulkString = null;
		
		// if we have entries and we have device params attach them and create bulk data
		if(deviceParams != null && entries != null && entries.size() > 0)
		{
			try
			{
				JSONObject jsonBulk = new JSONObject();
				jsonBulk.put("DeviceParams", deviceParams); //setParam:  DeviceParams
				 
				JSONArray jsonEntriesArray = new JSONArray();
				
				//Iterate all entries and create json data from them.
				for(EventRecord er : entries)
				{
					JSONObject jsonEntry = new JSONObject();
					// Only each record's params object is serialized; its level and startTime
					// fields never reach the payload.
					jsonEntry.put("EventParams", er.params);//setParam:  EventParams
					
					jsonEntriesArray.put(jsonEntry);
				}
				
				jsonBulk.put("Entries", jsonEntriesArray);
				
				jsonBulkString = jsonBulk.toString();
			}
			catch(Exception e)
			{
				SDKLogger.printErrorLog("b", "Error when trying to create JSONObject from Bulk : "+e.getMessage());
				
				jsonBulkString = null;
			}
		}
		return jsonBulkString;
	}
	
    @Override
    public String toString()
    {
    	// Can return null, because it just delegates to toJsonString.
    	return toJsonString();
    }

	/**
	 * A null responseStr yields a ResultData with neither status nor data set; any other input
	 * always gets a status and a Boolean.
	 */
	public static ResultData<Boolean> parseResponseStatus(String responseStr) {
		ResultData<Boolean> response = new ResultData<>();
		if (responseStr != null) {
			ResponseStatus status = new ResponseStatus();
			try {
				// A reply that is not a JSON array throws JSONException, which resets the status
				// and ends with data false.
				JSONArray jsonArray = new JSONArray(responseStr);

				if (jsonArray.length() > 0) {
					JSONObject json = jsonArray.getJSONObject(0);

					if (json != null) {
						// isNull is also true for an absent key, so a missing success field leaves
						// the status at its default.
						if (!json.isNull("success")) {
							status.setIsSuccessful(json.getBoolean("success"));
						}
						// messageCode wins over errorMessage; either one is stored as the error
						// code.
						if (json.has("messageCode") && !json.isNull("messageCode")) {
							status.setErrorCode(json.getString("messageCode"));
						} else if (json.has("errorMessage") && !json.isNull("errorMessage"))
						{
							status.setErrorCode(json.getString("errorMessage"));
						}
					}
				}
			} catch (JSONException e) {
				SDKLogger.printErrorLog("Error parsing response status: " + e.getMessage());
				status = new ResponseStatus();
			}
			response.setResponseStatus(status);
			// Example: [{"success":true,"messageCode":"1000"}] gives data true, while a
			// messageCode of "999" or no code at all gives false, whatever success says.
			if (response.getResponseStatus().getErrorCode() != null && response.getResponseStatus().getErrorCode().equals(String.valueOf(1000)))
			{
				response.setData(true);
			}
			else {
				response.setData(false);
			}
		}
		return response;
	}
}
