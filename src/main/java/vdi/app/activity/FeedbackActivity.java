/*
 * Collects free-text feedback and posts it as JSON to the server's "feedback" endpoint, using the
 * current user's basic-auth credentials. Tapping the send menu item starts a SendFeedbackTask and
 * shows a non-cancelable progress dialog. The running task is held in a shared field, so taps made
 * while a send is in flight do nothing. The background work waits for the response, and its
 * success or failure callback shows a toast. onPostExecute then hides the dialog and leaves the
 * screen only after a success, while onStart and onStop open and close the analytics session.
 */
package vdi.app.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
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

public class FeedbackActivity extends Activity
{
    public final static String TAG = FeedbackActivity.class.getSimpleName();

    private MenuItem miSend;
    private EditText etFeedback;
    private ProgressDialog progressDialog = null;
    /**
     * Non-null only while a send is running; the send listener checks it to refuse a second task,
     * and onPostExecute resets it to null.
     */
    private SendFeedbackTask feedbackTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);

        etFeedback = (EditText) findViewById(R.id.feedback);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // Uses the same exit animation as the home button in onOptionsItemSelected, so both ways
        // out look alike.
        overridePendingTransition(R.anim.push_right_out, R.anim.push_right_in);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                overridePendingTransition(R.anim.push_right_out, R.anim.push_right_in);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The inflated menu must contain an item with id send, because findItem would otherwise
        // return null and the listener call below would throw.
        getMenuInflater().inflate(R.menu.referral, menu);

        getActionBar().setHomeButtonEnabled(true);

        miSend = menu.findItem(R.id.send);

        miSend.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                // An empty text box is ignored silently: no dialog is shown and no request is
                // made.
                if (etFeedback.getText().length() > 0)
                {
                    if (feedbackTask == null)
                    {
                        feedbackTask = new SendFeedbackTask();
                        // The dialog is created after execute, but onPostExecute runs later on the
                        // UI thread, so progressDialog is already assigned when it hides it.
                        feedbackTask.execute((Void) null);

                        progressDialog = new ProgressDialog(FeedbackActivity.this);
                        progressDialog.setTitle("Feedback");
                        progressDialog.setCancelable(false);
                        progressDialog.setCanceledOnTouchOutside(false);
                        progressDialog.setMessage("Sending your feedback.");
                        progressDialog.show();
                    }
                }

                // Returning false does not consume the click, so onOptionsItemSelected still sees
                // it and passes this id to the default branch.
                return false;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Dismissing here keeps the dialog's window from staying attached while the activity is
        // paused; a task still running will later call hide on this dismissed dialog.
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The API key is read from the application properties under "flurry.apikey"; the session
        // is closed again in onStop.
        FlurryAgent.onStartSession(this, VDIApplication.getInstance().getProperties().getProperty("flurry.apikey"));
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        FlurryAgent.onEndSession(this);
    }

    public class SendFeedbackTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * Set by the success callback and read in onPostExecute; because the post blocks, the
         * callback has run before doInBackground returns.
         */
        private boolean sent = false;

        @Override
        protected Void doInBackground(Void... params)
        {
            try
            {
                CurrentUser currentUser = VDIApplication.getInstance().getCurrentUser();
                EndpointFactory endpointFactory = new EndpointFactory(VDIApplication.getInstance().getProperties());

                TVHttpClient client = new TVHttpClient();

                TVDefaultAsyncHttpResponseHandler responseHandler = new TVDefaultAsyncHttpResponseHandler();

                client.setBasicAuth(currentUser.getUsername(), currentUser.getPasswordWithApiToken());

                JSONObject data = new JSONObject();
                data.put("device", Installation.id(FeedbackActivity.this));
                // The text is read from the EditText on the background thread, at the moment the
                // task runs.
                data.put("comment", etFeedback.getText().toString());

                StringEntity entity = null;
                // If the charset is rejected, the exception is swallowed and entity stays null
                // when it is handed to blockPost.
                try
                {
                    entity = new StringEntity(data.toString(), "UTF-8");
                    entity.setContentType("application/json");
                } catch (UnsupportedCharsetException e)
                {

                }

                responseHandler.setCallbackOnSuccess(new GenericCallback()
                {
                    @Override
                    public Object onComplete(Long id, Object... params)
                    {
                        sent = true;
                        // The toast is posted through runOnUiThread, so it appears on the UI
                        // thread whichever thread runs this callback.
                        FeedbackActivity.this.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                Toast.makeText(FeedbackActivity.this, "Thanks for your feedback! We'll get back to you soon!", Toast.LENGTH_LONG).show();
                            }
                        });
                        return null;
                    }
                });

                responseHandler.setCallbackOnFailure(new GenericCallback()
                {

                    @Override
                    public Object onComplete(Long id, Object... params)
                    {
                        // A failure leaves sent false, so onPostExecute keeps the screen open with
                        // the text still in place.
                        FeedbackActivity.this.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                Toast.makeText(FeedbackActivity.this, "An Error Occurred!", Toast.LENGTH_LONG).show();
                            }
                        });
                        return null;
                    }
                });

                client.setBasicAuth(currentUser.getUsername(), currentUser.getPasswordWithApiToken());
                // Waits for the answer, so the screen stays open until the feedback is sent.
                client.blockPost(FeedbackActivity.this, endpointFactory.getURL("feedback").toString(), null, entity, "application/json", responseHandler);
            } catch (JSONException e)
            {
                // A JSON error is only logged; no request is sent, sent stays false and
                // onPostExecute still hides the dialog.
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // Clearing the task lets a later tap send again. Once sent, the screen closes the same
            // way as the back button; after a failure it stays, with the text kept.
            feedbackTask = null;
            // progressDialog is set whenever a task is started, so it is non-null here.
            progressDialog.hide();

            if (sent)
                onBackPressed();
        }
    }
}
