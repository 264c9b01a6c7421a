/*
 * Builds the "Pearls" list for one drug. A background task reads the drug's pearls, and each
 * pearl's references, from the shared SQLite connection and fills a FlexibleSectionListAdapter.
 * onPostExecute then stores that adapter and notifies every registered listener on the UI thread.
 * onCreateView binds whichever adapter is stored at that moment to the list view. setDrugId must
 * be called before the task runs, because doInBackground calls toString on the id.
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
import vdi.app.activity.PearlReferencesActivity;
import vdi.app.ui.FlexibleSectionListAdapter;

public class PearlsFragment extends Fragment {

	private ArrayList<FragmentLoaderListener> listeners = new ArrayList<FragmentLoaderListener>();
	
	/**
	 * Each instance has its own task, so one load runs at a time for each fragment. The lock guards
	 * that check.
	 */
	private GetPearlsPage getPearlsPage = null;
	/**
	 * The lock is static, so one monitor is shared by every PearlsFragment instance; it serializes
	 * the check-and-start in asyncLoad, while the task field it guards stays per instance.
	 */
	private static Object lock = new Object();
	
	private Context context = null;
	private Long drugId;
	private FlexibleSectionListAdapter adapter = null;
	private ListView pearlsLV;

	public void setDrugId(Long id) {
		drugId = id;
	}
	
	public void setContext(Context context) {
		this.context = context;
	}
	
	/**
	 * Listeners accumulate and are never removed; adding the same one twice makes it notified
	 * twice per load.
	 */
	public void setFragmentLoaderListener(FragmentLoaderListener listener) {
		listeners.add(listener);
	}

	/**
	 * A new task starts only when none exists yet or the last one has FINISHED; a call while a
	 * task is pending or running does nothing and starts no second load.
	 */
	public void asyncLoad() {
		synchronized (lock) {
			if (getPearlsPage == null) {
				getPearlsPage = new GetPearlsPage();
				getPearlsPage.execute((Void) null);
			} else if (getPearlsPage.getStatus() == AsyncTask.Status.FINISHED) {
				getPearlsPage = new GetPearlsPage();
				getPearlsPage.execute((Void) null);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_list_view_green, null);
		pearlsLV = (ListView)view.findViewById(R.id.list_view);
		// The adapter field is null until a load has finished; a load that finishes after this
		// view is created replaces the field only, not the adapter already set on this list view.
		pearlsLV.setAdapter(adapter);

		return view;
	}

	private class GetPearlsPage extends AsyncTask<Void, Void, Object[]> {
		@Override
		protected Object[] doInBackground(Void... params) {
			// Query pearl table.
			SQLiteDatabase db = VDIApplication.getInstance().getDbHelper().getSharedConnection();
			// Runs on a worker thread; drugId is bound as a string selection argument, so it must
			// be set by now.
			Cursor cPearl = db.query("pearl", new String[] { "id", "notes" }, "drugID =  ? ", new String[] { drugId.toString() }, null, null, null);

			// Create adapter.
			FlexibleSectionListAdapter adapter = new FlexibleSectionListAdapter(context);

			// Create view.
			if (cPearl.getCount() > 0) {
				// One header is added before any pearl rows whenever the query returned at least
				// one pearl.
				adapter.addRow(R.layout.list_item_header_green);
				adapter.setText(R.id.text, "Pearls");
			}
			
			while (cPearl.moveToNext()) {
				String pearlID = cPearl.getString(cPearl.getColumnIndex("id"));
				String notes = cPearl.getString(cPearl.getColumnIndex("notes"));

				// A pearl with null or empty notes adds no row, and its references are never
				// queried.
				if (notes != null && !notes.isEmpty()) {
					// Query pearl reference table.
					Cursor cPearlReference = db.query("pearl_reference", new String[] { "pubMedID", "title", "url" }, "pearlID =  ? ", new String[] { pearlID }, null, null, "displayOrder ASC");

					// The reference count picks the row kind: exactly one gives a row that opens
					// that reference, more than one gives a row that opens the list screen, and
					// none gives a plain row with no click handler.
					if (cPearlReference.getCount() == 1) {
						if (cPearlReference.moveToFirst()) {
							adapter.addRow(R.layout.list_item_default);
							adapter.setText(R.id.text, notes);
							adapter.setImgSrc(R.id.icon_right, R.drawable.selector_disclosure_indicator);
							// Copied into finals now because the cursor is closed long before any
							// click happens.
							final int pubMedID = cPearlReference.getInt(cPearlReference.getColumnIndex("pubMedID"));
							final String url = cPearlReference.getString(cPearlReference.getColumnIndex("url"));
							adapter.setClickListener(R.id.row, new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// A nonzero pubMedID wins over the url and is formatted into
									// the data.pubmed.url_format property; only a pubMedID of 0
									// falls back to the stored url.
									String targetUrl = (pubMedID != 0) 
											? String.format(VDIApplication.getInstance().getProperties().getProperty("data.pubmed.url_format"), pubMedID)
											: url; 										
									// A reference with neither a PubMed id nor a url has nothing to open.
									if (targetUrl == null || targetUrl.isEmpty()) return;
									startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl)));
									// Uses the hosting activity, so the fragment must still be
									// attached when the row is tapped.
									getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
								}	
							});
						}
					} else if (cPearlReference.getCount() > 1) {
						adapter.addRow(R.layout.list_item_default);
						adapter.setText(R.id.text, notes);
						adapter.setImgSrc(R.id.icon_right, R.drawable.selector_disclosure_indicator);
						final String tappedPearlID = pearlID;
						adapter.setClickListener(R.id.row, new View.OnClickListener() {
							@Override
							public void onClick(View v) {									
								Intent intent = new Intent(getActivity(), PearlReferencesActivity.class);
								// Only the pearl's id is passed, under the extra key "id".
								intent.putExtra("id", tappedPearlID);
								getActivity().startActivity(intent);
								getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
							}						
						});
					} else {
						adapter.addRow(R.layout.list_item_default);
						adapter.setText(R.id.text, notes);
					}
					// Each pearl's reference cursor is closed inside the loop, once its row is
					// built.
					cPearlReference.close();
				}
			}
			cPearl.close();
			
			// Wrapped in a one-element array, the only shape onPostExecute accepts.
			return new Object[] { adapter };
		}

		
		@Override
		protected void onPostExecute(Object[] result) {
			super.onPostExecute(result);
			if(result != null && result.length == 1) {
				// Runs on the UI thread; the adapter is stored before listeners are told, so a
				// view created after notification binds it.
				adapter = (FlexibleSectionListAdapter)result[0];
				for(int i = 0; i < listeners.size(); i++) {
					// Listeners are called in the order they were registered, each with this
					// fragment.
					listeners.get(i).onFragmentLoaded(PearlsFragment.this);
				}
			}
		}
	}
}
