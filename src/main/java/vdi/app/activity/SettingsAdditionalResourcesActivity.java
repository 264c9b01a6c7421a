/*
 * Shows the "Additional Resources" submenu, reached from the main settings list. It holds four
 * tappable rows under one header, and each row opens another settings screen in this package. The
 * inner PageLoader fills a FlexibleSectionListAdapter in doInBackground, and onPostExecute
 * attaches it to the ListView. Back and Up both finish with right-push animations, and opening a
 * child uses left-push. Flurry brackets each visible period with a session and logs a view event,
 * tagged with the installation id, on every onCreate.
 */
package vdi.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

import vdi.app.Installation;
import vdi.app.R;
import vdi.app.VDIApplication;
import vdi.app.ui.FlexibleSectionListAdapter;

public class SettingsAdditionalResourcesActivity extends Activity
{
    public static final String TAG = SettingsAdditionalResourcesActivity.class.getSimpleName();

    /**
     * Set in onCreate after the loader starts, and read only in onPostExecute, which runs later on
     * the main thread.
     */
    private ListView additionalResourcesLV;

    @Override
    public void onBackPressed()
    {
        // The transition override follows the default back handling and uses right-push
        // animations, the reverse of the left-push used when a child screen opens.
        super.onBackPressed();
        overridePendingTransition(R.anim.push_right_out, R.anim.push_right_in);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Up in the action bar is treated like back: finish, animate, and return true because the
        // item was handled. Other items go to the superclass.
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

        // The task's result is delivered on the main thread after onCreate returns, so the
        // list-view lookup on the next line is always done before the adapter arrives.
        new PageLoader().execute();

        additionalResourcesLV = (ListView) findViewById(R.id.list_view);

        // Send Flurry event
        Map<String, String> params = new HashMap<String, String>();
        params.put("udid", Installation.id(SettingsAdditionalResourcesActivity.this));
        FlurryAgent.logEvent(getResources().getString(R.string.flurry_event_additional_resources_viewed), params);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The API key comes from the application's "flurry.apikey" property. This session is
        // closed by onEndSession in onStop.
        FlurryAgent.onStartSession(SettingsAdditionalResourcesActivity.this, VDIApplication.getInstance().getProperties().getProperty("flurry.apikey"));
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    /**
     * Builds one green header followed by four rows, in display order. The adapter is returned as
     * the only element of an Object array.
     */
    public class PageLoader extends AsyncTask<Void, Void, Object[]>
    {
        @Override
        protected Object[] doInBackground(Void... unused)
        {
            final FlexibleSectionListAdapter adapter = new FlexibleSectionListAdapter(SettingsAdditionalResourcesActivity.this);

            // Additional Resources
            adapter.addRow(R.layout.list_item_header_green);
            adapter.setText(R.id.text, "Additional Resources");

            adapter.addRow(R.layout.list_item_settings);
            adapter.setText(R.id.text, "Abbreviations");
            // Each of these rows gets the disclosure indicator because each one opens another
            // screen.
            adapter.setImgSrc(R.id.icon_right, R.drawable.selector_disclosure_indicator);
            adapter.setClickListener(R.id.row, new View.OnClickListener()
            {
                @Override
                public void onClick(View unused)
                {
                    // The listener runs inside the enclosing activity, so
                    // SettingsAdditionalResourcesActivity.this is the source of the Intent and the
                    // animations apply to this screen.
                    startActivity(new Intent(SettingsAdditionalResourcesActivity.this, SettingsAbbreviationsActivity.class));
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                }
            });

            adapter.addRow(R.layout.list_item_settings);
            adapter.setText(R.id.text, "Helpful Links");
            adapter.setImgSrc(R.id.icon_right, R.drawable.selector_disclosure_indicator);
            adapter.setClickListener(R.id.row, new View.OnClickListener()
            {
                @Override
                public void onClick(View unused)
                {
                    startActivity(new Intent(SettingsAdditionalResourcesActivity.this, SettingsHelpfulLinksActivity.class));
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                }
            });

            adapter.addRow(R.layout.list_item_settings);
            adapter.setText(R.id.text, "EBVM Ranking System");
            adapter.setImgSrc(R.id.icon_right, R.drawable.selector_disclosure_indicator);
            adapter.setClickListener(R.id.row, new View.OnClickListener()
            {
                @Override
                public void onClick(View unused)
                {
                    startActivity(new Intent(SettingsAdditionalResourcesActivity.this, SettingsRankingSystemActivity.class));
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                }
            });

            adapter.addRow(R.layout.list_item_settings);
            adapter.setText(R.id.text, "Explanatory Notes");
            adapter.setImgSrc(R.id.icon_right, R.drawable.selector_disclosure_indicator);
            adapter.setClickListener(R.id.row, new View.OnClickListener()
            {
                @Override
                public void onClick(View unused)
                {
                    startActivity(new Intent(SettingsAdditionalResourcesActivity.this, SettingsExplanatoryNotesActivity.class));
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                }
            });

            return new Object[] { adapter };
        }

        @Override
        protected void onPostExecute(Object[] data)
        {
            // The cast matches the single adapter placed in the array by doInBackground.
            FlexibleSectionListAdapter adapter = (FlexibleSectionListAdapter) data[0];
            additionalResourcesLV.setAdapter(adapter);
        }
    }
}
