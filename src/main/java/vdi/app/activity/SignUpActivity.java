/*
 * Runs the sign-up screen: it collects a new user's details, checks them on the device, then posts
 * them as JSON to the "user" endpoint and either stores the returned user or puts the server's
 * error on the matching field. onCreate binds the widgets, builds the progress dialog, wires the
 * terms and EULA links and fills the country spinner from a bundled asset. A valid button press
 * shows the dialog and starts SignupTask, whose background step sends the request and whose result
 * step hides the dialog and shows an error or a success alert. onStart and onStop open and close
 * an analytics session around the visible period.
 */
package vdi.app.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vdi.app.R;
import vdi.app.VDIApplication;
import vdi.app.api.EndpointFactory;
import vdi.app.api.TVDefaultAsyncHttpResponseHandler;
import vdi.app.api.TVHttpClient;
import vdi.app.db.JSONHelper;

public class SignUpActivity extends Activity {
    private EditText signup_first_name;
    private EditText signup_last_name;
    private EditText signup_email;
    private Spinner signup_country;
    /**
     * Runs parallel to country_names: the same index holds one country's code and display name,
     * and the spinner position is used as that index when the request is built.
     */
    private ArrayList<String> country_codes;
    private ArrayList<String> country_names;
    private EditText signup_phone;
    private EditText signup_organization;
    private EditText signup_password;
    private EditText signup_password_confirm;
    private CheckBox signup_agree_to_terms;
    private TextView signup_terms;
    private TextView signup_eula;
    private EditText signup_referrer;
    private Button signup_button_signup;
    /**
     * Created once in onCreate, shown when a valid form is submitted, hidden in onPostExecute and
     * dismissed in onPause.
     */
    private ProgressDialog signupPD;

    public static final String EXTRA_HEARABOUTUS = "hearaboutus";
    public static final String TAG = SignUpActivity.class.getSimpleName();

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Comes after super.onBackPressed, which finishes the activity, because Android applies a
        // pending transition only after finish or startActivity.
        this.overridePendingTransition(R.anim.push_right_out, R.anim.push_right_in);
    }

    protected void onPause() {
        super.onPause();
        // Dismissing here keeps the dialog from outliving the window it belongs to when the
        // activity leaves the foreground mid-request.
        if (signupPD != null)
            signupPD.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Add in our View
        setContentView(R.layout.activity_signup);

        // Set our Activity bgcolor:
        View allview = getWindow().getDecorView().findViewById(android.R.id.content);
        allview.setBackgroundColor(getResources().getColor(R.color.green_1));

        // Set the page title
        setTitle("Sign up");

        // Map our widgets to UI vars
        signup_first_name = (EditText)findViewById(R.id.first_name);
        signup_last_name = (EditText)findViewById(R.id.last_name);
        signup_email = (EditText)findViewById(R.id.email);
        signup_country = (Spinner)findViewById(R.id.country);
        signup_phone = (EditText)findViewById(R.id.phone);
        signup_organization = (EditText)findViewById(R.id.organization);
        signup_password = (EditText)findViewById(R.id.password);
        signup_password_confirm = (EditText)findViewById(R.id.password_confirm);
        signup_referrer = (EditText)findViewById(R.id.referrer);
        signup_terms = (TextView)findViewById(R.id.terms);
        signup_eula = (TextView)findViewById(R.id.eula);
        signup_agree_to_terms = (CheckBox)findViewById(R.id.agree_to_terms);
        signup_button_signup = (Button)findViewById(R.id.signup);

        signupPD = new ProgressDialog(this, ProgressDialog.THEME_TRADITIONAL);
        // Not cancelable, so the user cannot back out of the dialog while the request is running;
        // only code closes it.
        signupPD.setCancelable(false);
        signupPD.setTitle("Submitting");
        signupPD.setMessage("Please wait while your account is created");

        signup_button_signup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is sent unless every local check passes; on failure validateFormData has
                // already flagged a field.
                if (validateFormData()) {
                    signupPD.show();
                    new SignupTask().execute((Void) null);
                }
            }
        });

        signup_terms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse("http://app-vendor.example/legal/terms/");
                // Opens the page in whatever app handles ACTION_VIEW for the link, and the slide
                // animation that follows applies because startActivity came first.
                startActivity(new Intent(Intent.ACTION_VIEW, uri));

                // Animate Add
                SignUpActivity.this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            }
        });

        signup_eula.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri url = Uri.parse("http://app-vendor.example/legal/eula/");
                startActivity(new Intent(Intent.ACTION_VIEW, url));

                // Animate Add
                SignUpActivity.this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            }
        });

        // Load countries
        country_codes = new ArrayList<String>();
        country_names = new ArrayList<String>();
        // Declared outside the try so the finally block can close it whatever happens while
        // reading or parsing.
        InputStream is = null;

        try
        {
            is = getResources().getAssets().open("countries.txt");
            // The loop reads until end of stream, each read following the last, and the whole
            // 102400-byte buffer is then turned into a string for the JSON parser.
            byte[] buffer = new byte[102400];
            int bytesRead = 0, total = 0;
            // The first pass adds a bytesRead of 0, and -1 is never added because the loop exits
            // first. Example for a 300-byte asset read as 200 then 100: total goes 0, 200, 300,
            // the next read returns -1 and the loop stops.
            while (bytesRead != -1 && total < buffer.length)
            {
                total += bytesRead;
                bytesRead = is.read(buffer, total, buffer.length - total);
            }
            JSONArray countries = new JSONArray(new String(buffer));

            // construct adapter with these options
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);

            // Ends as the index of the last entry whose code is "US", or 0, the first entry, when
            // none matches.
            int default_country = 0;
            for (int x=0; x < countries.length(); x++)
            {
                if (countries.getJSONObject(x).getString("code").equals("US"))
                {
                    default_country = x;
                }
                country_codes.add(countries.getJSONObject(x).getString("code"));
                country_names.add(countries.getJSONObject(x).getString("name"));
            }
            // Names are added in list order, so spinner position x shows country_names[x] and maps
            // to country_codes[x].
            adapter.addAll(country_names);

            // attach the Spinner to the adapter
            signup_country.setAdapter(adapter);

            // Set default to US
            signup_country.setSelection(default_country);
        } catch(IOException e)
        {
            // On either failure no adapter is set, so the spinner has no items and the form can
            // still be sent without a country.
            e.printStackTrace();
        } catch (JSONException e)
        {
            e.printStackTrace();
        } finally
        {
            // Failures while closing are ignored, so they cannot hide a load that succeeded.
            if (is != null)
                try { is.close(); } catch (IOException e) {}
        }
    }

    /**
     * Checks fields top to bottom and flags only the first that fails, setting its error and
     * focus; returns true only when all pass. Emptiness is tested with equals(""), so a value of
     * spaces counts as filled.
     */
    protected boolean validateFormData() {
        String first_name = signup_first_name.getText().toString();
        String last_name = signup_last_name.getText().toString();
        String email = signup_email.getText().toString();
        String phone = signup_phone.getText().toString();
        String password = signup_password.getText().toString();
        String password_confirm = signup_password_confirm.getText().toString();
        String referrer = signup_referrer.getText().toString();
        final String organization = signup_organization.getText().toString();
        final Boolean agree_to_terms = signup_agree_to_terms.isChecked();

        // Validate each field in turn, flagging the first failure:
         if (first_name == null || first_name.equals("")) {
             signup_first_name.setError("First name is required");
             signup_first_name.requestFocus();
        } else if (last_name == null || last_name.equals("")) {
             signup_last_name.setError("Last name is required");
             signup_last_name.requestFocus();
        } else if (email == null || email.equals("")) {
             signup_email.setError("Email address is required");
             signup_email.requestFocus();
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
             signup_email.setError("Please enter a valid email address");
             signup_email.requestFocus();
        } else if (phone == null || phone.equals("")) {
             signup_phone.setError("Phone number is required");
             signup_phone.requestFocus();
        } else if (organization == null || organization.equals("")) {
             signup_organization.setError("Organization is required");
             signup_organization.requestFocus();
        } else if (password == null || password.equals("")) {
             signup_password.setError("Password is required");
             signup_password.requestFocus();
        } else if (password_confirm == null || password_confirm.equals("")) {
             signup_password_confirm.setError("Please confirm your password");
             signup_password_confirm.requestFocus();
        } else if (!password.equals(password_confirm)) {
             signup_password_confirm.setError("Passwords do not match");
             signup_password_confirm.requestFocus();
        } else if (password.length() < 8) {
             signup_password.setError("Passwords must be at least 8 characters in length");
             signup_password.requestFocus();
        } else if (referrer == null || referrer.equals("")) {
            signup_referrer.setError("Please tell us how you heard about us");
            signup_referrer.requestFocus();
        } else if (!agree_to_terms) {
            signup_agree_to_terms.setError("You must agree to the terms");
            signup_agree_to_terms.requestFocus();
        } else {
            return true;
        }

        // Reached by every branch that flagged a field.
        return false;
    }

    @Override
    protected void onStart()
    {
        // The session key is read from the application's properties under "flurry.apikey"; onStop
        // ends the same session.
        super.onStart();
        // Flurry
        FlurryAgent.onStartSession(this, VDIApplication.getInstance().getProperties().getProperty("flurry.apikey"));
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Flurry
        FlurryAgent.onEndSession(this);
    }

    /**
     * The result is a protocol with onPostExecute: null means success, a one-element array holding
     * null means the request or parsing failed, and a one-element array holding a String[][]
     * carries the server's error title and message.
     */
    public class SignupTask extends AsyncTask<Void, Void, Object[]> {
        @Override
        protected Object[] doInBackground(Void... params) {
            try {
                // The endpoint URL comes from the application's properties, using the "user"
                // entry.
                EndpointFactory endpoint = new EndpointFactory(VDIApplication.getInstance().getProperties());
                URL url = endpoint.getURL("user");
                TVHttpClient client = new TVHttpClient();
                TVDefaultAsyncHttpResponseHandler responseHandler = new TVDefaultAsyncHttpResponseHandler();

                String first_name = signup_first_name.getText().toString();
                String last_name = signup_last_name.getText().toString();
                String email = signup_email.getText().toString();
                // ArrayAdapter ids equal positions, so this relies on country_codes running
                // parallel to the spinner's items. With no countries loaded none is sent.
                String country_code = signup_country.getSelectedItemId() < 0 ? "" : country_codes.get((int) signup_country.getSelectedItemId());
                String phone = signup_phone.getText().toString();
                String password = signup_password.getText().toString();
                String hear_about_us = signup_referrer.getText().toString();
                String organization = signup_organization.getText().toString();
                final Boolean agree_to_terms = signup_agree_to_terms.isChecked();


                JSONObject registerUser = new JSONObject();
                registerUser.put("firstName", first_name);
                registerUser.put("lastName", last_name);
                registerUser.put("email", email);
                registerUser.put("country", country_code);
                registerUser.put("phone", phone);
                registerUser.put("passwd", password);
                registerUser.put("referrer", hear_about_us);
                registerUser.put("organization", organization);
                registerUser.put("agreeToTerms", agree_to_terms);

                // Encodes the JSON as UTF-8; an unsupported charset is caught below and reported
                // as a failure.
                StringEntity params_string = new StringEntity(registerUser.toString(), "UTF-8");


                // When the box is unchecked no request is sent and the method falls through to
                // return null.
                if (agree_to_terms) {
                    client.blockPost(SignUpActivity.this, url.toString(), null, params_string, "application/json", responseHandler);

                    // No body means the request got no answer, which is a failure too.
                    byte[] response = responseHandler.getHttpResponseBody();
                    if (response == null) {
                        return new Object[]{null};
                    }
                    // Decodes with the platform default charset, while the request was sent as
                    // UTF-8.
                    String body = new String(response);
                    if (body != null && !body.equals("")) {
                        // A body that is not a JSON object throws JSONException, which the catch
                        // below turns into the failure result.
                        JSONObject jsonUser = new JSONObject(body);
                        JSONObject optError = jsonUser.optJSONObject("error");
                        if (optError != null) {
                            // Packs the error as a single row of title and message; optString
                            // gives "" for a missing key, so a bare error object yields an empty
                            // title that matches no field.
                            String[][] errors = new String[][]{
                                    {optError.optString("title"), optError.optString("message")}
                            };
                            return new Object[]{errors};
                        } else {
                            if (jsonUser.optString("id") != null) {
                                // Stores the whole response JSON as the local user record through
                                // the application's shared database connection.
                                JSONHelper.insertUser(VDIApplication.getInstance().getDbHelper().getSharedConnection(),
                                        jsonUser.toString());
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return new Object[]{null};
            } catch (UnsupportedCharsetException e) {
                e.printStackTrace();
                return new Object[]{null};
            }
            // Reached after a stored user, after an empty response body and when the terms box was
            // unchecked, all of which onPostExecute treats as success.
            return null;
        }

        /**
         * Runs on the UI thread once doInBackground returns, so the widget and dialog calls here
         * happen on the thread that owns them.
         */
        protected void onPostExecute(Object[] jsonError) {
            super.onPostExecute(jsonError);

            // Hide the Progress Dialog
            signupPD.hide();

            // Focus moves to the button first, so a field flagged below takes it over, and on
            // success it stays on the button.
            signup_button_signup.requestFocus();
            // Titles are matched exactly and case-sensitively. A title not listed here, or a failed
            // request, which brings no title, flags no field, and the user is left on the form with
            // no message.
            if (jsonError != null && jsonError.length > 0) {
                // Only a String[][] is ever packed at index 0, and a failed request packs null
                // there, which the next check drops.
                String[][] errors = (String[][])jsonError[0];
                if (errors != null && errors.length > 0) {
                    // Only the first row is read. The checks below are separate ifs, but the
                    // titles differ, so at most one field is flagged per result.
                    String error_title = errors[0][0];
                    String error_message = errors[0][1];

                    // Flag any errors:
                    if ("First Name is Required".equals(error_title)) {
                        signup_first_name.setError(error_message);
                        signup_first_name.requestFocus();
                    }
                    if ("Last Name is Required".equals(error_title)) {
                        signup_last_name.setError(error_message);
                        signup_last_name.requestFocus();
                    }
                    if ("Email Address is Required".equals(error_title)) {
                        signup_email.setError(error_message);
                        signup_email.requestFocus();
                    }
                    if ("Invalid Email Address".equals(error_title)) {
                        signup_email.setError(error_message);
                        signup_email.requestFocus();
                    }
                    if ("Email Address in Use".equals(error_title)) {
                        signup_email.setError(error_message);
                        signup_email.requestFocus();
                    }
                    if ("Country is Required".equals(error_title)) {
                        ;
                    }
                    if ("Phone Number is Required".equals(error_title)) {
                        signup_phone.setError(error_message);
                        signup_phone.requestFocus();
                    }
                    if ("Organization is Required".equals(error_title)) {
                        signup_organization.setError(error_message);
                        signup_organization.requestFocus();
                    }
                    if ("Invalid Password".equals(error_title)) {
                        signup_password.setError(error_message);
                        signup_password.requestFocus();
                    }
                    // This server title is shown on the referral field, the one the local checks
                    // ask about with their "how you heard about us" message.
                    if ("Missing Required Information".equals(error_title)) {
                        signup_referrer.setError(error_message);
                        signup_referrer.requestFocus();
                    }
                    if ("You Must Agree to the Terms".equals(error_title)) {
                        signup_agree_to_terms.setError(error_message);
                        signup_agree_to_terms.requestFocus();
                    }
                }
            }
            else {
                // Tell them they've been signed up:
                AlertDialog.Builder builder = new AlertDialog.Builder(SignUpActivity.this);
                // Shown for every success result, and the activity stays open behind it.
                builder.setMessage("Congratulations! You've been successfully signed up! You may now log in with your email and password!");
                builder.setCancelable(false);
                // The alert cannot be dismissed by back or an outside tap, only by this button.
                builder.setPositiveButton(
                        "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                dialog.dismiss();
                            }
                        });

                AlertDialog signup_success_alert = builder.create();
                signup_success_alert.show();
            }
        }
    }
}
