/*
 * Shows a read-only page of explanatory notes as a list that alternates green section headers with
 * plain text rows. No row has a click listener. The inner PageLoader builds the
 * FlexibleSectionListAdapter in doInBackground, and onPostExecute attaches it to the ListView.
 * Back and Up both finish with right-push animations. Flurry opens a session in onStart, closes it
 * in onStop, and logs a view event tagged with the installation id on every onCreate.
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

public class SettingsExplanatoryNotesActivity extends Activity
{
    public static final String TAG = SettingsExplanatoryNotesActivity.class.getSimpleName();

    /**
     * Assigned in onCreate after the loader has started. It is read only when onPostExecute runs
     * on the main thread after onCreate.
     */
    private ListView explanatoryNotesLV;

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // The right-push transition is set after the default back handling and matches the Up path
        // below.
        overridePendingTransition(R.anim.push_right_out, R.anim.push_right_in);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Up finishes the screen with the same animations as back and returns true. Other menu
        // items are passed to the superclass.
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

        // The adapter is attached in onPostExecute, which runs after onCreate has finished, so
        // explanatoryNotesLV is already set by then.
        new PageLoader().execute();

        explanatoryNotesLV = (ListView) findViewById(R.id.list_view);

        // Send Flurry event
        Map<String, String> params = new HashMap<String, String>();
        params.put("udid", Installation.id(SettingsExplanatoryNotesActivity.this));
        FlurryAgent.logEvent(getResources().getString(R.string.flurry_event_explanatory_notes_viewed), params);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The key is read from the "flurry.apikey" application property. onEndSession in onStop
        // closes this session.
        FlurryAgent.onStartSession(SettingsExplanatoryNotesActivity.this, VDIApplication.getInstance().getProperties().getProperty("flurry.apikey"));
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    public class PageLoader extends AsyncTask<Void, Void, Object[]>
    {
        @Override
        protected Object[] doInBackground(Void... unused)
        {
            // Six header/body pairs are added in display order. The headers use the green header
            // layout, and the bodies use list_item_default with text only.
            final FlexibleSectionListAdapter adapter = new FlexibleSectionListAdapter(SettingsExplanatoryNotesActivity.this);

            // Statement of Objectivity
            adapter.addRow(R.layout.list_item_header_green);
            adapter.setText(R.id.text, "Statement of Objectivity");

            // Body rows set only text and get no click listener or icon, so nothing on this page
            // responds to a tap.
            adapter.addRow(R.layout.list_item_default);
            adapter.setText(R.id.text, "The authors and research team have created this drug index without funding from pharmaceutical companies, medical device manufacturers, advocacy groups, or any other entity with any direct or indirect interest in promoting one treatment over another.");

            // Sources
            adapter.addRow(R.layout.list_item_header_green);
            adapter.setText(R.id.text, "Sources");

            adapter.addRow(R.layout.list_item_default);
            adapter.setText(R.id.text, "Only treatments for dogs and cats are included here, and only when the medication was actually given to dogs or cats; in vitro studies and the like do not represent the niche of this index, which is clinical practice, and are only represented here if no other information is available for the drug's application to veterinary medicine.");

            // Duration & Expected Effects
            adapter.addRow(R.layout.list_item_header_green);
            adapter.setText(R.id.text, "Duration & Expected Effects");

            adapter.addRow(R.layout.list_item_default);
            // The escaped quotes put literal double quotes into the displayed sentence. The "_" is
            // shown as written.
            adapter.setText(R.id.text, "These are often described as \"As clinically indicated (_ days in 1 study)\" to indicate that the stated results occurred with use of the medication under specific conditions in a particular study, but that the user of this index should consider whether the treatment protocol applies to his or her specific case, or whether it needs to be adapted according to the clinical particulars of the case.");

            // Pretreatment
            adapter.addRow(R.layout.list_item_header_green);
            adapter.setText(R.id.text, "Pretreatment");

            adapter.addRow(R.layout.list_item_default);
            // Two sentences are separated by two spaces inside the string, and the text view shows
            // them as given.
            adapter.setText(R.id.text, "Information is included that, in the opinion and experience of the authors, is otherwise commonly overlooked; pretreatment information that is inherently part of the diagnosis is not added here (e.g., insulin is indicated for treatment of diabetes mellitus: \"pretreatment blood glucose\" is not included as a pretreatment recommendation) when that information forms the basis for the original diagnosis.  Furthermore, pretreatment actions that the authors consider basic standard practice (e.g., perform complete physical exam; or for antibacterials, obtain culture and susceptibility) are not included; the purpose of the pretreatment section is to highlight recurring, important oversights that are specific to individual drugs.");

            // Combined Treatments
            adapter.addRow(R.layout.list_item_header_green);
            adapter.setText(R.id.text, "Combined Treatments");

            adapter.addRow(R.layout.list_item_default);
            // All of this is one text row, so the whole paragraph, with its quoted terms, appears
            // under a single header.
            adapter.setText(R.id.text, "We have specifically included the results of peer-reviewed, published studies.  Doing so implies that certain standard adjuncts to treatment may have influenced the expected effects of a treatment, and we have stated these exactly as reported. Therefore, readers should note that if Drug A produced a 95% clinical improvement after 2 weeks, we have written \"commonly combined with\" to indicate that other drugs were administered concurrently and may have contributed, positively or negatively, to the observed result. Similarly, certain studies failed to include important measures that should always accompany treatment, such as treatment of the underlying cause.  When appropriate, we have indicated this limitation, and our recommendation to remedy it based on our experience (typically in \"Pearls\").");

            // Body Surface Area
            adapter.addRow(R.layout.list_item_header_green);
            adapter.setText(R.id.text, "Body Surface Area (BSA)");

            adapter.addRow(R.layout.list_item_default);
            // Display text only; nothing in this screen computes BSA. The "\n" puts the formula on
            // its own line. Worked example: BSA 0.202 gives (0.202/0.101)^(3/2) = 2^1.5 ≈ 2.83, and
            // BSA 1 gives about 31.
            adapter.setText(R.id.text, "Anywhere that BSA calculations are performed the classic formula is used to convert from BSA to body weight (BW):\nBW = (BSA/0.101)^(3/2)");

            // The adapter is the only element of the returned Object array.
            return new Object[] { adapter };
        }

        @Override
        protected void onPostExecute(Object[] data)
        {
            // The cast matches the single adapter placed in the array by doInBackground.
            FlexibleSectionListAdapter adapter = (FlexibleSectionListAdapter) data[0];
            explanatoryNotesLV.setAdapter(adapter);
        }
    }
}
