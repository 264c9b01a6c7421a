/*
 * Authenticates the current user against the meta endpoint and reports the outcome through
 * registered failure and success callbacks. doInBackground sends a GET with basic auth; on HTTP
 * 200 with parseable content it copies the user and subscription fields into CurrentUser, starts a
 * device sync, marks the user authenticated and returns RESULT_WAIT_FOR_AUTH_DEVICE_SYNC. The
 * sync's callbacks then choose between success and RESULT_FAIL_TOO_MANY_DEVICES. Any other result,
 * including a raw HTTP status, reaches the failure callbacks from onPostExecute, so callbacks need
 * to be registered before execute.
 */
package vdi.app.task;

import android.content.Context;
import android.os.AsyncTask;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vdi.app.CurrentUser;
import vdi.app.VDIApplication;
import vdi.app.api.EndpointFactory;
import vdi.app.api.TVDefaultAsyncHttpResponseHandler;
import vdi.app.api.TVHttpClient;

public class UserAuthenticateTask extends AsyncTask<Object, Integer, Integer> {
	public final String TAG = UserAuthenticateTask.class.getSimpleName();

	/**
	 * These codes share the return value with raw HTTP statuses from doInBackground, so a 500
	 * reply is reported as 500.
	 */
	public static final int RESULT_UNKNOWN       = -1;
	public static final int RESULT_SUCCESSFUL    = 0;
	public static final int RESULT_FAIL_NETWORK  = 1;
	public static final int RESULT_FAIL_TOO_MANY_DEVICES  = 6;
	public static final int RESULT_FAIL_CREDENTIALS = 7;
	public static final int RESULT_WAIT_FOR_AUTH_DEVICE_SYNC  = 8;

	private Context context;
	
	private JSONArray authorizedDevicesJson = null;

	/**
	 * Each registered callback runs in order of registration, and onComplete always gets id 0 and
	 * one result code.
	 */
	private ArrayList<GenericCallback> onFailureCallbacks = new ArrayList<GenericCallback>();
	private ArrayList<GenericCallback> onSuccessCallbacks = new ArrayList<GenericCallback>();

	public UserAuthenticateTask(Context context) {
		this.context = context;
	}

	public void setCallbackOnFailure(GenericCallback c) {
		onFailureCallbacks.add(c);
	}

	public void setCallbackOnSuccess(GenericCallback c) {
		onSuccessCallbacks.add(c);
	}

	@Override
	protected Integer doInBackground(Object... params) {
		Thread.currentThread().setName(TAG);

		CurrentUser u = VDIApplication.getInstance().getCurrentUser();

		EndpointFactory ef = new EndpointFactory(VDIApplication.getInstance().getProperties());
		TVHttpClient client = new TVHttpClient();
		TVDefaultAsyncHttpResponseHandler httpHandler = new TVDefaultAsyncHttpResponseHandler();
		client.setBasicAuth(u.getUsername(), u.getPasswordWithApiToken());
		client.blockGet(context, ef.getURL("meta").toString(), null, null, httpHandler);
		int code = httpHandler.getHttpResponseCode();
		byte[] content = httpHandler.getHttpResponseBody();
		String response = content == null ? null : new String(content);

		// 401 maps to RESULT_FAIL_CREDENTIALS; any other non-200 status, such as 503, is returned
		// as is.
		if (code == 401) {
			return RESULT_FAIL_CREDENTIALS;
		}
		
		if (code != 200) {
			return code;
		}
		else {
			int userID = -1;
			String username = null;
			boolean isActive = false;
			String email = null;
			String firstName = null;
			String lastName = null;
			String phone = null;
			String country = null;
			String organization = null;
			String joined = null;
			int	maxDevices = 0;

			// subscription
			String plan = null;
			String status = null;
			String currentPeriodStart = null;
			String currentPeriodEnd = null;
			boolean hasValidStripeSubscription = false;
			boolean subscriptionAutoRenewal = false;

			// parse response data
			if (code == 200) {
				try {
					// parse content into a JSON object and extract all the data
					JSONObject metaJson = new JSONObject(response);
					// The result is not kept, but getJSONObject throws when "database" is missing,
					// which ends in RESULT_UNKNOWN.
					metaJson.getJSONObject("database");
					JSONObject meta_userJson = metaJson.getJSONObject("user");
					meta_userJson.optJSONArray("authorizedDevices");

					// optJSONObject gives null when "subscription" is absent, while the get calls
					// below throw for any missing user field.
					JSONObject meta_user_subscriptionJson = meta_userJson.optJSONObject("subscription");
					userID = meta_userJson.getInt("id");
					username = meta_userJson.getString("username");
					email = meta_userJson.getString("email");
					firstName = meta_userJson.getString("firstName");
					lastName = meta_userJson.getString("lastName");
					phone = meta_userJson.getString("phone");
					country = meta_userJson.getString("country");
					organization = meta_userJson.getString("organization");
					joined = meta_userJson.getString("joined");
					maxDevices = meta_userJson.getInt("maxDevices");
					isActive = meta_userJson.getBoolean("isActive");

					// This runs before the subscription is read, so a later parse failure still
					// returns RESULT_UNKNOWN after the user was set.
					u.setUser(userID, username, email, firstName, lastName, phone, country, organization, joined, maxDevices, isActive);

					// A missing or empty subscription object clears the subscription.
					if (meta_user_subscriptionJson == null || meta_user_subscriptionJson.length() == 0) {
						u.unsubscribe();
					}
					else {
						plan = meta_user_subscriptionJson.getString("plan");
						status = meta_user_subscriptionJson.getString("status");
						currentPeriodStart = meta_user_subscriptionJson.getString("currentPeriodStart");
						currentPeriodEnd = meta_user_subscriptionJson.getString("currentPeriodEnd");
						// Read from the user object, not the subscription object.
						hasValidStripeSubscription = meta_userJson.getBoolean("hasValidStripeSubscription");
						// cancelAtPeriodEnd true gives auto-renewal false, and the reverse.
						subscriptionAutoRenewal = !meta_user_subscriptionJson.getBoolean("cancelAtPeriodEnd");

						u.setSubscription(plan, status, currentPeriodStart, currentPeriodEnd, hasValidStripeSubscription, subscriptionAutoRenewal);
					}

					//set the user id so in Flurry events can be traced back to a specific user.
					FlurryAgent.setUserId(Integer.toString(u.getID()));

					// sync the devices; the callbacks report whether this device is authorized
					VDIApplication app = VDIApplication.getInstance();
					VDIApplication.SyncDevicesTask sync = app.new SyncDevicesTask(context);
					// On sync success: if the device is still unauthorized, failure callbacks get
					// RESULT_FAIL_TOO_MANY_DEVICES; otherwise a second sync starts and success
					// callbacks get RESULT_SUCCESSFUL.
					sync.setCallbackOnSuccess(new GenericCallback() {
						@Override
						public Object onComplete(Long id, Object... params) {
							if (!VDIApplication.getInstance().isDeviceAuthorized()) {
								for (int i = 0; i < onFailureCallbacks.size(); i++) {
									onFailureCallbacks.get(i).onComplete((long) 0, RESULT_FAIL_TOO_MANY_DEVICES);
								}
							}
							else {
								VDIApplication app = VDIApplication.getInstance();
								VDIApplication.SyncDevicesTask sync = app.new SyncDevicesTask(context);
								sync.executeOnExecutor(VDIApplication.SyncDevicesTask.THREAD_POOL_EXECUTOR);

								for (int i = 0; i < onSuccessCallbacks.size(); i++) {
									onSuccessCallbacks.get(i).onComplete((long) 0, RESULT_SUCCESSFUL);
								}
							}

							return null;
						}
					});
					sync.setCallbackOnFailure(new GenericCallback() {
						@Override
						public Object onComplete(Long id, Object... params) {
							for (int i = 0; i < onFailureCallbacks.size(); i++) {
								// Forwards the sync's first argument as the result, so the sync
								// has to pass at least one.
								onFailureCallbacks.get(i).onComplete((long) 0, params[0]);
							}

							return null;
						}
					});

					sync.executeOnExecutor(VDIApplication.SyncDevicesTask.THREAD_POOL_EXECUTOR);
				}
				catch (JSONException e) {
					// Returning here skips marking the user authenticated, and onPostExecute then
					// passes -1 to the failure callbacks.
					return RESULT_UNKNOWN;
				}
				catch (Exception e) {
					return RESULT_UNKNOWN;
				}
			}

			// Set just after the sync starts, before its callbacks confirm the device.
			u.isAuthenticated = true;
			u.authenticationTimestamp = System.currentTimeMillis();
			return RESULT_WAIT_FOR_AUTH_DEVICE_SYNC;
		}
	}

	@Override
	protected void onPostExecute(Integer result) {
		// Runs on the UI thread. RESULT_WAIT_FOR_AUTH_DEVICE_SYNC is skipped because the sync
		// callbacks report that outcome; any other value, such as 7 after a 401, goes to every
		// failure callback.
		if (result != RESULT_WAIT_FOR_AUTH_DEVICE_SYNC) {
			for (int i = 0; i < onFailureCallbacks.size(); i++) {
				onFailureCallbacks.get(i).onComplete((long) 0, result);
			}
		}
	}
}
