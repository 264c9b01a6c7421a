/*
 * Shows the five evidence ranking levels, each as a green header holding the level title followed
 * by a row with that level's icon and description, all taken from string and drawable resources.
 * The life cycle matches the helpful links page: onCreate starts PageLoader and logs a Flurry view
 * event, PageLoader builds the adapter on a worker thread and attaches it to the list view in
 * onPostExecute, and onStart and onStop bracket a Flurry session. Back and up both finish with the
 * right-push transition.
 */
package vdi.app.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

import vdi.app.Installation;
import vdi.app.R;
import vdi.app.VDIApplication;
import vdi.app.ui.FlexibleSectionListAdapter;

/**
 * Activity class that handles the ranking system descriptions page
 */
public class SettingsRankingSystemActivity extends Activity {

    public static final String TAG = SettingsRankingSystemActivity.class.getSimpleName();

    /**
     * Assigned in onCreate and read only in PageLoader.onPostExecute, which attaches the built
     * adapter.
     */
    private ListView rankingSystemLV;

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Anim
        overridePendingTransition(R.anim.push_right_out, R.anim.push_right_in);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean isConsumed;
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                // close this activity
                finish();

                // anim
                overridePendingTransition(R.anim.push_right_out, R.anim.push_right_in);

                isConsumed = true;
                break;

            default:
                isConsumed = super.onOptionsItemSelected(menuItem);
        }
        return isConsumed;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_list_view_green);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        // PageLoader is started next, before the list view is looked up; this works because
        // onPostExecute cannot run on the UI thread until onCreate has returned.
        getActionBar().setHomeButtonEnabled(true);

        // Load the page content
        new PageLoader().execute();

        // UI
        rankingSystemLV = (ListView) findViewById(R.id.list_view);

        // Flurry event
        Map<String, String> flurryParams = new HashMap<String, String>();
        flurryParams.put("udid", Installation.id(this));
        // Logs a different event name than the helpful links page, with the same single "udid"
        // parameter.
        FlurryAgent.logEvent(getResources().getString(R.string.flurry_event_ebvm_descriptions_viewed),
                flurryParams);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Begins a new flurry session
        FlurryAgent.onStartSession(this,
                VDIApplication.getInstance().getProperties().getProperty("flurry.apikey"));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // End the current flurry session
        FlurryAgent.onEndSession(this);
    }

    /**
     * Class that builds the list adapter for this page in the background
     */
    public class PageLoader extends AsyncTask<Void, Void, Object[]> {

        /**
         * Builds five header-and-row pairs in level order; each setter applies to the row added
         * just before it, so adding a level means repeating the whole four-call block.
         */
        @Override
        protected Object[] doInBackground(Void... voids) {
            FlexibleSectionListAdapter adapter = new FlexibleSectionListAdapter(SettingsRankingSystemActivity.this);

            // Listing the 5 levels
            adapter.addRow(R.layout.list_item_header_green);
            // Title and description text are resolved from string resources through the enclosing
            // activity.
            adapter.setText(R.id.text, getString(R.string.ebvm_level1_title));
            adapter.addRow(R.layout.list_item_default);
            // Description rows use the default row layout with an icon on the left and get no
            // click listener, so they are display only.
            adapter.setImgSrc(R.id.icon_left, R.drawable.ebvm1);
            adapter.setText(R.id.text, getString(R.string.ebvm_level1_description));

            adapter.addRow(R.layout.list_item_header_green);
            adapter.setText(R.id.text, getString(R.string.ebvm_level2_title));
            adapter.addRow(R.layout.list_item_default);
            adapter.setImgSrc(R.id.icon_left, R.drawable.ebvm2);
            adapter.setText(R.id.text, getString(R.string.ebvm_level2_description));

            adapter.addRow(R.layout.list_item_header_green);
            adapter.setText(R.id.text, getString(R.string.ebvm_level3_title));
            adapter.addRow(R.layout.list_item_default);
            adapter.setImgSrc(R.id.icon_left, R.drawable.ebvm3);
            adapter.setText(R.id.text, getString(R.string.ebvm_level3_description));

            adapter.addRow(R.layout.list_item_header_green);
            adapter.setText(R.id.text, getString(R.string.ebvm_level4_title));
            adapter.addRow(R.layout.list_item_default);
            adapter.setImgSrc(R.id.icon_left, R.drawable.ebvm4);
            adapter.setText(R.id.text, getString(R.string.ebvm_level4_description));

            adapter.addRow(R.layout.list_item_header_green);
            adapter.setText(R.id.text, getString(R.string.ebvm_level5_title));
            adapter.addRow(R.layout.list_item_default);
            adapter.setImgSrc(R.id.icon_left, R.drawable.ebvm5);
            adapter.setText(R.id.text, getString(R.string.ebvm_level5_description));

            // One-element array matching the Object[] result type; onPostExecute reads and casts
            // index 0.
            return new Object[] { adapter };
        }

        @Override
        protected void onPostExecute(Object[] pageData) {
            // Set the section list adapter
            FlexibleSectionListAdapter adapter = (FlexibleSectionListAdapter) pageData[0];
            // Runs on the UI thread and is the only place the list view receives its adapter.
            rankingSystemLV.setAdapter(adapter);
        }
    }
}
