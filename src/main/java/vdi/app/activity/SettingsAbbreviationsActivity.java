/*
 * Shows a fixed list of abbreviations and their meanings, sorted and placed under one green
 * header. onCreate starts the PageLoader task, which builds a FlexibleSectionListAdapter off the
 * main thread and gives it to the list view in onPostExecute. The list view field is assigned in
 * onCreate only after the task starts. This still works, because onPostExecute runs on the main
 * thread and cannot run until onCreate has returned. onCreate also logs an analytics view event
 * tagged with the installation id.
 */
package vdi.app.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import vdi.app.Installation;
import vdi.app.R;
import vdi.app.VDIApplication;
import vdi.app.ui.FlexibleSectionListAdapter;

public class SettingsAbbreviationsActivity extends Activity {
	private ListView abbreviationsLV;
	
	public static final String TAG = SettingsAbbreviationsActivity.class.getSimpleName();
	
	public class PageLoader extends AsyncTask<Void, Void , Object[]> {
		 
	  	@Override
	  	protected Object[] doInBackground(Void... params) {
	 		
	  		// A HashMap keeps no order, so the keys are copied out and sorted below. A repeated
	  		// key would overwrite the earlier entry, so each abbreviation appears once.
	  		HashMap<String, String> abbr = new HashMap<String, String>();
	  		abbr.put("BUN", "Blood (serum) urea nitrogen");
	  		abbr.put("BSA", "Body surface area");
	  		abbr.put("BW", "Body weight");
	  		abbr.put("Cap", "Capsule");
	  		abbr.put("CNS", "Central nervous system");
	  		abbr.put("CRI", "Constant rate infusion");
	  		abbr.put("CSF", "Cerebrospinal fluid");
	  		abbr.put("d", "Day");
	  		abbr.put("EBVM", "Evidence-based veterinary medicine");
	  		abbr.put("ECG", "Electrocardiogram");
	  		abbr.put("GI", "Gastrointestinal");
	  		abbr.put("h", "Hour");
	  		abbr.put("IM", "Intramuscular");
	  		abbr.put("Inj", "Injectable");
	  		abbr.put("Intra-op", "Intraoperatively");
	  		abbr.put("IV", "Intravenously");
	  		abbr.put("Peri-op", "Perioperatively");
	  		abbr.put("PO", "Per os (orally)");
	  		abbr.put("Post-op", "Postoperatively");
	  		abbr.put("Pre-op", "Preoperatively");
	  		abbr.put("PRN", "Pro re nata (as needed)");
	  		abbr.put("q", "Every");
	  		abbr.put("SC", "Subcutaneously");
	  		abbr.put("Tab", "Tablet");
	  		abbr.put("VDI wt", "Veterinary Drug Index weight of evidence: indicates on a scale of 1-5 the weight of evidence supporting clinical use in dogs and/or cats.");
	  		
	  		List<String> abbrKeys = new ArrayList<String>(abbr.keySet());
	  		// The sort ignores case, so the lowercase single letters fall among the capitalised
	  		// keys instead of after all of them. d lands between CSF and EBVM, h between GI and
	  		// IM, and q between PRN and SC.
	  		Collections.sort(abbrKeys, new Comparator<String>() {
	  			 public int compare(String o1, String o2) {
	  			        return o1.compareToIgnoreCase(o2);
			     }
	  		});
	  		
	  		FlexibleSectionListAdapter abbreviations = new FlexibleSectionListAdapter(SettingsAbbreviationsActivity.this); 
	  		// The header row comes first, then one subtitle row per sorted key, with the
	  		// abbreviation as the text and its meaning as the detail.
	  		abbreviations.addRow(R.layout.list_item_header_green);
	  		abbreviations.setText(R.id.text, "Abbreviations");
	  		
	  		for(String abbrKey : abbrKeys) {
		 		abbreviations.addRow(R.layout.list_item_subtitle);
		 		abbreviations.setText(R.id.text, abbrKey);
		 		abbreviations.setText(R.id.detail_text, abbr.get(abbrKey));
	  		}

	  		// The adapter is wrapped in a one-element array to fit the task's Object[] result
	  		// type, and onPostExecute reads index 0.
	  		return new Object[] { abbreviations };
		}
	      
	    protected void onPostExecute(Object[] result) {    	
	    	// Runs on the main thread, where the list view can be given its adapter.
	    	FlexibleSectionListAdapter adapter = (FlexibleSectionListAdapter) result[0];
	    	abbreviationsLV.setAdapter(adapter);
	    }
	 }
	
	 @Override
	 public void onBackPressed() {
	     // Back and Up both use the push_right animations, so leaving looks the same either way.
	     super.onBackPressed();
	     overridePendingTransition(R.anim.push_right_out, R.anim.push_right_in);
	 }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	   
		 boolean rc = true;
		 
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
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_list_view_green);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);

		PageLoader abbreviationsTask = new PageLoader();
		abbreviationsTask.execute();
		
		abbreviationsLV = (ListView) findViewById(R.id.list_view);
		
		Map<String, String> flurryParams = new HashMap<String, String>();
 		// The view event carries the installation id under the udid key.
 		flurryParams.put("udid", Installation.id(this));

 		FlurryAgent.logEvent(getResources().getString(R.string.flurry_event_abbreviations_viewed), flurryParams); 
 		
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
