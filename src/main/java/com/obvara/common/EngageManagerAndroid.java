/*
 * Connects the native side, reached through AndroidNDKHelper, to deltaDNA engagement requests and
 * sends qualifying responses back. Notifications carrying a promo_id are queued until
 * processCachedNotifications runs. After that, each new notification immediately requests a
 * "notificationDeeplink" engagement. Completed engagements whose JSON has
 * eventParams.responseDecisionpointName and parameters are repackaged and sent as
 * "handleEngageResponse" on the GL thread. Every request is skipped until setDDNAEnabled has been
 * called.
 */
package com.obvara.common;

import com.deltadna.android.sdk.DDNA;
import com.deltadna.android.sdk.Engagement;
import com.deltadna.android.sdk.listeners.EngageListener;
import com.deltadna.android.sdk.notifications.NotificationInfo;
import com.easyndk.classes.AndroidNDKHelper;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class EngageManagerAndroid implements EngageListener<Engagement>
{
	public final static String ENGAGE_MANAGER_NDK_GROUP = "ENGAGE_MANAGER_NDK_GROUP";
	
	private static final String TAG = EngageManagerAndroid.class.getSimpleName();

	private static EngageManagerAndroid m_instance = null;
	private static boolean _shouldEngageImmediately = false;
	private static ArrayList<NotificationInfo> notifications = null;
	private static boolean isDDNAEnabled = false;
	
	public static void setDDNAEnabled() {
		isDDNAEnabled = true;
	}
	
	/**
	 * Creates the single listener at most once and registers it with the NDK group, so repeated
	 * calls change nothing.
	 */
	public static void initializeReceiver()
	{
		if(m_instance == null)
		{
			m_instance = new EngageManagerAndroid();
			
			m_instance.initialize();
		}
	}
	
	private void initialize()
	{
		AndroidNDKHelper.AddNDKReceiver(this, ENGAGE_MANAGER_NDK_GROUP);
	}

	@SuppressWarnings("unchecked")
	public void engageDecisionPoint(JSONObject eventData)
	{
		if (!isDDNAEnabled) {
			return;
		}
	    	
		try {
			// A missing "decisionPoint" key throws JSONException, which is printed, and no request
			// is made.
			String decisionPoint = eventData.getString("decisionPoint");
			DDNA.instance().requestEngagement(decisionPoint, this);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@SuppressWarnings("unchecked")
	public void processCachedNotifications(JSONObject eventData)
	{
		processCachedNotifications();
	}

	/**
	 * The flag is set before the queue is drained, so notifications arriving later skip the queue.
	 * For example, two queued promos produce two requests in arrival order, and then the queue is
	 * discarded.
	 */
	public static void processCachedNotifications() {
		_shouldEngageImmediately = true;
		if (notifications != null) {
			for (NotificationInfo n : notifications) {
				processNotification(n);
			}
			
			notifications = null;
		}
	}
	
	public static void processNotification(NotificationInfo n) {
		// Notifications without a promo_id are neither queued nor engaged.
		if (n.message.data.containsKey("promo_id")) {
			String promo_id = n.message.data.get("promo_id");
			
			LogWrapper.d(TAG, "Processing notification with promo_id = " + promo_id);

			if (_shouldEngageImmediately) {
				try {
					JSONObject params = new JSONObject();
					params.put("promo_id", promo_id);
					engageDecisionPoint("notificationDeeplink", params);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				if (notifications == null) {
					notifications = new ArrayList<NotificationInfo>();
				}
				
				notifications.add(n);
			}
		}
	}
	
	/**
	 * Only the promo_id from input is copied into the engagement, and m_instance, created by
	 * initializeReceiver, is the listener that receives the result.
	 */
	public static void engageDecisionPoint(String decision_point, JSONObject input) {
		if (!isDDNAEnabled) {
			return;
		}
		
		try {
			String promo_id = input.getString("promo_id");
			Engagement engagement = new Engagement(decision_point);
			engagement.putParam("promo_id", promo_id);
			DDNA.instance().requestEngagement(engagement, m_instance);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onCompleted(Engagement engagement) {
		// Unsuccessful engagements produce no message back.
		if (engagement.isSuccessful()) {
			JSONObject responseJson = engagement.getJson();

			try {
				// For example,
				// {"eventParams":{"responseDecisionpointName":"x"},"parameters":{"a":1}} becomes
				// {"decisionPoint":"x","params":{"a":1}}, and responses missing any of these keys
				// are dropped.
				if (responseJson.has("eventParams") && responseJson.has("parameters")) {
					final JSONObject eventParams = responseJson.getJSONObject("eventParams");
					final JSONObject parameters = responseJson.getJSONObject("parameters");

					if (eventParams.has("responseDecisionpointName")) {
						final String decisionPoint = eventParams.getString("responseDecisionpointName");
						final JSONObject finalResponse = new JSONObject();
						finalResponse.put("decisionPoint", decisionPoint);
						finalResponse.put("params", parameters);
						((ModuleCommon)ModuleCommon._context).runOnGLThread(new Runnable()
						{
							@Override
							public void run() 
							{
								// Runs inside the Runnable posted through ModuleCommon._context,
								// so the message is sent on the GL thread rather than on the
								// thread that called onCompleted.
								AndroidNDKHelper.SendMessageWithParameters("handleEngageResponse", finalResponse);
							}
						});

					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onError(Throwable throwable) {
		
	}
}
