/*
 * Builds the therapeutics list for one drug. A background task runs four queries on the shared
 * SQLite connection: the drug row, its soundalike words, its available formulations and its
 * therapeutic references. From these it appends, in a fixed order, sections for interactions,
 * target serum levels, reversal agent, soundalike alerts, formulations and references to one
 * FlexibleSectionListAdapter. The formulation header uses the drug row's formulationSpecies, so
 * the drug row is read before that section. onPostExecute stores the adapter on the UI thread,
 * then notifies every registered listener, and onCreateView binds the stored adapter to the list;
 * the drug id must be set, by setDrugId or the public field, before the task runs.
 */
package vdi.app.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;

import vdi.app.R;
import vdi.app.VDIApplication;
import vdi.app.ui.FlexibleSectionListAdapter;

public class TherapeuticsFragment extends Fragment {
	public static final String TAG = "TherapeuticsFragment";
	
	private ArrayList<FragmentLoaderListener> listeners = new ArrayList<FragmentLoaderListener>();
	
	/**
	 * Each instance has its own task, so one load runs at a time for each fragment.
	 */
	private GetTherapeuticsPage getTherapeuticsPage = null;
	/**
	 * Static, so shared by all TherapeuticsFragment instances; it serializes asyncLoad's
	 * check-and-start while each instance keeps its own task.
	 */
	private static Object lock = new Object();
	
	private Context context = null;
	/**
	 * Public as well as settable through setDrugId; the task reads it when doInBackground runs,
	 * not when asyncLoad is called.
	 */
	public Long drugId;
	private FlexibleSectionListAdapter adapter = null;
	private ListView therapeuticsLV;

	public void setDrugId(Long id) {
		drugId = id;
	}
	
	public void setContext(Context context) {
		this.context = context;
	}
	
	public void setFragmentLoaderListener(FragmentLoaderListener listener) {
		listeners.add(listener);
	}

	/**
	 * Starts a load only if no task exists or the last one has FINISHED; calls made while one is
	 * pending or running start nothing.
	 */
	public void asyncLoad() {
		synchronized (lock) {
			if (getTherapeuticsPage == null) {
				getTherapeuticsPage = new GetTherapeuticsPage();
				getTherapeuticsPage.execute((Void) null);
			} else if (getTherapeuticsPage.getStatus() == AsyncTask.Status.FINISHED) {
				getTherapeuticsPage = new GetTherapeuticsPage();
				getTherapeuticsPage.execute((Void) null);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_list_view_green, null);
		therapeuticsLV = (ListView)view.findViewById(R.id.list_view);
		// Until a load finishes the adapter field is null; a later load swaps the field but not
		// the adapter already set here.
		therapeuticsLV.setAdapter(adapter);
		return view;
	}

	public class GetTherapeuticsPage extends AsyncTask<Void, Void, Object[]> {
		@Override
		protected Object[] doInBackground(Void... params) {
			// Query drug table.
			SQLiteDatabase db = VDIApplication.getInstance().getDbHelper().getSharedConnection();
			// Only the first matching drug row is read; if none matches, the three drug text
			// sections are skipped and formulationSpecies stays empty.
			Cursor cDrug = db.query("drug", new String[] { "id", "interactions", "targetSerumLevels", "reversalAgent", "formulationSpecies" }, "id =  ? ", new String[] { drugId.toString() }, null, null, null);

			// Query soundalike table.
			Cursor cSoundalike = db.query("soundalike", new String[] { "notes", "word" }, "drugID =  ? ", new String[] { drugId.toString() }, null, null, null);

			// Query available formulation view.
			Cursor cAvailableFormulation = db.query("view_available_formulation", new String[] { "formulationSpecies", "concentrations", "availableFormulationNotes", "unitName", "formatName", "abbreviation" }, "drugID =  ? ", new String[] { drugId.toString() }, null, null, null);

			// Query therapeutic reference table.
			Cursor cTherapeuticReference = db.query("therapeutic_reference", new String[] { "title", "pubMedID", "url", "ebm" }, "drugID =  ? ", new String[] { drugId.toString() }, null, null, null);

			// Create adapter.
			FlexibleSectionListAdapter adapter = new FlexibleSectionListAdapter(context);

			// Create view.
			String formulationSpecies = new String();
			
			if (cDrug.moveToFirst()) {
				// Interactions.
				String interactionString = cDrug.getString(cDrug.getColumnIndex("interactions"));

				// Besides null and empty, the literal text "null" also counts as missing and shows
				// no section.
				if (interactionString != null && !interactionString.equals("null") && !interactionString.isEmpty()) {
					adapter.addRow(R.layout.list_item_header_green);
					adapter.setText(R.id.text, "Interactions");

					// One row per line, so "A\nB" gives two rows; split drops trailing empty
					// strings.
					String[] interactions = interactionString.split("\\n");
					for (int i = 0; i < interactions.length; i++) {
						adapter.addRow(R.layout.list_item_default);
						adapter.setText(R.id.text, interactions[i]);
					}
				}

				// Therapeutic target serum levels.
				String therapeuticTargetSerumLevels = cDrug.getString(cDrug.getColumnIndex("targetSerumLevels"));

				if (therapeuticTargetSerumLevels != null && !therapeuticTargetSerumLevels.equals("null") && !therapeuticTargetSerumLevels.isEmpty()) {
					adapter.addRow(R.layout.list_item_header_green);
					adapter.setText(R.id.text, "Therapeutic Target Serum Levels");
					adapter.addRow(R.layout.list_item_default);
					adapter.setText(R.id.text, therapeuticTargetSerumLevels);
				}

				// Reversal agent.
				String reversalAgent = cDrug.getString(cDrug.getColumnIndex("reversalAgent"));

				if (reversalAgent != null && !reversalAgent.equals("null") && !reversalAgent.isEmpty()) {
					adapter.addRow(R.layout.list_item_header_green);
					adapter.setText(R.id.text, "Antidote/Reversal Agent");
					adapter.addRow(R.layout.list_item_default);
					adapter.setText(R.id.text, reversalAgent);
				}
				
				// Formulation species.
				formulationSpecies = cDrug.getString(cDrug.getColumnIndex("formulationSpecies"));
			}
			
			// A single header is added before all soundalike rows if any exist.
			if (cSoundalike.getCount() > 0) {
				adapter.addRow(R.layout.list_item_header_green);
				adapter.setText(R.id.text, "Soundalike Alerts");
			}
			
			while (cSoundalike.moveToNext()) {
				String word = cSoundalike.getString(cSoundalike.getColumnIndex("word"));
				// Nulls become empty strings so the isEmpty checks below can run; an empty word or
				// note leaves that text view unset.
				word = (word != null) ? word : "";
				String notes = cSoundalike.getString(cSoundalike.getColumnIndex("notes"));
				notes = (notes != null) ? notes : "";
				
				adapter.addRow(R.layout.list_item_subtitle);
				if (!word.isEmpty()) {
					adapter.setText(R.id.text, word);
				}
				
				if (!notes.isEmpty()) {
					adapter.setText(R.id.detail_text, notes);
				}
			}

			if (cAvailableFormulation.getCount() > 0) {
				adapter.addRow(R.layout.list_item_header_green);
				// A species value "S" gives the title "Available Formulations (S)"; a null or
				// empty species gives the plain title.
				if (formulationSpecies != null && !formulationSpecies.isEmpty()) {
					adapter.setText(R.id.text, "Available Formulations (" + formulationSpecies + ")");
				} else { 
					adapter.setText(R.id.text, "Available Formulations");
				}
			}
			
			while (cAvailableFormulation.moveToNext()) {
				String format = cAvailableFormulation.getString(cAvailableFormulation.getColumnIndex("formatName"));
				String concentrationString = cAvailableFormulation.getString(cAvailableFormulation.getColumnIndex("concentrations"));
				String unitName = cAvailableFormulation.getString(cAvailableFormulation.getColumnIndex("unitName"));
				String notes = cAvailableFormulation.getString(cAvailableFormulation.getColumnIndex("availableFormulationNotes"));
				String subtitle = "";

				adapter.addRow(R.layout.list_item_subtitle);
				
				// Format concentrationString.
				if (concentrationString != null && !concentrationString.isEmpty()) {
					// Concentrations are stored separated by ';' and shown joined by ", ".
					String[] concentrations = concentrationString.split(";");

					// Example: concentrations "5;10", unitName "mg/ml" and notes "Scored" give the
					// subtitle "5, 10 mg/ml. Scored".
					for (int i = 0; i < concentrations.length; i++) {
						subtitle += concentrations[i];
						if (i != concentrations.length - 1) {
							subtitle += ", ";
						}
					}
				}

				// Appended even when there are no concentrations, so the subtitle then starts with
				// a space.
				if ((unitName != null && !unitName.isEmpty())) {
					subtitle += " " + unitName;
				}

				if ((notes != null) && !notes.isEmpty()) {
					subtitle += ". " + notes;
				}
				
				// formatName is passed as-is, including when it is null.
				adapter.setText(R.id.text, format);
				adapter.setText(R.id.detail_text, subtitle);
			}

			// The header is shown when any reference exists; with no ORDER BY, references come in
			// the query's default order.
			if (cTherapeuticReference.getCount() > 0) {
				adapter.addRow(R.layout.list_item_header_green);
				adapter.setText(R.id.text, "Reference");
			}
			
			while (cTherapeuticReference.moveToNext()) {
				final int pubMedID = cTherapeuticReference.getInt(cTherapeuticReference.getColumnIndex("pubMedID"));
				String title = cTherapeuticReference.getString(cTherapeuticReference.getColumnIndex("title"));
				final String url = cTherapeuticReference.getString(cTherapeuticReference.getColumnIndex("url"));
				String cellText = "";
				String cellDetailText = "";

				// Each reference adds a row even with no title, pubMedID or url; that row then has
				// empty text and a click that does nothing.
				adapter.addRow(R.layout.list_item_subtitle);
				
				// The title comes first, with the pubMedID or else the url as detail; with no
				// title the row shows "PubMed" plus the id, or "Reference" plus the url. For
				// example, title "T", pubMedID 0 and url "u" show "T" / "u".
				if (title != null && !title.isEmpty()) {
					cellText = title;
					if (pubMedID != 0) {
						cellDetailText = Integer.toString(pubMedID);
					} else if (url != null && !url.isEmpty())  {
						cellDetailText = url;
					}
				} else if (pubMedID != 0) {
					cellText = "PubMed";
					cellDetailText = Integer.toString(pubMedID);
				} else if (url != null && !url.isEmpty())  {
					cellText = "Reference";
					cellDetailText = url;
				}
				
				adapter.setText(R.id.text, cellText);
				adapter.setText(R.id.detail_text, cellDetailText);
				adapter.setImgSrc(R.id.icon_right, R.drawable.selector_disclosure_indicator);
				adapter.setClickListener(R.id.row, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A nonzero pubMedID is formatted into the data.pubmed.url_format property
						// and wins over the url, matching the detail text choice; only a zero id
						// uses the url.
						String targetUrl = (pubMedID != 0) 
								? String.format(VDIApplication.getInstance().getProperties().getProperty("data.pubmed.url_format"), pubMedID)
								: url; 										
						// A reference with neither a PubMed id nor a url has nothing to open.
						if (targetUrl == null || targetUrl.isEmpty()) return;
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl)));
						// getActivity is used, so the fragment must still be attached when the row
						// is tapped.
						getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
					}
				});
			}
			// All four cursors stay open until every section is built and are closed here.
			cDrug.close();
			cSoundalike.close();
			cAvailableFormulation.close();
			cTherapeuticReference.close();
			
			// A one-element array, the only shape onPostExecute accepts.
			return new Object[] { adapter };
		}
		
		@Override
		protected void onPostExecute(Object[] result) {
			super.onPostExecute(result);
			if(result != null && result.length == 1) {
				// Set on the UI thread before any listener runs.
				adapter = (FlexibleSectionListAdapter)result[0];
				for(int i = 0; i < listeners.size(); i++) {
					// Listeners are called in registration order, each with this fragment.
					listeners.get(i).onFragmentLoaded(TherapeuticsFragment.this);
				}
			}
		}
	}
}
