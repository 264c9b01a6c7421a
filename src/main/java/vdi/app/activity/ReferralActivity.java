/*
 * Collects a recipient name, email address and message, checks them when the Send menu item is
 * tapped, and posts them to the server as a JSON referral from a background task. The menu
 * listener creates a SendReferralTask and shows a progress dialog the user cannot cancel. The task
 * builds the JSON from the three fields and posts it with the current user's basic-auth
 * credentials. Callbacks on the response handler record the outcome in the task's sent flag. The
 * referralTask field is shared state: it stays non-null while a send runs, so further taps do
 * nothing, and onPostExecute clears it.
 */
package vdi.app.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.widget.EditText;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.nio.charset.UnsupportedCharsetException;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

import vdi.app.CurrentUser;
import vdi.app.Installation;
import vdi.app.R;
import vdi.app.VDIApplication;
import vdi.app.api.EndpointFactory;
import vdi.app.api.TVDefaultAsyncHttpResponseHandler;
import vdi.app.api.TVHttpClient;
import vdi.app.task.GenericCallback;

public class ReferralActivity extends Activity {
	 private EditText etName;
	 private EditText etEmailAddress;
	 private EditText etMessage;
	 
	 private MenuItem miSend;
	 
     private ProgressDialog progressDialog;
	 
	 /**
	  * Holds the running send, or null when none runs. The Send listener starts a task only when
	  * this is null.
	  */
	 private SendReferralTask referralTask = null;
	 
	 public class SendReferralTask extends AsyncTask<Void, Void, Void> {
		 /**
		  * Set only by the success callback, which runs during the blocking post. onPostExecute
		  * reads it to decide whether to leave the screen.
		  */
		 private boolean sent = false;
		 
		 @Override
		 protected Void  doInBackground(Void... params) {
			 
				
			 try {
				 	CurrentUser currentUser = VDIApplication.getInstance().getCurrentUser();
					EndpointFactory  endpointFactory = new EndpointFactory(VDIApplication.getInstance().getProperties());
					
					StringEntity reqEntity = null;
					
					// The device key carries this installation's id. The text fields are read on
					// the background thread, after the menu listener has already checked them.
					JSONObject referral = new JSONObject();
					referral.put("device", Installation.id(ReferralActivity.this));
					referral.put("recipientName", etName.getText().toString());
					referral.put("recipientEmail", etEmailAddress.getText().toString());
					referral.put("comment", etMessage.getText().toString());
					
					TVHttpClient client = new TVHttpClient();
					TVDefaultAsyncHttpResponseHandler responseHandler = new TVDefaultAsyncHttpResponseHandler();
					
					try {
						// The JSON text is encoded as UTF-8 and labelled application/json, so the
						// body matches the content type passed to blockPost.
						reqEntity = new StringEntity(referral.toString(), "UTF-8");
						reqEntity.setContentType("application/json");
					} catch (UnsupportedCharsetException e) {
					}
					
					// On success, sent is set before the thank-you toast is queued. runOnUiThread
					// puts the toast on the main thread whichever thread calls the callback.
					responseHandler.setCallbackOnSuccess(new GenericCallback() {
						@Override
						public Object onComplete(Long id, final Object... params) {
							sent = true;
							ReferralActivity.this.runOnUiThread(new Runnable() {
							     public void run() {
							    	 Toast.makeText(ReferralActivity.this, "Thanks for referring Acme Formulary!", Toast.LENGTH_LONG).show();
							     }
							});
							return null;
						}
					});
					
					// A failure only shows an error toast and leaves sent false, so onPostExecute
					// keeps the screen open for another try.
					responseHandler.setCallbackOnFailure(new GenericCallback() {
						@Override
						public Object onComplete(Long id, final Object... params) {
							ReferralActivity.this.runOnUiThread(new Runnable() {
							     public void run() {
							    	 Toast.makeText(ReferralActivity.this, "An Error Occurred!", Toast.LENGTH_LONG).show();
							     }
							});
							return null;
						}
					});
					
					// The stored username and getPasswordWithApiToken are sent as HTTP basic auth
					// on this one request.
					client.setBasicAuth(currentUser.getUsername(), currentUser.getPasswordWithApiToken());
					// Waits for the answer, so the screen stays open until the referral is sent.
					client.blockPost(ReferralActivity.this, endpointFactory.getURL("referral").toString(), null, reqEntity, "application/json",responseHandler);
					
				} catch (JSONException e) {
					// If building the JSON throws, nothing is posted and sent stays false.
					// onPostExecute still runs, clears the guard and hides the dialog.
					e.printStackTrace();
				}
		 
			 return null;
		 }
		 
		 /**
		  * Runs on the main thread once doInBackground returns. It clears the guard so another
		  * send is allowed, hides the dialog and leaves the screen once the referral is sent.
		  */
		 @Override
		 protected void onPostExecute(Void v) {
			 referralTask = null;
			 progressDialog.hide();
			 if (sent)
				 onBackPressed();
		 }
	 }
	 
	 
	 
	 @Override
	 protected void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	  setContentView(R.layout.activity_referral);
	  
	  getActionBar().setDisplayHomeAsUpEnabled(true);
	  getActionBar().setHomeButtonEnabled(true);
	  
	  // The fields are looked up once here. The menu listener and the background task read them
	  // later.
	  etName = (EditText) findViewById(R.id.name);
	  etEmailAddress = (EditText) findViewById(R.id.emailaddress);
	  etMessage = (EditText) findViewById(R.id.message);
	 }

	 @Override
	 protected void onPause() {
		 super.onPause();
		 // The dialog exists only after the first send tap, hence the null check. Pausing removes
		 // it from the window.
		 if(progressDialog != null)
			 progressDialog.dismiss();
	 }
	 
	 @Override
	 public boolean onCreateOptionsMenu(Menu menu) {

	     MenuInflater inflater = getMenuInflater();

	     inflater.inflate(R.menu.referral, menu);
	     
	     miSend = menu.findItem(R.id.send);
	     
	     getActionBar().setHomeButtonEnabled(true);
	     
	     miSend.setOnMenuItemClickListener(new OnMenuItemClickListener() {
	    	@Override
	    	public boolean onMenuItemClick(MenuItem item) {
	    		
	    		
	    		// Checks stop at the first failure: first an empty name, then an email that does
	    		// not match Patterns.EMAIL_ADDRESS. The message may be left empty.
	    		if(etName.getText().toString().matches("")) {
	    			etName.setError("Name is required");
	    		} else if(!Patterns.EMAIL_ADDRESS.matcher(etEmailAddress.getText()).matches()) {
	    			etEmailAddress.setError("Email address is required");
	    		} else {
		    		// While a task is running, repeated taps fall through and do nothing. The
		    		// dialog can't be cancelled by the user, so only onPostExecute or onPause
		    		// closes it.
		    		if(referralTask == null) {
		    			referralTask = new SendReferralTask();
		    			referralTask.execute((Void)null);
		    			
		    			progressDialog = new ProgressDialog(ReferralActivity.this);
		    	   		progressDialog.setTitle("Referral");
		    	   		progressDialog.setCancelable(false);
		    	   		progressDialog.setCanceledOnTouchOutside(false);
		    	   		progressDialog.setMessage("Sending referral to " + etEmailAddress.getText().toString());
		    	   		progressDialog.show();
		    		}
	    		}
	    		
	    		// Returning false lets the tap go on to onOptionsItemSelected, where the default
	    		// branch hands it to the superclass.
	    		return false;
	    	}
	     });
	     
	     return super.onCreateOptionsMenu(menu);
	 }
	 
	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
	   
		 boolean rc = true;
		 
		 // Up/Home finishes with the same slide animation that onBackPressed uses. Any other item
		 // goes to the superclass, and its result is returned.
		 switch (item.getItemId()) {
		    // Respond to the action bar's Up/Home button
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

	 @Override
	 public void onBackPressed() {
	     // A successful send also leaves through here, so that exit gets the same animation.
	     super.onBackPressed();
	     overridePendingTransition(R.anim.push_right_out, R.anim.push_right_in);
	 }
	 
	 @Override
	 protected void onStart() {
	    super.onStart();
	    // The analytics key comes from the app properties. onStart and onStop bracket one session
	    // for each visible period.
	    FlurryAgent.onStartSession(this, VDIApplication.getInstance().getProperties().getProperty("flurry.apikey"));
	 }
	 
	 @Override
	 protected void onStop() {
	    super.onStop();
	    FlurryAgent.onEndSession(this);
	 }
}
