/*
 * Builds the sectioned list for one drug: a category row, a combined brands/synonyms row, an
 * Indications header, and then one row per treatment with its dosages, or an empty-indications
 * row. Callers set the drug ID, a Context and any loader listeners, then call asyncLoad, which
 * starts a GetDosagePage task. That task reads the shared SQLite connection off the UI thread and
 * builds a FlexibleSectionListAdapter. On the UI thread, onPostExecute stores the adapter in a
 * field and notifies the listeners. onCreateView gives the list view whatever adapter is stored at
 * the moment the view is created.
 */
package vdi.app.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import vdi.app.Installation;
import vdi.app.R;
import vdi.app.VDIApplication;
import vdi.app.activity.BrandsSynonymsActivity;
import vdi.app.activity.TreatmentActivity;
import vdi.app.ui.FlexibleSectionListAdapter;

/**
 * This fragment class displays a ListView for a single Drug
 */
public class DosageFragment extends Fragment {

	public static final String TAG = "DosageFragment";
	
	/**
	 * Listeners are appended in call order and each is notified once per finished load; adding the
	 * same listener twice notifies it twice.
	 */
	private ArrayList<FragmentLoaderListener> listeners = new ArrayList<FragmentLoaderListener>();
	private ListView dosagesLV;
	private Context context = null;
	/**
	 * Written only by onPostExecute and read only by onCreateView; it stays null until the first
	 * load finishes, and onPostExecute itself does not pass a new adapter to dosagesLV.
	 */
	private FlexibleSectionListAdapter adapter = null;
	/**
	 * Each instance has its own load, guarded by lock.
	 */
	private GetDosagePage getDosagePage = null;
	/**
	 * Static, so every DosageFragment shares this one lock. It serializes only the check-and-start
	 * in asyncLoad, not the tasks themselves.
	 */
	private static Object lock = new Object();
	private Long drugID;

	@Override
	public View onCreateView(	LayoutInflater inflater,
								ViewGroup container,
								Bundle savedInstanceState){
				
		super.onCreateView(inflater, container, savedInstanceState);
		
		// the same list view can be used in this fragment so inflate it.
		View rootView = inflater.inflate(R.layout.fragment_list_view_green,
				   								   null);
		
		dosagesLV = (ListView)rootView.findViewById(R.id.list_view);
		// A view created before any load gets a null adapter and shows nothing; a view created
		// after onPostExecute gets the loaded adapter.
		dosagesLV.setAdapter(adapter);
		
		return rootView;
	}
	
	/**
	 * Must be set to a non-null ID before asyncLoad, because doInBackground calls toString on it
	 * and would otherwise throw.
	 */
	public void setDrugId (Long ID) {
		drugID = ID;
	}
	
	/**
	 * Used on the background thread to build the adapter and resolve resources, and again inside
	 * the click handlers; it must be set before asyncLoad.
	 */
	public void setContext(Context context) {
		this.context = context;
	}
	
	public void setFragmentLoaderListener (FragmentLoaderListener listener) {
		listeners.add(listener);
	}
	
	public void asyncLoad() {
		// A task that is pending or running makes this call a no-op; a new task starts only when
		// none exists or the last one has FINISHED. For example, two quick calls start one load,
		// and a call made after that load completes starts a second.
		synchronized (lock) {	
			if (getDosagePage == null) {
				getDosagePage = new GetDosagePage();
				getDosagePage.execute((Void) null);
			} else if (getDosagePage.getStatus() == AsyncTask.Status.FINISHED) {	
				getDosagePage = new GetDosagePage();
				getDosagePage.execute((Void) null);		
			}
		}
	}	
	
	/**
	 * Async Task for getting the dosage information via callback
	 * interfaces. At this point there really is no error handling, hopefully we never need it.
	 */
	public class GetDosagePage extends AsyncTask<Void, Void, Object[]> {

		@Override
		protected Object[] doInBackground(Void... params) {
			
			// create the strings for the query
			String drugID = DosageFragment.this.drugID.toString();
			
			// The local drugID String shadows the Long field for the rest of this method, so the
			// queries and the click extras below use the string form.
			SQLiteDatabase db = VDIApplication.getInstance().getDbHelper().getSharedConnection();
			// The transaction covers only the three queries before endTransaction; the
			// per-treatment dosage queries further down run after it has ended.
			db.beginTransaction();
			
			Cursor cBrandSynonyms = db.query("view_drug_brand_synonym", 
											 new String[] { "drugID", "name" }, 
											 "drugID =  ? ",
											 new String[] { drugID }, 
											 null, 
											 null, 
											 null);

			Cursor cTreatments = db.query("view_treatment", 
					 					  new String[] { "displayOrder", 
					 								  	  "id", 
					 								  	  "drugID", 
					 								  	  "indication", 
					 								  	  "isContraindicated", 
					 								  	  "speciesName" }, 
					 					  "drugID =  ? ", 
					 					  new String[] { drugID }, 
					 					  null, 
					 					  null, 
					 					  "displayOrder ASC");

			Cursor cDrugCategory = db.query("view_drug_category", 
					 					    new String[] { "drugID", 
					 								  	   "categoryName",
					 								  }, 
					 					    "drugID =  ? ", 
					 					    new String[] { drugID }, 
					 					    null, 
					 					    null, 
					 					    null);
			
			db.setTransactionSuccessful();
			db.endTransaction();
					 	
			FlexibleSectionListAdapter adapter = new FlexibleSectionListAdapter(context);

			/*************************************************************
			 * Add the Category data here
			 *************************************************************/			
			if (cDrugCategory.moveToFirst()) {

				// Only the first category row is used; any further rows are ignored, and a null or
				// empty name adds no row.
				String category = cDrugCategory.getString(cDrugCategory.getColumnIndex("categoryName"));
								
				if (category != null && !category.equals("")) {

					adapter.addRow(R.layout.list_item_category);
					adapter.setText(R.id.text, category);

				}					
			}
			
			/*************************************************************
			 * Add the Brands and Synonyms in a combined single row
			 *************************************************************/
			StringBuilder brandSynonym = new StringBuilder();

	        // Names are joined with a comma and a space, with none after the last row: rows A, B,
	        // C give "A, B, C". A null name is appended as the text null.
	        while (cBrandSynonyms.moveToNext()) {

	            brandSynonym.append(cBrandSynonyms.getString(cBrandSynonyms.getColumnIndex("name")));
	            
	            if (!cBrandSynonyms.isLast()) {
	            	brandSynonym.append(", ");
	            }
	        }	        	
			
	        // we are making some assumptions here on how the layout will behave
	        if (cBrandSynonyms.getCount() > 0 && brandSynonym != null && brandSynonym.length() > 0) {
		        
	        	// add the brand synonym row
				adapter.addRow(R.layout.list_item_brands_synonyms);
				adapter.setText(R.id.text, "Brands/Synonyms");
				adapter.setText(R.id.detail_text, brandSynonym.toString());
				adapter.setImgSrc(R.id.icon_right, R.drawable.selector_disclosure_indicator);

				// Copied into a final local so the anonymous listener can capture it; the extra
				// key is "name" but its value is the drug ID.
				final String currentDrugID = drugID;				
				adapter.setClickListener(R.id.row, new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						// getActivity() is read at click time, so the fragment must still be
						// attached when the row is tapped.
						Intent intent = new Intent(getActivity(), BrandsSynonymsActivity.class);
        				intent.putExtra("name", currentDrugID);
        				getActivity().startActivity(intent);
        				getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			           
					} 
				});				
	        }			
			
	        /*************************************************************************
	         * Add the Indications. Here we may or may not have 
	         * Brands/Synonyms so figure out which header to add 
	         **************************************************************************/
        	if (cTreatments.getCount() > 0) {

        		// The header is chosen from the brand query's row count, not from whether the
        		// brand row above was added, which also needs a non-empty joined string.
        		if (cBrandSynonyms.getCount() > 0) {
            		adapter.addRow(R.layout.list_item_header_green);
        		} else {
        			adapter.addRow(R.layout.list_item_header_green_no_brands);
        		}
        		
        		adapter.setText(R.id.text, "Indications");

        		while (cTreatments.moveToNext()) {

        			// Final because the row's click listener captures them; each treatment row
        			// keeps its own values.
        			final String treatmentID = cTreatments.getString(cTreatments.getColumnIndex("id"));
        			final String indication = cTreatments.getString(cTreatments.getColumnIndex("indication"));
        			String species = cTreatments.getString(cTreatments.getColumnIndex("speciesName"));
        			Boolean isContraindicated = cTreatments.getInt(cTreatments.getColumnIndex("isContraindicated")) != 0;
        			
        			// the views tack are one deep in the xml layout, so they have something to attach to
        			adapter.addRow(R.layout.list_item_treatment);
        			adapter.setText(R.id.indication, indication); 
        			adapter.setText(R.id.species, species);

        			// do the contraindicated if it is
        			if (isContraindicated) {

        				// kind of klugey to do this, it changes the color now.
        				adapter.setTextColors(R.id.indication, context.getResources().getColorStateList(R.drawable.selector_row_item_contraindicated_text));
        				adapter.setTextColors(R.id.species, context.getResources().getColorStateList(R.drawable.selector_row_item_contraindicated_text));
        				adapter.setBackground(R.id.row, context.getResources().getDrawable(R.drawable.selector_row_item_contraindicated_background));					
        			}
        			
        			// get the dosages for the treatment
        			Cursor cTreatmentDosages = db.query("view_dosage", 
        											   new String[] { "displayOrder", 
															 		 "id", 
															  	     "label",
															  	     "quantity1",
															  	     "quantity2",
															  	     "unitName",
															  	     "route",
															  	     "interval",
															  		}, 
															  	     "treatmentID =  ? ", 
															  	     new String[] { treatmentID }, 
															  	     null, 
															  	     null, 
															  	     "displayOrder ASC");
					        	
		    		// Each dosage fills the view group named after its displayOrder: displayOrder
		    		// 2 targets the ids dosage2_label, dosage2_quantity,
		    		// dosage2_unit_route_interval and dosage2. The treatment layout must define
		    		// these ids for every order that occurs, since getIdentifier returns 0 for a
		    		// name it cannot find.
		    		while (cTreatmentDosages.moveToNext()) {

		    			String displayOrder = cTreatmentDosages.getString(cTreatmentDosages.getColumnIndex("displayOrder"));
		    			String label = cTreatmentDosages.getString(cTreatmentDosages.getColumnIndex("label"));
		    			String quantity = cTreatmentDosages.getString(cTreatmentDosages.getColumnIndex("quantity1"));
		    			String quantity2 = cTreatmentDosages.getString(cTreatmentDosages.getColumnIndex("quantity2"));
		    			// A second quantity turns the value into a range: quantity1 5 and
		    			// quantity2 10 give 5-10. An empty or null quantity2 leaves quantity1 as
		    			// it is.
		    			if (quantity2 != null && !quantity2.equals("")) {
		    				quantity +=  "-" + quantity2;
		    			}
		    			// Joined with single spaces, so a, b, c give "a b c"; a null column shows
		    			// as null in the text.
		    			String unitRouteInterval = cTreatmentDosages.getString(cTreatmentDosages.getColumnIndex("unitName")) + " " + 
		    				cTreatmentDosages.getString(cTreatmentDosages.getColumnIndex("route")) + " " +
		    				cTreatmentDosages.getString(cTreatmentDosages.getColumnIndex("interval"));

		    			// add the dosage label if there is one
		    			if (label != null && !label.equals("")) {
		    				// The label view is made visible only when a label exists; otherwise
		    				// it keeps whatever visibility the layout gives it.
		    				adapter.setText(context.getResources().getIdentifier("dosage" + displayOrder + "_label", "id", context.getPackageName()), label );        			
		    				adapter.setVisibility(context.getResources().getIdentifier("dosage" + displayOrder + "_label", "id", context.getPackageName()), View.VISIBLE);        				
		    			}

		    			adapter.setText(context.getResources().getIdentifier("dosage" + displayOrder + "_quantity", "id", context.getPackageName()), quantity );
		    			adapter.setFont(context.getResources().getIdentifier("dosage" + displayOrder + "_quantity", "id", context.getPackageName()), "Euphemia_UCAS_Bold.ttf");
		    			adapter.setText(context.getResources().getIdentifier("dosage" + displayOrder + "_unit_route_interval", "id", context.getPackageName()), unitRouteInterval );
		    			// Only blocks whose displayOrder has a dosage row are made visible; the
		    			// other blocks keep the layout's own visibility.
		    			adapter.setVisibility(context.getResources().getIdentifier("dosage" + displayOrder, "id", context.getPackageName()), View.VISIBLE);

		    			// do the contraindicated if it is
		    			if (isContraindicated) {
		    				// Matches the indication and species styling above, and also swaps the
		    				// label background whether or not a label was shown.
		    				adapter.setTextColors(context.getResources().getIdentifier("dosage" + displayOrder + "_quantity", "id", context.getPackageName()), context.getResources().getColorStateList(R.drawable.selector_row_item_contraindicated_text));
		    				adapter.setTextColors(context.getResources().getIdentifier("dosage" + displayOrder + "_unit_route_interval", "id", context.getPackageName()), context.getResources().getColorStateList(R.drawable.selector_row_item_contraindicated_text));
		    				adapter.setBackground(context.getResources().getIdentifier("dosage" + displayOrder + "_label", "id", context.getPackageName()), context.getResources().getDrawable(R.drawable.dosage_label_contraindicated));					
		    			}
		    		}        			
		    		// A new dosage cursor is opened on each pass of the treatment loop, so each
		    		// one is closed here before the next pass.
		    		cTreatmentDosages.close();
					
					adapter.setImgSrc(R.id.icon_right, R.drawable.selector_disclosure_indicator);

					final String currentDrugID = drugID;
					
					// When the row is tapped, this opens TreatmentActivity with the treatment and
					// drug IDs. It then logs a Flurry event whose parameters hold udid from
					// Installation.id, the treatment ID and the indication.
					adapter.setClickListener(R.id.row, new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {

							// launch the treatment activity.
	        				Intent intent = new Intent(getActivity(), TreatmentActivity.class);
	        				intent.putExtra("treatmentID", treatmentID);
	        				intent.putExtra("drugID", currentDrugID);
	        				getActivity().startActivity(intent);
	        				getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	        				
	        				Map<String, String> flurryParams = new HashMap<String, String>();
	        		        flurryParams.put("udid", Installation.id(getActivity()));
	        		        flurryParams.put("treatmentID", treatmentID);
	        		        flurryParams.put("indication", indication);
	        		        
	        		        FlurryAgent.logEvent(context.getResources().getString(R.string.flurry_event_treatment_viewed), flurryParams);
						}
					});					
        		}

        	} else {
        		
        		// With no treatments, the header is always the list_item_header_green variant,
        		// followed by a single empty-indications row.
        		adapter.addRow(R.layout.list_item_header_green);
        		adapter.setText(R.id.text, "Indications");
        		adapter.addRow(R.layout.list_item_indications_empty);
        	}						
	        cBrandSynonyms.close();
	        cTreatments.close();
	        cDrugCategory.close();
	        
			// Wrapped as a one-element array, because onPostExecute accepts the result only when
			// its length is exactly 1.
			return new Object[] { adapter };
		}
		
		@Override
		protected void onPostExecute(final Object[] result) {
			super.onPostExecute(result);

			if (result != null && result.length == 1) {
				adapter = (FlexibleSectionListAdapter) result[0];

				// The adapter field is set before this loop, so it already holds the new adapter
				// when each listener runs, in the order the listeners were added.
				for (int i=0; i < listeners.size(); i++){
					listeners.get(i).onFragmentLoaded(DosageFragment.this);					
				}
			}
		}
	} 
}
