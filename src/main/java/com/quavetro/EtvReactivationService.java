/*
 * Sends a summary of the user's app usage, taken from the Intent extras, to a reactivation
 * endpoint and turns the reply into a notification. onHandleIntent runs on IntentService's worker
 * thread, packs the extras into a JSON object and starts an ETVApiTask; the response handler later
 * builds a notification that opens ETVMainActivity with a channel-add link. Only the add-channel
 * reactivation type leads to a notification; any other type ends without one. The application
 * context is held through a WeakReference, so each callback first checks that it still exists.
 */
package com.quavetro;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.quavetro.sdk.EtvUtils;
import com.quavetro.sdk.tasks.ETVApiTask;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * IntentService to receive user state information and send the data over to
 * the server for processing and an attempt to reactivate the user with fresh
 * content or offers.
 *
 */
public class EtvReactivationService extends IntentService {
	
    /**
     * The only reactivation type the response handler acts on.
     */
    public static final long REACTIVATE_ADD_CHANNEL = 1;

    
    public static final String INTENT_ACTION_REACTIVATE = "Reactivate";
    

	/**
	 * Name of the service
	 */
	private static final String NAME = "QuaveTro Content Notification Service";
	
	/**
	 * Tag value to use when logging for debugging
	 */
	private static final String TAG = "EtvReactivationService";
	

    /**
     * These keys name both the incoming Intent extras and the fields of the JSON sent to the
     * server.
     */
    public static final String KEY_DATE_APP_INSTALLED = "date_app_installed";
    public static final String KEY_DATE_LAST_OPENED = "date_last_opened";
    public static final String KEY_CHANNEL_COUNT = "channel_count";
    public static final String KEY_NUMBER_OF_SESSIONS = "num_sessions";
    public static final String KEY_REFERRAL_SOURCE = "referral_source";
    public static final String KEY_SYNC_ENABLED = "sync_enabled";
    

    
    /**
     * Keys read from the server's response map, not from the Intent.
     */
    public static final String KEY_REACTIVATION_TYPE = "type";
    public static final String KEY_CHANNEL_TO_ADD = "channel_to_add";
    public static final String KEY_PUSH_MESSAGE = "push_message";

	private static final String REACTIVATION_URL = "https://my.streamapp.example/api/reactivate?t=%f";
	
	public EtvReactivationService() {
		super(NAME);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent.getExtras() == null) {
			Log.w(TAG, "No data attached to Intent.");
		} else {
			Log.v(TAG, "Marshalling reactivation data.");
			
			EtvUtils.setDebugEnabled(true);
			
			JSONObject dataObject = new JSONObject();
			try {
				// Missing extras read as the Bundle defaults, so an absent count or date is sent
				// as 0 and an absent sync flag as false.
				dataObject.put(KEY_DATE_APP_INSTALLED, intent.getExtras().getLong(KEY_DATE_APP_INSTALLED));
				dataObject.put(KEY_DATE_LAST_OPENED, intent.getExtras().getLong(KEY_DATE_LAST_OPENED));
				dataObject.put(KEY_CHANNEL_COUNT, intent.getExtras().getInt(KEY_CHANNEL_COUNT));
				dataObject.put(KEY_NUMBER_OF_SESSIONS, intent.getExtras().getInt(KEY_NUMBER_OF_SESSIONS));
				dataObject.put(KEY_REFERRAL_SOURCE, intent.getExtras().getString(KEY_REFERRAL_SOURCE));
				dataObject.put(KEY_SYNC_ENABLED, intent.getExtras().getBoolean(KEY_SYNC_ENABLED));
			} catch (JSONException je) {
				EtvUtils.e(TAG, "Error building JSON object for submission the QuaveTro API", je);
				return;
			}
			
			final String data = dataObject.toString();
			
			EtvUtils.v(TAG, String.format("Submitting to reactivation route: %s", data));
			
			// The response arrives asynchronously, possibly after this service has finished; a
			// weak reference lets the callbacks detect a context that is gone.
			final WeakReference<Context> weakSelf = new WeakReference<Context>(getApplicationContext());
			
			ETVApiTask submission = new ETVApiTask(data);
			
			submission.setResponseHandler(new ETVApiTask.ApiResponseHandler() {
					public void onApiResponse(Map<String, Object> response) {
						Context context = weakSelf.get();
						if (context == null) {
							EtvUtils.w(TAG, "No context for scheduled reactivation");
						} else if (!response.containsKey(KEY_REACTIVATION_TYPE)) {
							EtvUtils.w(TAG, "No reactivation type for scheduled reactivation");
						} else {
							EtvUtils.w(TAG, "Received reactivation message from QuaveTro");
							
							// A present but null type stays 0, which does not match
							// REACTIVATE_ADD_CHANNEL and so returns without a notification.
							long type = 0;
							
							/**
							 * No reactivation type given? Nothing to handle.
							 */
							if (response.containsKey(KEY_REACTIVATION_TYPE)
								&& response.get(KEY_REACTIVATION_TYPE) != null) {
								// The type is cast to Long, so the response map must hold this
								// value as a Long.
								type = (Long)response.get(KEY_REACTIVATION_TYPE);
							}

							/**
							 * Build an intent that opens the main activity with a
							 * request to add the given channel
							 */
							Intent pushIntent = new Intent(context, ETVMainActivity.class);
							

	            			if (type == REACTIVATE_ADD_CHANNEL) {
								String channelId = (String)response.get(KEY_CHANNEL_TO_ADD);
								if (channelId == null) {
									// fall back to a default channel
									channelId = "715";
								}
								pushIntent.setData(Uri.parse(String.format("etv.flagship://channel/add/%s", channelId)));
	            			} else {
	            				return;
	            			}

	            			pushIntent.setAction(INTENT_ACTION_REACTIVATE);
	            			// FLAG_ACTIVITY_NEW_TASK lets the activity start from a notification,
	            			// outside any existing activity task.
	            			pushIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            			
	        				PendingIntent contentIntent = PendingIntent.getActivity(context, 0, pushIntent, 0);
	        				
	        				String contentTitle = (String)response.get(KEY_PUSH_MESSAGE);
	        				if (contentTitle == null) {
	            				// fall back to a default message
	        					contentTitle = "Great new content available!";
	        				}
							
							Notification.Builder nb = new Notification.Builder(context)
								.setContentTitle(contentTitle)
								.setSmallIcon(R.drawable.ic_pushlogo)
								.setContentIntent(contentIntent);
		            		
		            		Notification notification;
		            		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
		            			notification = nb.build();
		            		} else {
		            			notification = nb.getNotification();
		            		}
	        				NotificationManager notificationManager = 
	        					(NotificationManager) EtvReactivationService.this.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
	                		notification.flags |= Notification.FLAG_AUTO_CANCEL;
	        				// Id 2 keeps this notification separate from the download-complete
	        				// notification, which uses id 1, so neither replaces the other.
	        				notificationManager.notify(2, notification);
	        			}
					}

					public void onApiError(Map<String, Object> error) {
						Context context = weakSelf.get();
						if (context == null) {
							EtvUtils.w(TAG, "No context for scheduled reactivation");
						} else {
							EtvUtils.w(TAG, "Error getting reactivation message from QuaveTro");
						}
					}
				});
			
			// Math.random() fills the %f placeholder, so each request URL carries a different t
			// value, e.g. t=0.523412.
			submission.execute(
	    		String.format(
	    			REACTIVATION_URL,
	    			Math.random()
	    		)
			);
			
		}
	}
}
