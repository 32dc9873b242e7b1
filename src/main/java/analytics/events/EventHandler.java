package analytics.events;

import android.os.Looper;
import android.os.Message;

import com.kidoz.sdk.api.general.utils.Utils;

// Handles no messages; only used to post runnables on the given looper
public class EventHandler extends Utils.StaticHandler
{
	/**
	 * The manager argument is not stored; only the looper is used.
	 */
	public EventHandler(EventManager eventManager, Looper looper)
	{
		super(looper);
	}

	@Override
	public void handleMessage(Message msg)
	{
	}
}
