/*
 * Shows a scrolling list of outside reference links grouped under green section headers, and each
 * link opens in whatever app handles a view intent for its URI. onCreate inflates the list layout,
 * enables the action bar up button, starts PageLoader and logs a Flurry view event. PageLoader
 * builds the whole adapter on a worker thread and hands it back to the UI thread, which attaches
 * it to the list view. onStart and onStop open and close a Flurry session, and both back and up
 * leave with the same right-push animation.
 */
package vdi.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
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

/**
 * Activity class that displays useful links page
 */
public class SettingsHelpfulLinksActivity extends Activity {

    public static final String TAG = SettingsHelpfulLinksActivity.class.getSimpleName();

    /**
     * Assigned in onCreate and read only in PageLoader.onPostExecute, which attaches the finished
     * adapter to it.
     */
    private ListView helpfulLinksLV;

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes the activity, so the transition override placed after it
        // replaces the exit animation of that finish; the up button below uses the same pair so
        // both ways out look alike.
        super.onBackPressed();

        // Anim
        overridePendingTransition(R.anim.push_right_out, R.anim.push_right_in);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // True when the up button was handled here; for any other item it holds whatever the
        // framework default returns.
        boolean isConsumed;
        switch (menuItem.getItemId()) {
            // The up button enabled in onCreate; it simply finishes this activity, like back,
            // instead of starting a parent activity.
            case android.R.id.home:
                // close this activity
                finish();

                // anim
                overridePendingTransition(R.anim.push_right_out, R.anim.push_right_in);

                isConsumed = true;
                break;

            default:
                // Items not handled here go to the framework default so other menu handling keeps
                // working.
                isConsumed = super.onOptionsItemSelected(menuItem);
        }
        return isConsumed;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before findViewById, which looks up R.id.list_view inside it.
        setContentView(R.layout.fragment_list_view_green);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        // The loader started next is launched before helpfulLinksLV is assigned, but its
        // onPostExecute is posted to the UI thread and cannot run until onCreate returns, so the
        // field is set by then.
        getActionBar().setHomeButtonEnabled(true);

        // Load the page content
        new PageLoader().execute();

        // UI
        helpfulLinksLV = (ListView) findViewById(R.id.list_view);

        // Flurry event
        Map<String, String> flurryParams = new HashMap<String, String>();
        // The event carries one parameter, the installation id under the key "udid", and its name
        // comes from a string resource.
        flurryParams.put("udid", Installation.id(this));
        FlurryAgent.logEvent(getResources()
                .getString(R.string.flurry_event_helpful_links_viewed), flurryParams);
    }

    @Override
    protected void onStart() {
        // Each start opens a session using the API key read from the application properties;
        // together with the end call in onStop, every visible period of the activity becomes one
        // session.
        super.onStart();

        // Begins a new flurry session
        FlurryAgent.onStartSession(this,
                VDIApplication.getInstance().getProperties().getProperty("flurry.apikey"));
    }

    @Override
    protected void onStop() {
        // Ends the session opened in onStart, keeping start and end calls paired.
        super.onStop();

        // End the current flurry session
        FlurryAgent.onEndSession(this);
    }

    /**
     * Class that builds the list adapter for this page in the background
     */
    public class PageLoader extends AsyncTask<Void, Void, Object[]> {

        /**
         * Runs off the UI thread and only builds the adapter; nothing here touches the list view.
         * Every entry is an addRow followed by the setters for that row, so a new link must keep
         * its setters right after its own addRow. Header rows get only text, while link rows also
         * get a right-side disclosure icon and a click listener on R.id.row.
         */
        @Override
        protected Object[] doInBackground(Void... voids) {
            // The activity is passed as the adapter's context; the listeners below also call
            // startActivity on the enclosing activity.
            FlexibleSectionListAdapter adapter = new FlexibleSectionListAdapter(SettingsHelpfulLinksActivity.this);

            // Evidence Guidelines
            adapter.addRow(R.layout.list_item_header_green);
            // Header rows start each group and have no listener.
            adapter.setText(R.id.text, "Evidence Assessment Guidelines");

            // PubMed links
            adapter.addRow(R.layout.list_item_settings);
            adapter.setText(R.id.text, "Is evidence-based medicine so evident in veterinary " +
                    "research and practice? History, obstacles and perspectives.");
            adapter.setImgSrc(R.id.icon_right, R.drawable.selector_disclosure_indicator);
            // Listeners run later on the UI thread. This one builds its URI with String.format,
            // substituting the identifier string into the format read from the
            // "data.pubmed.url_format" property, so that format needs exactly one %s slot.
            adapter.setClickListener(R.id.row, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The left-push pair is applied right after startActivity so it covers the
                    // move to the viewing app; back and up use the reverse pair.
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(String.format(VDIApplication.getInstance().getProperties()
                                            .getProperty("data.pubmed.url_format"), "21620746"))));
                    // Animate activity transition
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                }
            });

            adapter.addRow(R.layout.list_item_settings);
            adapter.setText(R.id.text, "Understanding and evaluating veterinary clinical " +
                    "research.");
            adapter.setImgSrc(R.id.icon_right, R.drawable.selector_disclosure_indicator);
            adapter.setClickListener(R.id.row, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Same pattern as the row above, differing only in the identifier string.
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(String.format(VDIApplication.getInstance().getProperties()
                                    .getProperty("data.pubmed.url_format"), "22843829"))));
                    // Animate activity transition
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                }
            });

            adapter.addRow(R.layout.list_item_settings);
            adapter.setText(R.id.text, "Evidence based medicine: what it is and what it " +
                    "isn't.");
            adapter.setImgSrc(R.id.icon_right, R.drawable.selector_disclosure_indicator);
            adapter.setClickListener(R.id.row, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(String.format(VDIApplication.getInstance().getProperties()
                                    .getProperty("data.pubmed.url_format"), "8555924"))));
                    // Animate activity transition
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                }
            });

            // Drug Approval
            adapter.addRow(R.layout.list_item_header_green);
            // Second group; from here on each link row uses a literal URI instead of the property
            // format.
            adapter.setText(R.id.text, "Drug Approval");

            adapter.addRow(R.layout.list_item_settings);
            adapter.setText(R.id.text, "Canada (human/vet)");
            adapter.setImgSrc(R.id.icon_right, R.drawable.selector_disclosure_indicator);
            adapter.setClickListener(R.id.row, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens a fixed URI with a view intent; the app chosen depends on what the
                    // device has installed for that scheme.
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://webprod5.hc-sc.gc.ca/dpd-bdpp/index-eng.jsp")));
                    // Animate activity transition
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                }
            });

            adapter.addRow(R.layout.list_item_settings);
            adapter.setText(R.id.text, "United States (vet)");
            adapter.setImgSrc(R.id.icon_right, R.drawable.selector_disclosure_indicator);
            adapter.setClickListener(R.id.row, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://www.fda.gov/downloads/AnimalVeterinary/Products/" +
                                    "ApprovedAnimalDrugProducts/UCM042860.pdf")));
                    // Animate activity transition
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                }
            });

            adapter.addRow(R.layout.list_item_settings);
            adapter.setText(R.id.text, "United Kingdom (vet)");
            adapter.setImgSrc(R.id.icon_right, R.drawable.selector_disclosure_indicator);
            adapter.setClickListener(R.id.row, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://www.noahcompendium.co.uk/Compendium-" +
                                    "datasheets_by_AI/Active_Ingredients/-24461.html")));
                    // Animate activity transition
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                }
            });

            // Therapeutic Drug Monitoring
            adapter.addRow(R.layout.list_item_header_green);
            // Third group, three link rows built the same way as the drug approval rows.
            adapter.setText(R.id.text, "Therapeutic Drug Monitoring");

            adapter.addRow(R.layout.list_item_settings);
            adapter.setText(R.id.text, "Auburn");
            adapter.setImgSrc(R.id.icon_right, R.drawable.selector_disclosure_indicator);
            adapter.setClickListener(R.id.row, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://www.vetmed.auburn.edu/clinical-pharmacology-lab/" +
                                    "therapeutic-drug-monitoring2")));
                    // Animate activity transition
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                }
            });

            adapter.addRow(R.layout.list_item_settings);
            adapter.setText(R.id.text, "Atlantic Vet College (Canada)");
            adapter.setImgSrc(R.id.icon_right, R.drawable.selector_disclosure_indicator);
            adapter.setClickListener(R.id.row, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://avc.upei.ca/diagnosticservices/laboratory-sections/" +
                                    "therapeutic-drug-monitoring")));
                    // Animate activity transition
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                }
            });

            adapter.addRow(R.layout.list_item_settings);
            adapter.setText(R.id.text, "North Carolina State University");
            adapter.setImgSrc(R.id.icon_right, R.drawable.selector_disclosure_indicator);
            adapter.setClickListener(R.id.row, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://www.cvm.ncsu.edu/vhc/documents/" +
                                    "TherapeuticDrugMonitoringTable.pdf")));
                    // Animate activity transition
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                }
            });

            // Drug Safety
            adapter.addRow(R.layout.list_item_header_green);
            // Fourth group holds a single link row.
            adapter.setText(R.id.text, "Teratogenicity and Drug Safety");

            adapter.addRow(R.layout.list_item_settings);
            adapter.setText(R.id.text, "OTIS: Organization of Teratology Information " +
                    "Specialists");
            adapter.setImgSrc(R.id.icon_right, R.drawable.selector_disclosure_indicator);
            adapter.setClickListener(R.id.row, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The URI ends with a fragment, which is kept as part of the string given to
                    // the viewer.
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://www.otispregnancy.org/otis-fact-sheets-s13037#1")));
                    // Animate activity transition
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                }
            });

            // Drug Interaction Links
            adapter.addRow(R.layout.list_item_header_green);
            // The last group's header and its only link row follow the same header-then-row order
            // as the others.
            adapter.setText(R.id.text, "Drug Interactions");
            adapter.addRow(R.layout.list_item_settings);
            adapter.setText(R.id.text, "Drug Interactions Checker");
            adapter.setImgSrc(R.id.icon_right, R.drawable.selector_disclosure_indicator);
            adapter.setClickListener(R.id.row, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://www.drugs.com/drug_interactions.html")));
                    // Animate activity transition
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                }
            });

            // Wrapped in a one-element array to fit the Object[] result type; onPostExecute reads
            // index 0 and casts it back, so the adapter must stay first.
            return new Object[] { adapter };
        }

        @Override
        protected void onPostExecute(Object[] pageData) {
            // Set the section list adapter
            FlexibleSectionListAdapter adapter = (FlexibleSectionListAdapter) pageData[0];
            // Runs on the UI thread, the only place the list view is touched; the list stays empty
            // until this point.
            helpfulLinksLV.setAdapter(adapter);
        }
    }
}
