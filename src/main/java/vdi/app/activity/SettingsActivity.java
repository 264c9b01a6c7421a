/*
 * Builds the settings menu as a list of section headers and tappable rows, then shows it in a
 * ListView. The inner PageLoader task fills a FlexibleSectionListAdapter in doInBackground, and
 * onPostExecute then hands that adapter to the list. Tapping a row opens another screen in this
 * package, a web page, the app-store listing, or logs the user out. Moving forward uses left-push
 * animations and moving back uses right-push animations. Flurry gets one session for each visible
 * period, from onStart to onStop, and a "viewed" event on each onCreate, each tagged with the
 * installation id.
 */
package vdi.app.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import vdi.app.CurrentUser;
import vdi.app.Installation;
import vdi.app.R;
import vdi.app.VDIApplication;
import vdi.app.ui.FlexibleSectionListAdapter;

public class SettingsActivity extends Activity
{
    public static final String TAG = SettingsActivity.class.getSimpleName();

    /**
     * Assigned in onCreate after the loader has started. It is only read in onPostExecute, which
     * runs later on the main thread, so the field is already set when the adapter arrives.
     */
    private ListView settingsLV;

    @Override
    public void onBackPressed()
    {
        // The default back handling finishes the activity, and the transition override must come
        // after it. It swaps in right-push animations, the reverse of the left-push used when
        // child screens open.
        super.onBackPressed();
        overridePendingTransition(R.anim.push_right_out, R.anim.push_right_in);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The action-bar Up button acts like back here: it finishes with the same right-push
        // transition and returns true to mark the item handled. Any other item goes to the
        // superclass.
        boolean retVal = false;
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                overridePendingTransition(R.anim.push_right_out, R.anim.push_right_in);
                retVal = true;
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
        }

        return retVal;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_list_view_green);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);

        // Starting the task before findViewById is fine: onPostExecute cannot run until onCreate
        // has returned to the main looper, and by then settingsLV is set.
        new PageLoader().execute();

        settingsLV = (ListView) findViewById(R.id.list_view);

        // Send Flurry event
        Map<String, String> params = new HashMap<String, String>();
        // Every Flurry event in this file carries one parameter, "udid", whose value is
        // Installation.id for this activity.
        params.put("udid", Installation.id(SettingsActivity.this));
        FlurryAgent.logEvent(getResources().getString(R.string.flurry_event_settings_viewed), params);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The API key is read from the application's properties under "flurry.apikey". The
        // onEndSession call in onStop closes the session opened here, so start and end stay paired
        // across repeated start/stop cycles.
        FlurryAgent.onStartSession(SettingsActivity.this, VDIApplication.getInstance().getProperties().getProperty("flurry.apikey"));
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    /**
     * Returns the finished adapter as the only element of an Object array, and onPostExecute takes
     * it back out from index 0. Rows appear in the order of the addRow calls, and the setter calls
     * under each addRow are grouped with the row they follow.
     */
    public class PageLoader extends AsyncTask<Void, Void, Object[]>
    {
        @Override
        protected Object[] doInBackground(Void... unused)
        {
            final FlexibleSectionListAdapter adapter = new FlexibleSectionListAdapter(SettingsActivity.this);

            // General
            adapter.addRow(R.layout.list_item_header_green);
            // Header rows use the green header layout and get only text, with no icon and no click
            // listener.
            adapter.setText(R.id.text, "General");

            adapter.addRow(R.layout.list_item_settings);
            adapter.setText(R.id.text, "Account");
            // Every tappable row except Logout gets the disclosure-indicator image on its right
            // side. This sets it apart from the Logout row and the version row.
            adapter.setImgSrc(R.id.icon_right, R.drawable.selector_disclosure_indicator);
            adapter.setClickListener(R.id.row, new View.OnClickListener()
            {
                @Override
                public void onClick(View unused)
                {
                    // Inside these anonymous listeners, startActivity and
                    // overridePendingTransition resolve to the enclosing SettingsActivity.
                    startActivity(new Intent(SettingsActivity.this, SettingsAccountActivity.class));
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                }
            });

            // About
            adapter.addRow(R.layout.list_item_header_green);
            adapter.setText(R.id.text, "About");

            adapter.addRow(R.layout.list_item_settings);
            adapter.setText(R.id.text, "Example Labs");
            adapter.setImgSrc(R.id.icon_right, R.drawable.selector_disclosure_indicator);
            adapter.setClickListener(R.id.row, new View.OnClickListener()
            {
                @Override
                public void onClick(View unused)
                {
                    // ACTION_VIEW with an http URI hands the page to whatever browser handles it.
                    // The Flurry event is logged after the browser has been launched.
                    Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app.example/about/company"));
                    startActivity(browse);
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

                    // Send Flurry event
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("udid", Installation.id(SettingsActivity.this));
                    FlurryAgent.logEvent(getResources().getString(R.string.flurry_event_about_timeless_viewed), params);
                }
            });

            adapter.addRow(R.layout.list_item_settings);
            adapter.setText(R.id.text, "The Authors");
            adapter.setImgSrc(R.id.icon_right, R.drawable.selector_disclosure_indicator);
            adapter.setClickListener(R.id.row, new View.OnClickListener()
            {
                @Override
                public void onClick(View unused)
                {
                    Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app.example/about/authors"));
                    startActivity(browse);
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

                    // Send Flurry event
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("udid", Installation.id(SettingsActivity.this));
                    FlurryAgent.logEvent(getResources().getString(R.string.flurry_event_about_partners_viewed), params);
                }
            });

            // Feedback/Referrals
            adapter.addRow(R.layout.list_item_header_green);
            adapter.setText(R.id.text, "Feedback/Referrals");

            adapter.addRow(R.layout.list_item_settings);
            adapter.setText(R.id.text, "Rate this App");
            adapter.setImgSrc(R.id.icon_right, R.drawable.selector_disclosure_indicator);
            adapter.setClickListener(R.id.row, new View.OnClickListener()
            {
                @Override
                public void onClick(View unused)
                {
                    Uri uri = Uri.parse("market://details?id=" + getPackageName());
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    try
                    {
                        startActivity(goToMarket);
                    }
                    catch (ActivityNotFoundException e)
                    {
                        // Reached only when no activity can handle the market: URI. It opens the
                        // Play Store web page for the same package id instead, and the rating
                        // event below is logged on either path.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                    }

                    // Send Flurry event
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("udid", Installation.id(SettingsActivity.this));
                    FlurryAgent.logEvent(getResources().getString(R.string.flurry_event_rate_app_tapped), params);
                }
            });

            adapter.addRow(R.layout.list_item_settings);
            adapter.setText(R.id.text, "Send Feedback");
            adapter.setImgSrc(R.id.icon_right, R.drawable.selector_disclosure_indicator);
            adapter.setClickListener(R.id.row, new View.OnClickListener()
            {
                @Override
                public void onClick(View unused)
                {
                    startActivity(new Intent(SettingsActivity.this, FeedbackActivity.class));
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                }
            });

            adapter.addRow(R.layout.list_item_settings);
            adapter.setText(R.id.text, "Refer a Friend");
            adapter.setImgSrc(R.id.icon_right, R.drawable.selector_disclosure_indicator);
            adapter.setClickListener(R.id.row, new View.OnClickListener()
            {
                @Override
                public void onClick(View unused)
                {
                    startActivity(new Intent(SettingsActivity.this, ReferralActivity.class));
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                }
            });

            // Support
            adapter.addRow(R.layout.list_item_header_green);
            adapter.setText(R.id.text, "Support");

            adapter.addRow(R.layout.list_item_settings);
            adapter.setText(R.id.text, "Additional Resources");
            adapter.setImgSrc(R.id.icon_right, R.drawable.selector_disclosure_indicator);
            adapter.setClickListener(R.id.row, new View.OnClickListener()
            {
                @Override
                public void onClick(View unused)
                {
                    startActivity(new Intent(SettingsActivity.this, SettingsAdditionalResourcesActivity.class));
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                }
            });

            adapter.addRow(R.layout.list_item_settings);
            adapter.setText(R.id.text, "End-User License Agreement");
            adapter.setImgSrc(R.id.icon_right, R.drawable.selector_disclosure_indicator);
            adapter.setClickListener(R.id.row, new View.OnClickListener()
            {
                @Override
                public void onClick(View unused)
                {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://app.example/legal/eula")));
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                }
            });

            adapter.addRow(R.layout.list_item_settings);
            adapter.setText(R.id.text, "Privacy Policy");
            adapter.setImgSrc(R.id.icon_right, R.drawable.selector_disclosure_indicator);
            adapter.setClickListener(R.id.row, new View.OnClickListener()
            {
                @Override
                public void onClick(View unused)
                {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://app.example/legal/privacypolicy")));
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                }
            });

            // Log Out
            adapter.addRow(R.layout.list_item_settings);
            adapter.setText(R.id.text, "Logout");
            // The Logout row gets red text and no disclosure image, so it does not look like a
            // navigation row.
            adapter.setTextColor(R.id.text, SettingsActivity.this.getResources().getColor(R.color.red));
            adapter.setClickListener(R.id.row, new View.OnClickListener()
            {
                @Override
                public void onClick(View unused)
                {
                    CurrentUser currentUser = VDIApplication.getInstance().getCurrentUser();
                    // The user is logged out before LoginActivity starts, so the login screen
                    // opens with the logged-out state already in place.
                    currentUser.logOut();

                    Intent intent = new Intent(SettingsActivity.this, LoginActivity.class);
                    // FLAG_ACTIVITY_CLEAR_TASK only works together with FLAG_ACTIVITY_NEW_TASK.
                    // Together they clear the existing task, so pressing back from the login
                    // screen cannot return to these screens.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

                    // Send Flurry event
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("udid", Installation.id(SettingsActivity.this));
                    FlurryAgent.logEvent(getResources().getString(R.string.flurry_event_log_out), params);

                    // Finishing comes last so the Flurry event above can still use this activity's
                    // resources.
                    finish();
                }
            });

            adapter.addRow(R.layout.list_item_version);
            adapter.setText(android.R.id.text1, String.format("\u00A9%d Example Labs Inc.", Calendar.getInstance().get(Calendar.YEAR)));
            try
            {
                // The versionName of this package is read with flags 0 and formatted as "v%s", so
                // a versionName of "1.2" shows "v1.2". If the lookup throws NameNotFoundException,
                // the stack trace is printed, text2 keeps its layout default, and the list still
                // loads.
                adapter.setText(android.R.id.text2, String.format("v%s", SettingsActivity.this.getPackageManager().getPackageInfo(SettingsActivity.this.getPackageName(), 0).versionName));
            }
            catch (PackageManager.NameNotFoundException e)
            {
                e.printStackTrace();
            }

            return new Object[] { adapter };
        }

        @Override
        protected void onPostExecute(Object[] data)
        {
            // The cast matches the single element that doInBackground put in the array.
            FlexibleSectionListAdapter adapter = (FlexibleSectionListAdapter) data[0];
            settingsLV.setAdapter(adapter);
        }

    }
}
