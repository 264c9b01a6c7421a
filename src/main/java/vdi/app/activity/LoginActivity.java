/*
 * Signs the user in and, once authorized, opens MainActivity. A user who already has stored
 * credentials is signed in as soon as the screen is created. Otherwise attemptLogin checks the
 * fields, stores the credentials, logs an analytics event and then calls authenticate.
 * authenticate hides the form behind a progress view and runs UserAuthenticateTask, whose success
 * callback opens MainActivity and whose failure callback logs the user out and explains the
 * failure. A menu item opens a dialog that runs PasswordResetTask. Analytics sessions open in
 * onStart and close in onStop.
 */
package vdi.app.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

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
import vdi.app.task.UserAuthenticateTask;

/**
 * Launcher screen: signs the user in against the account server with UserAuthenticateTask, and
 * opens MainActivity once this device is authorized. A user whose credentials are stored is signed
 * in with them straight away.
 */
public class LoginActivity extends Activity {
    public static final String TAG = LoginActivity.class.getSimpleName();

    private EditText etEmail;
    private EditText etPassword;
    private TextView tvError;
    private View loginForm;
    private View loginStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        etEmail = (EditText) findViewById(R.id.email);
        etPassword = (EditText) findViewById(R.id.password);
        tvError = (TextView) findViewById(R.id.error_text);
        loginForm = findViewById(R.id.login_form);
        loginStatus = findViewById(R.id.login_status);

        ((CompoundButton) findViewById(R.id.show_password)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Keeps the text input class and switches only the password variation, so the
                // typed text stays while its visibility toggles.
                etPassword.setInputType(InputType.TYPE_CLASS_TEXT
                        | (isChecked ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD));
                // Changing the input type can move the cursor, so it is put back at the end of the
                // text.
                etPassword.setSelection(etPassword.getText().length());
            }
        });

        findViewById(R.id.log_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });

        findViewById(R.id.sign_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sign-up opens without finishing this screen, so Back returns here.
                startActivity(new Intent(LoginActivity.this, SignUpActivity.class));
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            }
        });

        CurrentUser currentUser = VDIApplication.getInstance().getCurrentUser();
        // The password field stays empty here; authenticate reads neither field, so this sign-in
        // relies only on what is already stored.
        if (currentUser.hasCredentials()) {
            etEmail.setText(currentUser.getUsername());
            authenticate();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.login, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_forgot_password) {
            final View dialogView = getLayoutInflater().inflate(R.layout.dialog_reset, null);
            ((EditText) dialogView.findViewById(R.id.username)).setText(etEmail.getText());
            new AlertDialog.Builder(this)
                    .setTitle(R.string.action_forgot_password)
                    .setView(dialogView)
                    .setPositiveButton(R.string.action_reset, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The username is read from the dialog at click time, untrimmed, and
                            // posted off the main thread.
                            new PasswordResetTask().execute(((EditText) dialogView.findViewById(R.id.username)).getText().toString());
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Flags an empty email or password; otherwise stores the credentials and signs in with them.
     */
    private void attemptLogin() {
        // Errors left from an earlier attempt are cleared first, so only problems with the current
        // input are shown.
        etEmail.setError(null);
        etPassword.setError(null);
        // The email is trimmed but the password is not, so spaces in a password are kept.
        String email = etEmail.getText().toString().trim();
        String password = etPassword.getText().toString();

        // Only the first empty field is flagged and focused; the email is checked before the
        // password.
        if (email.isEmpty()) {
            etEmail.setError(getString(R.string.error_field_required));
            etEmail.requestFocus();
        } else if (password.isEmpty()) {
            etPassword.setError(getString(R.string.error_field_required));
            etPassword.requestFocus();
        } else {
            // The credentials are stored before authenticate runs, because authenticate takes them
            // from the current user rather than from the fields.
            VDIApplication.getInstance().getCurrentUser().storeCredentials(email, password);

            Map<String, String> params = new HashMap<String, String>();
            // Installation.id creates the installation file on the first call, so even a first
            // attempt logs a udid.
            params.put("udid", Installation.id(this));
            params.put("username", email);
            FlurryAgent.logEvent(getString(R.string.flurry_event_log_in_attempt), params);

            authenticate();
        }
    }

    private void authenticate() {
        tvError.setText("");
        // The progress view replaces the form until one of the callbacks runs.
        showProgress(true);

        UserAuthenticateTask task = new UserAuthenticateTask(this);
        task.setCallbackOnSuccess(new GenericCallback() {
            @Override
            public Object onComplete(Long id, Object... params) {
                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                // The login screen finishes after MainActivity starts, so Back from MainActivity
                // does not return to it.
                finish();
                return null;
            }
        });
        task.setCallbackOnFailure(new GenericCallback() {
            @Override
            public Object onComplete(Long id, Object... params) {
                // The failure callback expects its first parameter to be the Integer result code.
                int result = (Integer) params[0];
                // Any failure logs the user out, so the next attempt must go through the fields
                // again.
                VDIApplication.getInstance().getCurrentUser().logOut();
                showProgress(false);
                if (result == UserAuthenticateTask.RESULT_FAIL_CREDENTIALS) {
                    tvError.setText(R.string.login_failed);
                } else if (result == UserAuthenticateTask.RESULT_FAIL_TOO_MANY_DEVICES) {
                    tvError.setText("This account is already in use on as many devices as it allows. Remove a device from the account to sign in here.");
                } else {
                    // Any other code is shown as a number, for example "Signing in failed (500)."
                    tvError.setText(String.format("Signing in failed (%d). Check the connection and try again.", result));
                }
                return null;
            }
        });
        // Runs on AsyncTask's thread pool instead of the default serial executor, so it does not
        // wait behind other queued tasks.
        task.executeOnExecutor(UserAuthenticateTask.THREAD_POOL_EXECUTOR);
    }

    private void showProgress(boolean show) {
        // Exactly one of the progress view and the form is visible at any time.
        loginStatus.setVisibility(show ? View.VISIBLE : View.GONE);
        loginForm.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The analytics session key comes from the app's properties under flurry.apikey.
        FlurryAgent.onStartSession(this, VDIApplication.getInstance().getProperties().getProperty("flurry.apikey"));
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    /**
     * Posts {"username": ...} to the pwreset endpoint and says whether the server took it.
     */
    public class PasswordResetTask extends AsyncTask<String, Void, Integer> {
        /**
         * Kept from doInBackground so onPostExecute can name the account in its message.
         */
        private String username;

        @Override
        protected Integer doInBackground(String... params) {
            username = params[0];
            try {
                JSONObject body = new JSONObject();
                body.put("username", username);
                StringEntity entity = new StringEntity(body.toString());
                entity.setContentType("application/json");

                TVDefaultAsyncHttpResponseHandler responseHandler = new TVDefaultAsyncHttpResponseHandler();
                // blockPost runs the request synchronously on this background thread, and the
                // handler collects the response status.
                new TVHttpClient().blockPost(LoginActivity.this,
                        new EndpointFactory(VDIApplication.getInstance().getProperties()).getURL("pwreset").toString(),
                        null, entity, "application/json", responseHandler);
                return responseHandler.getHttpResponseCode();
            } catch (JSONException e) {
                // A body that cannot be built gives -1, which is reported through the generic
                // failure message.
                return -1;
            } catch (UnsupportedEncodingException e) {
                return -1;
            }
        }

        @Override
        protected void onPostExecute(Integer code) {
            String message;
            // 200 and 404 get their own messages; every other code, -1 included, is shown in the
            // generic one.
            if (code == 200) {
                message = "Password reset instructions were sent to " + username + ".";
            } else if (code == 404) {
                message = "No account was found for " + username + ".";
            } else {
                message = "The password could not be reset (" + code + "). Try again later.";
            }
            new AlertDialog.Builder(LoginActivity.this)
                    .setTitle(R.string.action_forgot_password)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }
}
