/*
 * Shows one treatment's details as a sectioned list. A background task reads the drug name, the
 * treatment rows, their dosages and their references from the shared SQLite connection, and builds
 * a FlexibleSectionListAdapter row by row. It hands the adapter and the drug name back to the main
 * thread, which attaches the adapter to the list view and uses the name as the title. Dosage rows
 * can open a calculator screen, and reference rows open a PubMed or web address. The home button,
 * the back key and a left-to-right fling all close the screen with the same slide-out animation,
 * and analytics sessions bracket onStart and onStop.
 */
package vdi.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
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
 * The treatment comes in as the "treatmentID" string extra, and every query binds it as a
 * parameter rather than splicing it into the SQL.
 */
public class TreatmentActivity extends Activity {
	public static final String TAG = TreatmentActivity.class.getSimpleName();
	/**
	 * Fed every touch event by dispatchTouchEvent; created at the end of onCreate, which is before
	 * any touch can be dispatched.
	 */
	private GestureDetector gestureDetector;
	/**
	 * Set in onCreate before the loader starts; the background task reads it from this field.
	 */
	private String treatmentID;
	/**
	 * Receives the finished adapter in onPostExecute.
	 */
	private ListView dosagePartsLV;
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Runs after super so this slide replaces the default closing transition; the home button
		// and the swipe use the same pair.
		overridePendingTransition(R.anim.push_right_out,R.anim.push_right_in);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The layout must contain R.id.list_view, which is looked up below.
		setContentView(R.layout.fragment_list_view_green);
		// The Up arrow arrives in onOptionsItemSelected as android.R.id.home.
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
		
		treatmentID = getIntent().getStringExtra("treatmentID");
		
		// The task runs before dosagePartsLV is assigned. This works because onPostExecute runs
		// on the main thread only after onCreate has returned.
		new PageLoader().execute();
		
		dosagePartsLV = (ListView)findViewById(R.id.list_view);
		gestureDetector = new GestureDetector(this, new MyGestureDetector());
		
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The detector only watches: every event still goes on to the list, for its taps and scrolling.
		gestureDetector.onTouchEvent(ev);
		// The value returned by super decides whether the event was consumed; the detector's own
		// result is ignored.
		return super.dispatchTouchEvent(ev);
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // Up behaves like back: finish plus the same slide-out animation.
            case android.R.id.home:
                this.finish();
                overridePendingTransition(R.anim.push_right_out,R.anim.push_right_in);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

	@Override
	protected void onStart() {
		super.onStart();
		// The key is read from the application properties under "flurry.apikey"; each session
		// started here is paired with onEndSession in onStop.
		FlurryAgent.onStartSession(this, VDIApplication.getInstance().getProperties().getProperty("flurry.apikey"));
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	/**
	 * Returns a two-element array: index 0 is the adapter and index 1 is the drug name, in the
	 * order onPostExecute casts them.
	 */
	public class PageLoader extends AsyncTask<Void, Void, Object[]> {

		@Override
		protected Object[] doInBackground(Void... params) {
				
			// Begin a transaction.
			SQLiteDatabase db = VDIApplication.getInstance().getDbHelper().getSharedConnection();
			// The connection is shared, so this task closes only its own cursors and never the
			// database.
			db.beginTransaction();

			// Execute queries.
			Cursor cDrug = db.rawQuery("SELECT name FROM drug WHERE id=(SELECT drugID FROM treatment WHERE id=?)", new String[]{treatmentID});
			// If the nested select finds no drug, the name stays "" and the screen title is blank.
			String drugName = "";
			if(cDrug.moveToFirst()) {
				drugName = cDrug.getString(cDrug.getColumnIndex("name"));
			}
			// Final copy so the calculator click listeners can capture it.
			final String fDrugName = drugName;
			// Each matching view_treatment row produces an Indication section followed by its
			// dosage sections.
			Cursor cTreatment = db.query("view_treatment", 
				new String[]{"id","indication","expectedEffects","commonCombinations","speciesName"},
				"id =  ? ",
				new String[]{treatmentID},
				null,
				null,
				"displayOrder ASC");
			
			Cursor cTreatmentReference = db.query("treatment_reference", 
					new String[]{"id","pubMedID","ebm","title","url"},
					"treatmentID =  ? ",
					new String[]{treatmentID},
					null,
					null,
					null);

			// Commit the transaction.
			db.setTransactionSuccessful();
			// The transaction ends here, before any of the three cursors is stepped through.
			db.endTransaction();
			
			// Built entirely on the background thread; each addRow is followed by the setText,
			// setImgSrc and setClickListener calls meant for that row.
			FlexibleSectionListAdapter adapter = new FlexibleSectionListAdapter(TreatmentActivity.this);

			  while (cTreatment.moveToNext()) {
					
			    String indication = cTreatment.getString(cTreatment.getColumnIndex("indication"));
			    final String species = cTreatment.getString(cTreatment.getColumnIndex("speciesName"));
			    
				// Indication
			    	adapter.addRow(R.layout.list_item_header_green);
			    	adapter.setText(R.id.text, "Indication");
			    adapter.addRow(R.layout.list_item_default);
			    	adapter.setText(R.id.text, indication);

				// Dosages
				  Cursor cDosages = db.query("view_dosage",
				    new String[]{"id","displayOrder","label","pretreatment","quantity1", "quantity2", "unitName", "route", "interval","duration","administrationNotes","calcTypes"}, 
				    "treatmentID =  ? ",
				    new String[]{treatmentID},
				    null,
				    null,
				    "displayOrder ASC");
				 
					// The dosage query runs once per treatment row and selects by treatmentID, in
					// displayOrder.
					while (cDosages.moveToNext()){			
				    
				    String label = cDosages.getString(cDosages.getColumnIndex("label"));
				    final String preTreatment = cDosages.getString(cDosages.getColumnIndex("pretreatment"));
				    final String quantity1 = cDosages.getString(cDosages.getColumnIndex("quantity1"));
				    final String quantity2 = cDosages.getString(cDosages.getColumnIndex("quantity2"));
				    final String unit = cDosages.getString(cDosages.getColumnIndex("unitName"));
				    final String route = cDosages.getString(cDosages.getColumnIndex("route"));
				    final String interval = cDosages.getString(cDosages.getColumnIndex("interval"));
				    final String duration = cDosages.getString(cDosages.getColumnIndex("duration"));
				    final String notes = cDosages.getString(cDosages.getColumnIndex("administrationNotes"));
				    
				    String dosage;
				    // Example: quantity1 "2", quantity2 "4", unit "mg/kg", route "IV", interval
				    // "q8h" gives "2-4 mg/kg IV q8h"; with no quantity2 it gives "2 mg/kg IV q8h".
				    if (quantity2 == null || quantity2.isEmpty()) dosage = String.format("%s %s %s %s", quantity1, unit, route, interval);
				    else dosage = String.format("%s-%s %s %s %s", quantity1, quantity2, unit, route, interval);
				    
				    String calcTypes = cDosages.getString(cDosages.getColumnIndex("calcTypes")); 						
				    // These are substring tests, so a calcTypes value naming both calculators sets
				    // both flags.
				    final boolean useBasic = calcTypes == null ? false : calcTypes.contains("Basic Calculator");
					final boolean useCri = calcTypes == null ? false : calcTypes.contains("CRI Calculator");
				    
					// Administration
						adapter.addRow(R.layout.list_item_header_green);
						// A missing label falls back to "Administration" as the section header.
						if(label == null || label.isEmpty()) label = "Administration";
						adapter.setText(R.id.text, label);
					// Pre-treatment
						if(preTreatment != null && !preTreatment.isEmpty()) {
							adapter.addRow(R.layout.list_item_subtitle);
							adapter.setText(R.id.text, "Pre-treatment");
							adapter.setText(R.id.detail_text, preTreatment);
						}
					// Dosage
						if(dosage != null && !dosage.isEmpty()) {
							adapter.addRow(R.layout.list_item_subtitle);
							if(species != null && !species.isEmpty()) {
								adapter.setText(R.id.text, String.format("Dosage (%s)", species));
							} else {
								adapter.setText(R.id.text, "Dosage");
							}
							adapter.setText(R.id.detail_text, dosage);
							// The calculator icon appears only when a calculator applies; the
							// listener is attached either way but does nothing when neither flag
							// is set.
							if(useBasic || useCri) 
								adapter.setImgSrc(R.id.icon_right, R.drawable.selector_calculator_icon);
							adapter.setClickListener(R.id.row,new View.OnClickListener(){
								@Override
								public void onClick(View v) {
									if(useBasic||useCri){
										Map<String, String> flurryParams = new HashMap<String, String>();
										// The launch event is tagged with this installation's id.
										flurryParams.put("udid", Installation.id(TreatmentActivity.this));
										FlurryAgent.logEvent(getResources().getString(R.string.flurry_event_launched_smart_calculator), flurryParams);
										
										// Basic is checked first, so a dosage marked for both
										// calculators opens the basic one.
										if(useBasic) {
											Intent intent = BasicCalculatorActivity.getStartIntent(TreatmentActivity.this, quantity1, quantity2, unit, fDrugName);
											startActivity(intent);
											overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
										} else if(useCri) {
											Intent intent = CRICalculatorActivity.getIntentForDosage(TreatmentActivity.this, quantity1, quantity2, unit, fDrugName);
											startActivity(intent);
											overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
										}
									}
								}
							});
							
						}
					// Duration
						if(duration != null && !duration.isEmpty()) { 
							adapter.addRow(R.layout.list_item_subtitle);
							adapter.setText(R.id.text, "Duration");
							adapter.setText(R.id.detail_text, duration);
						}
					// Notes
						if(notes != null && !notes.isEmpty()) {
							adapter.addRow(R.layout.list_item_subtitle);
							adapter.setText(R.id.text, "Notes");
							adapter.setText(R.id.detail_text, notes);
						}
				  }
				  cDosages.close();
			  }
			  
			  // Expected effects and combinations come from the first treatment row, read again
			  // after the loop has used up the cursor.
			  cTreatment.moveToFirst();
			  
			// Expected Effects
			  String expectedEffects = cTreatment.getString(cTreatment.getColumnIndex("expectedEffects"));
			  if(expectedEffects != null && !expectedEffects.isEmpty()) {
				  adapter.addRow(R.layout.list_item_header_green);
				  adapter.setText(R.id.text, "Expected Effects");
				  	// One default row per line of text; for example "Sedation\nAnalgesia" gives
				  	// two rows.
				  	String[] effects = expectedEffects.split("\\n");
					for (int i=0; i<effects.length; i++){
						adapter.addRow(R.layout.list_item_default);
						adapter.setText(R.id.text, effects[i]);
					}
			  }
			// Common Combinations
			  String commonCombinations = cTreatment.getString(cTreatment.getColumnIndex("commonCombinations"));
			  if(commonCombinations != null && !commonCombinations.isEmpty()) {
				  adapter.addRow(R.layout.list_item_header_green);
				  adapter.setText(R.id.text, "Commonly Combined With");
				  	String[] combinations = commonCombinations.split("\\n");
					for (int i=0; i<combinations.length; i++){
						adapter.addRow(R.layout.list_item_default);
						adapter.setText(R.id.text, combinations[i]);
					}
			  }
			
			// Reference Section
			  if(cTreatmentReference.getCount() >0){				  
				  adapter.addRow(R.layout.list_item_header_green);
				  adapter.setText(R.id.text, "Reference");
				  while (cTreatmentReference.moveToNext()){
					  // A null pubMedID reads as 0, which the code below treats as "no PubMed id".
					  final int pubMedID = cTreatmentReference.getInt(cTreatmentReference.getColumnIndex("pubMedID"));
					  final int ebm = cTreatmentReference.getInt(cTreatmentReference.getColumnIndex("ebm"));
					  final String title = cTreatmentReference.getString(cTreatmentReference.getColumnIndex("title"));
					  final String url = cTreatmentReference.getString(cTreatmentReference.getColumnIndex("url"));
	
					  String cellText="";
					  String cellDetailText = "";
					  
					  adapter.addRow(R.layout.list_item_subtitle);
					  // A title wins as the main text, with the PubMed id or else the url as
					  // detail. Without a title, the row shows "PubMed" with the id, or
					  // "Reference" with the url. With none of these, both texts stay blank.
					  if (title!= null && !title.isEmpty()){
						  cellText = title;
						  if (pubMedID != 0){
							  cellDetailText = Integer.toString(pubMedID);
						  }else if(url != null && !url.isEmpty()){
							  cellDetailText = url;
						  }
					  }else{
						  if (pubMedID != 0){
							  cellText = "PubMed";
							  cellDetailText = Integer.toString(pubMedID);
						  } else if(url != null && !url.isEmpty()){
							  cellText = "Reference";
							  cellDetailText = url;
						  }
					  }
					  // Levels 1 to 5 map to drawables named ebvm1 to ebvm5, looked up by name;
					  // any other value leaves the left icon unset.
					  if (ebm > 0 && ebm <= 5)
						  adapter.setImgSrc(R.id.icon_left, getResources().getIdentifier("drawable/ebvm"+ Integer.toString(ebm), "id", getApplicationContext().getPackageName()));
					  adapter.setText(R.id.text, cellText);
					  adapter.setText(R.id.detail_text, cellDetailText);
					  adapter.setImgSrc(R.id.icon_right, R.drawable.selector_disclosure_indicator);
					  adapter.setClickListener(R.id.row,new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							// A PubMed id takes precedence over a url even when both exist; the id
							// is substituted into the "data.pubmed.url_format" property.
							String targetUrl = pubMedID != 0 ? String.format(VDIApplication.getInstance().getProperties().getProperty("data.pubmed.url_format"), pubMedID) : url;
							// A reference with neither a PubMed id nor a url has nothing to open.
							if (targetUrl == null || targetUrl.isEmpty()) return;
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl));
							startActivity(intent);
							overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
						}
					  });
				  }
			  }
			  
			  // The evidence-level legend is always the last row, even when there are no
			  // references.
			  adapter.addRow(R.layout.list_item_ebvm_description);
			  // Builds the heading plus five lines of the form "n.  title: description", each
			  // ending in a newline.
			  String ebmText = getString(R.string.ebvm_heading) + "\n";
			  ebmText += "1.  " + getString(R.string.ebvm_level1_title) + ": " + getString(R.string.ebvm_level1_description) + "\n";
			  ebmText += "2.  " + getString(R.string.ebvm_level2_title) + ": " + getString(R.string.ebvm_level2_description) + "\n";
			  ebmText += "3.  " + getString(R.string.ebvm_level3_title) + ": " + getString(R.string.ebvm_level3_description) + "\n";
			  ebmText += "4.  " + getString(R.string.ebvm_level4_title) + ": " + getString(R.string.ebvm_level4_description) + "\n";
			  ebmText += "5.  " + getString(R.string.ebvm_level5_title) + ": " + getString(R.string.ebvm_level5_description) + "\n";
			  adapter.setText(android.R.id.content, ebmText);
			  
			cDrug.close();
			cTreatment.close();
			cTreatmentReference.close();

			// The drug name travels with the adapter so that the title and the list are set
			// together on the main thread.
			return new Object[]{adapter, drugName};
		}
		
		@Override
		protected void onPostExecute(Object[] result) {
			FlexibleSectionListAdapter adapter = (FlexibleSectionListAdapter) result[0];
			// Runs on the main thread, where the adapter can safely be attached to the list.
			dosagePartsLV.setAdapter(adapter);
			String drugName = (String) result[1];
			// The title is the drug name, which is empty if no drug matched.
			setTitle(drugName);
		}		

	}
	
	/**
	 * onDown returns true so the detector keeps following the gesture long enough to report a
	 * fling.
	 */
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        /**
         * In pixels: the horizontal travel must exceed 120, the vertical drift may not exceed 250,
         * and the horizontal speed must exceed 300 per second.
         */
        private static final int SWIPE_MIN_DISTANCE = 120;
        private static final int SWIPE_MAX_OFF_PATH = 250;
        private static final int SWIPE_THRESHOLD_VELOCITY = 300;
        
        @Override
        public boolean onDown(MotionEvent e) {
          return true;
        }
        
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
              try {
                  // For example, a flick 200 right and 100 down closes the screen, while one that
                  // drifts 300 down is rejected here.
                  if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
                      return false;
                  // right to left swipe
                  if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                	  
                  }
                  // left to right swipe
                  else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                      // A left-to-right fling acts as the back key, animation included.
                      onBackPressed();
                  }
              } catch (Exception e) {
              }
              // Returns false in every case, which does not matter here because dispatchTouchEvent
              // ignores the detector's result.
              return false;
        }
        
}

}
