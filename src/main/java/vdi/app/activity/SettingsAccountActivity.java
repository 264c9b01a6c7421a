/*
 * Shows the signed-in user's name, email, subscription state and authorized devices as a list, and
 * lets the user deauthorize a device. PageLoader reads the current user and the local
 * authorized_device table on a background thread, builds a FlexibleSectionListAdapter, and
 * attaches it to the list view in onPostExecute. Tapping a device asks for confirmation.
 * Confirming runs RemoveAuthorizedDeviceTask, which marks the rows for that udid as unauthorized,
 * starts a device sync and then reloads the page with a fresh PageLoader. If the removed device is
 * this installation, the user is also logged out and sent to a new login task.
 */
package vdi.app.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ParseException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import vdi.app.CurrentUser;
import vdi.app.Installation;
import vdi.app.R;
import vdi.app.VDIApplication;
import vdi.app.ui.FlexibleSectionListAdapter;

public class SettingsAccountActivity extends Activity {
	private ListView accountLV;

	public static final String TAG = SettingsAccountActivity.class.getSimpleName();
	
	@Override
	 public void onBackPressed() {
	     super.onBackPressed();
	     overridePendingTransition(R.anim.push_right_out, R.anim.push_right_in);
	 }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_list_view_green);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
	
		PageLoader accountTask = new PageLoader();
		accountTask.execute();
				
		accountLV = (ListView) findViewById(R.id.list_view);
		
		Map<String, String> flurryParams = new HashMap<String, String>();
 		flurryParams.put("udid", Installation.id(this));

 		FlurryAgent.logEvent(getResources().getString(R.string.flurry_event_account_settings_viewed), flurryParams); 
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		
	    boolean rc = true;
	    
	    switch (item.getItemId()) {

			case android.R.id.home:
		        finish();
		        overridePendingTransition(R.anim.push_right_out, R.anim.push_right_in);
		        break;
		        
		    default:
		    	rc = super.onOptionsItemSelected(item);
		    	break;
		    
		}
		
	    return rc;
	}
	
	public class PageLoader extends AsyncTask<Void, Void , Object[]> {
		 
	  	@Override
	  	protected Object[] doInBackground(Void... params) {
	  		
	  		FlexibleSectionListAdapter account = new FlexibleSectionListAdapter(SettingsAccountActivity.this); 
	  		
	  		// Every section below is built from the current user held by the application object.
	  		CurrentUser currentUser = VDIApplication.getInstance().getCurrentUser();
	  	
	  		account.addRow(R.layout.list_item_header_green);
	  		account.setText(R.id.text, "General");
	  		account.addRow(R.layout.list_item_subtitle);
	  		account.setText(R.id.text, "Name");
	  		// The name is the first and last name joined by one space.
	  		account.setText(R.id.detail_text, String.format("%s %s", currentUser.getFirstName(), currentUser.getLastName()));
	  		account.addRow(R.layout.list_item_subtitle);
	  		account.setText(R.id.text, "Email");
	  		account.setText(R.id.detail_text, currentUser.getEmail());
	  		account.addRow(R.layout.list_item_header_green);
	  		account.setText(R.id.text, "Subscription");
	  		
	  		// A valid subscription gives one row with the plan, the status and whether it
	  		// auto-renews, with the date range as detail. Otherwise a clickable row opens the
	  		// subscription page in a browser.
	  		if(currentUser.subscriptionIsValid()) {
	  			account.addRow(R.layout.list_item_subtitle);
	  			String subscriptionPlan = currentUser.getSubscriptionPlan();
	  			String subscriptionStatus = currentUser.getSubscriptionStatus();
	  			
	  			if(currentUser.subscriptionWillAutorenew())
	  				account.setText(R.id.text, String.format("%s (%s, auto-renew)", subscriptionPlan, subscriptionStatus));
	  			else
	  				account.setText(R.id.text, String.format("%s (%s, no auto-renew)", subscriptionPlan, subscriptionStatus));
	  			
		  		// Start and end are stored as strings of epoch seconds and multiplied by 1000 to
		  		// get the milliseconds that Date expects. For example, a stored 86400 becomes
		  		// 86400000 ms.
		  		Date startDate = new Date(Long.parseLong(currentUser.getSubscriptionStart()) * 1000L);
		  		Date endDate = new Date(Long.parseLong(currentUser.getSubscriptionEnd()) * 1000L);
		  		
		  		// Gives the full month name, the day without padding and a four-digit year, in the
		  		// device's default locale and time zone.
		  		SimpleDateFormat dateFormater = new SimpleDateFormat("MMMM d, yyyy");
		   	  	
				try {
					account.setText(R.id.detail_text, String.format("%s - %s", dateFormater.format(startDate), dateFormater.format(endDate)));
				} catch (ParseException e) {
					e.printStackTrace();
				}
	   	  		
				// A checkmark on the right marks the subscription as active.
				account.setImgSrc(R.id.icon_right, R.drawable.selector_checkmark);
	  		} else {
	  			account.addRow(R.layout.list_item_default);
		  		account.setText(R.id.text, "None. Subscribe now.");
		  		account.setImgSrc(R.id.icon_right, R.drawable.selector_disclosure_indicator);
		  		
			 	account.setClickListener(R.id.row, new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://subscriptions.example/dashboard/subscription/step1.php"));
		     		    startActivity(browserIntent);
		     		    // The push_left animations are used when moving forward to another screen,
		     		    // and the push_right ones when leaving.
		     		    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
					}
				});
	  		}
	  		
			// This installation's id is compared with each device's udid to mark the current
			// device and to choose the logout path.
			String udid = Installation.id(SettingsAccountActivity.this);
    	
			try {
				SQLiteDatabase db = VDIApplication.getInstance().getDbHelper().getSharedConnection();
	        	// Lists only rows for this user that are still authorized, sorted by name. The
	        	// header shows that row count against the user's device limit, for example 2/3.
	        	Cursor cAuthorizedDevices = db.query("authorized_device", 
        											new String[] {"udid","userID", "isAuthorized", "model", "name" }, 
        											"userID =  ? AND isAuthorized =  1 ", 
	        										new String[] {Integer.toString(currentUser.getID())}, null, null, "name ASC");
	        	
	        	account.addRow(R.layout.list_item_header_green);
	        	account.setText(R.id.text, "Authorized Devices (" + cAuthorizedDevices.getCount() + "/" + currentUser.getMaxDevices() + ")");
	        	
	        	while(cAuthorizedDevices.moveToNext()) {
					// Each device's udid and name go into final locals, so the listeners built in
					// this pass refer to that device and not the last row read.
					final String deviceUDID = cAuthorizedDevices.getString(cAuthorizedDevices.getColumnIndex("udid"));
					final String deviceName = cAuthorizedDevices.getString(cAuthorizedDevices.getColumnIndex("name"));
					final String deviceModel = cAuthorizedDevices.getString(cAuthorizedDevices.getColumnIndex("model"));
					
					account.addRow(R.layout.list_item_subtitle);
					account.setText(R.id.text, deviceName);
					account.setText(R.id.detail_text, deviceModel);
					
					// The left-arrow icon marks the row for the device running the app.
					if(udid.equals(deviceUDID))
						account.setImgSrc(R.id.icon_right, R.drawable.selector_arrow_left);
				
		 			// Confirming starts the removal task for this udid. If it is this
		 			// installation, logout follows at once without waiting for the task. A login
		 			// screen then starts with CLEAR_TASK and NEW_TASK so it replaces the back
		 			// stack, a log-out event is recorded, and this activity finishes.
		 			DialogInterface.OnClickListener positiveClickListener = new DialogInterface.OnClickListener() {
 	                    public void onClick(DialogInterface dialog, int which) {
 	                    	new RemoveAuthorizedDeviceTask().execute(deviceUDID);
 	                    	
 	                    	if(deviceUDID.equals(Installation.id(SettingsAccountActivity.this))) {
 	                    		CurrentUser currentUser = VDIApplication.getInstance().getCurrentUser();
 	                    		currentUser.logOut();
 	                    		
 	                    		Intent intent = new Intent(SettingsAccountActivity.this, LoginActivity.class);
							    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
							    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		     		  		 	startActivity(intent);
		     		  		 	overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		     		  		 	
		     		  		 	Map<String, String> flurryParams = new HashMap<String, String>();
 	 		    		    	flurryParams.put("udid", Installation.id(SettingsAccountActivity.this));

 	 		    		    	FlurryAgent.logEvent(getResources().getString(R.string.flurry_event_log_out), flurryParams);  
		     		  		 	
		     		  		 	finish();
 	                    	}
 	                    }
 	                };
 	                
 	               DialogInterface.OnClickListener negativeClickListener = new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
	                    	dialog.dismiss();
	                    }
	               };
				
				// A new dialog is built on each tap, and its message adds a logout warning when
				// the tapped device is this installation.
				View.OnClickListener listener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(SettingsAccountActivity.this);

						if(Installation.id(SettingsAccountActivity.this).equals(deviceUDID)) {
							builder.setMessage("Do you want to remove this device from your list of authorized devices?  Please note that you are already logged into this device and will be logged out.").setTitle(deviceName);
						} else {
							builder.setMessage("Do you want to remove this device from your list of authorized devices?").setTitle(deviceName);
						}
						
					    builder.setPositiveButton("Yes", positiveClickListener);
					    builder.setNegativeButton("No", negativeClickListener);
						
					    AlertDialog dialog = builder.create();
					    dialog.show();
					}
				};
			
				// The listener is set right after this device's row is added, so each device row
				// opens its own dialog.
				account.setClickListener(R.id.row, listener);
	      		}
	      		cAuthorizedDevices.close();
			
			} catch (Exception e) {
				// A failure while querying or building device rows is printed, and the page is
				// returned with the rows built so far.
				e.printStackTrace();
	        }
    	
			return new Object[] { account };
		}
	      
	    protected void onPostExecute(Object[] result) {    	
	    	// Runs on the main thread and replaces the list's adapter, so a reload after a removal
	    	// swaps in a newly built page.
	    	FlexibleSectionListAdapter adapter = (FlexibleSectionListAdapter) result[0];
	    	accountLV.setAdapter(adapter);
	    }
	 }
	
	/**
	 * Runs the removal off the main thread, then rebuilds the page in onPostExecute.
	 */
	public class RemoveAuthorizedDeviceTask extends AsyncTask<String, Void , Void> {
	    
		@Override
		protected void onPostExecute(Void result) {
			// A new PageLoader is created because an AsyncTask instance can be executed only once.
			PageLoader accountTask = new PageLoader();
			accountTask.execute();
		}
		
		@Override
		protected Void doInBackground(String... params) {
			String udid = params[0];
			
			// In one transaction, sets syncStatus and isAuthorized to 0 on every row with this
			// udid, whichever user it belongs to.
			SQLiteDatabase db = VDIApplication.getInstance().getDbHelper().getWritableDatabase();
			ContentValues updateValues = null;
        	
			try {
				
				db.beginTransaction();
				
				updateValues = new ContentValues();
				updateValues.put("syncStatus", "0");
				updateValues.put("isAuthorized", "0");
			
				db.update("authorized_device", updateValues, "udid = ?", new String[] {udid});
				
				db.setTransactionSuccessful();
				db.endTransaction();
			} catch(Exception e) {
				System.out.println(e);
			}
			
			// The sync task is only started here. The reload in onPostExecute does not wait for
			// it, so the page reflects the local table as updated above.
			VDIApplication.getInstance().new SyncDevicesTask(SettingsAccountActivity.this).execute((Void)null);
			
			return null;
		}
		
	 }
	
	@Override
	 protected void onStart() {
	    super.onStart();
	    // The analytics session opens here with the key from the app properties and closes in
	    // onStop.
	    FlurryAgent.onStartSession(this, VDIApplication.getInstance().getProperties().getProperty("flurry.apikey"));
	 }
	 
	 @Override
	 protected void onStop() {
	    super.onStop();
	    FlurryAgent.onEndSession(this);
	 }
	
}
