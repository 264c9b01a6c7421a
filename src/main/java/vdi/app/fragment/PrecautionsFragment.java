/*
 * Builds the precautions list for one drug. A background task reads the drug's contraindications,
 * adverse-effect and teratogenicity text, plus its precaution references, from the shared SQLite
 * connection. It turns them into header and item rows of a FlexibleSectionListAdapter and hands
 * that adapter to the fragment on the UI thread. After storing it, every registered listener is
 * told the fragment has loaded, and onCreateView binds the stored adapter to the list view.
 * setDrugId has to be called before the task runs, because both queries convert the id to a
 * string.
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

public class PrecautionsFragment extends Fragment {
	private static final String TAG = "PrecautionsFragment";
	
	private ArrayList<FragmentLoaderListener> listeners = new ArrayList<FragmentLoaderListener>();
	
	/**
	 * Each instance has its own task, so one load runs at a time for each fragment.
	 */
	private GetPrecautionsPage getPrecautionsPage = null;
	/**
	 * Static, so this one monitor is shared by every PrecautionsFragment and serializes their
	 * calls to asyncLoad; the task field stays per instance.
	 */
	private static Object lock = new Object();
	
	private Context context = null;
	private Long drugId;
	private FlexibleSectionListAdapter adapter = null;
	private ListView precautionsLV;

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
	 * A new task starts only if none exists or the previous one has FINISHED; while one is pending
	 * or running the call does nothing.
	 */
	public void asyncLoad() {
		synchronized (lock) {
			if (getPrecautionsPage == null) {
				getPrecautionsPage = new GetPrecautionsPage();
				getPrecautionsPage.execute((Void) null);
			} else if (getPrecautionsPage.getStatus() == AsyncTask.Status.FINISHED) {
				getPrecautionsPage = new GetPrecautionsPage();
				getPrecautionsPage.execute((Void) null);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_list_view_green, null);
		precautionsLV = (ListView)view.findViewById(R.id.list_view);
		// The adapter field is null until a load completes, and a later load replaces only the
		// field, not the adapter already set on this list view.
		precautionsLV.setAdapter(adapter);
		return view;
	}

	public class GetPrecautionsPage extends AsyncTask<Void, Void, Object[]> {
		@Override
		protected Object[] doInBackground(Void... params) {
			// Query drug table.
			SQLiteDatabase db = VDIApplication.getInstance().getDbHelper().getSharedConnection();
			// Only the first matching drug row is read; if none matches, the three text sections
			// are skipped but reference rows still appear.
			Cursor cDrug = db.query("drug", new String[] { "contraindications", "adverseEffects", "teratogenicity" }, "id =  ? ", new String[] { drugId.toString() }, null, null, null);

			// Query precaution reference table.
			Cursor cPrecautionReference = db.query("precaution_reference", new String[] { "id", "title", "pubMedID", "url" }, "drugID =  ? ", new String[] { drugId.toString() }, null, null, "id ASC");

			// Create adapter.
			FlexibleSectionListAdapter adapter = new FlexibleSectionListAdapter(context);

			// Create view.
			if (cDrug.moveToFirst()) {
				// Contraindications.
				String contraindicationString = cDrug.getString(cDrug.getColumnIndex("contraindications"));

				// A section appears only for non-null, non-empty text, and its header is added
				// before its rows.
				if (contraindicationString != null && !contraindicationString.isEmpty()) {
					adapter.addRow(R.layout.list_item_header_green);
					adapter.setText(R.id.text, "Contraindications");

					// One row per line: "A\nB" gives rows "A" and "B"; split drops trailing empty
					// strings, but a blank line in the middle yields an empty row.
					String[] contraindications = contraindicationString.split("\\n");
					for (int i = 0; i < contraindications.length; i++) {
						adapter.addRow(R.layout.list_item_default);
						adapter.setText(R.id.text, contraindications[i]);
					}
				}

				// Adverse effects.
				String adverseEffectString = cDrug.getString(cDrug.getColumnIndex("adverseEffects"));

				if (adverseEffectString != null && !adverseEffectString.isEmpty()) {
					adapter.addRow(R.layout.list_item_header_green);
					adapter.setText(R.id.text, "Adverse Effects");

					String[] adverseEffects = adverseEffectString.split("\\n");
					for (int i = 0; i < adverseEffects.length; i++) {
						adapter.addRow(R.layout.list_item_default);
						adapter.setText(R.id.text, adverseEffects[i]);
					}
				}

				// Teratogenicity.
				String teratogenicityString = cDrug.getString(cDrug.getColumnIndex("teratogenicity"));

				// Unlike the two sections above, this text is not split, so its line breaks stay
				// inside one row.
				if (teratogenicityString != null && !teratogenicityString.isEmpty()) {
					adapter.addRow(R.layout.list_item_header_green);
					adapter.setText(R.id.text, "Teratogenicity/Pregnancy/Lactation");
					adapter.addRow(R.layout.list_item_default);
					adapter.setText(R.id.text, teratogenicityString);
				}
			}
			
			// The Reference header is shown whenever at least one reference exists, even when no
			// drug row matched.
			if (cPrecautionReference.getCount() > 0) {
				adapter.addRow(R.layout.list_item_header_green);
				adapter.setText(R.id.text, "Reference");
			}
			
			while (cPrecautionReference.moveToNext()) {
				final int pubMedID = cPrecautionReference.getInt(cPrecautionReference.getColumnIndex("pubMedID"));
				String title = cPrecautionReference.getString(cPrecautionReference.getColumnIndex("title"));
				final String url = cPrecautionReference.getString(cPrecautionReference.getColumnIndex("url"));
				String cellText = "";
				String cellDetailText = "";

				// Every reference gets a row, even one with no title, pubMedID or url; its texts
				// then stay empty and its click does nothing.
				adapter.addRow(R.layout.list_item_subtitle);
				
				// The title is preferred as main text, with the pubMedID or else the url as
				// detail; without a title the row reads "PubMed" with the id, or "Reference" with
				// the url. For example, an empty title and pubMedID 12345 give "PubMed" / "12345".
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
						// Same precedence as the detail text: a nonzero pubMedID is formatted into
						// the data.pubmed.url_format property, and only a zero id falls back to
						// the url.
						String targetUrl = (pubMedID != 0) 
								? String.format(VDIApplication.getInstance().getProperties().getProperty("data.pubmed.url_format"), pubMedID)
								: url; 										
						// A reference with neither a PubMed id nor a url has nothing to open.
						if (targetUrl == null || targetUrl.isEmpty()) return;
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl)));
						// getActivity is used here, so the fragment must still be attached when
						// the row is tapped.
						getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
					}
				});
			}
			// Both cursors stay open until every row is built, then are closed together.
			cDrug.close();
			cPrecautionReference.close();

			// The single-element array is the only shape onPostExecute accepts.
			return new Object[] { adapter };
		}
		
		@Override
		protected void onPostExecute(Object[] result) {
			super.onPostExecute(result);
			if(result != null && result.length == 1) {
				// Stored on the UI thread before the listeners run, so they are notified only once
				// the field holds the new adapter.
				adapter = (FlexibleSectionListAdapter)result[0];
				for(int i = 0; i < listeners.size(); i++) {
					// Called in registration order; a listener registered twice is called twice.
					listeners.get(i).onFragmentLoaded(PrecautionsFragment.this);
				}
			}
		}
	}
}
