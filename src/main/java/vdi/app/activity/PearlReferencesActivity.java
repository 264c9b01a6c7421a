/*
 * Shows the references for one pearl, whose id arrives as the "id" intent extra. An AsyncTask
 * reads the drug name and the pearl_reference rows through the shared SQLite connection and builds
 * the list adapter off the UI thread. onPostExecute sets that adapter on the list and uses the
 * drug name as the title. Tapping a row opens its PubMed page or its url in a browser.
 */
package vdi.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;

import vdi.app.R;
import vdi.app.VDIApplication;
import vdi.app.ui.FlexibleSectionListAdapter;

public class PearlReferencesActivity extends Activity {
	public static final String TAG = PearlReferencesActivity.class.getSimpleName();
	private String pearlID;
	private ListView pearlReferencesLV;
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The right-push animations play on the way back, the reverse of the left push used when
		// this screen opened.
		overridePendingTransition(R.anim.push_right_out, R.anim.push_right_in);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_list_view_green);
		pearlID = getIntent().getStringExtra("id");
		
		// onPostExecute runs on the UI thread after onCreate returns, so pearlReferencesLV is set
		// before the adapter is applied.
		new GetPearlReferencesPage().execute();
		
		pearlReferencesLV = (ListView) findViewById(R.id.list_view);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, VDIApplication.getInstance().getProperties().getProperty("flurry.apikey"));
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	private class GetPearlReferencesPage extends AsyncTask<Void, Void, Object[]> {
		@Override
		protected Object[] doInBackground(Void... params) {
			SQLiteDatabase db = VDIApplication.getInstance().getDbHelper().getSharedConnection();
			// The subquery finds the pearl's drug; drugName stays "" when there is no matching
			// row.
			Cursor cDrug = db.rawQuery("SELECT name FROM drug WHERE id=(SELECT drugID FROM pearl WHERE id=?)", new String[] {pearlID});
			String drugName = "";
			if(cDrug.moveToFirst()) {
				drugName = cDrug.getString(cDrug.getColumnIndex("name"));
			}
			// Rows come back sorted by displayOrder, so the list follows the stored reference
			// order.
			Cursor cPearlReference = db.query("pearl_reference", new String[]{"displayOrder", "pubMedID", "title", "url"}, "pearlID =  ? ", new String[] {pearlID}, null, null, "displayOrder ASC");
			
			FlexibleSectionListAdapter adapter = new FlexibleSectionListAdapter(PearlReferencesActivity.this);
			
			// The header row is added only when at least one reference exists.
			if (cPearlReference.getCount() > 0) {
				adapter.addRow(R.layout.list_item_header_green);
				adapter.setText(R.id.text, "Pearl References");
			}
			while (cPearlReference.moveToNext()) {
				final int pubMedID = cPearlReference.getInt(cPearlReference.getColumnIndex("pubMedID"));
				final String displayOrder = cPearlReference.getString(cPearlReference.getColumnIndex("displayOrder"));
				final String title = cPearlReference.getString(cPearlReference.getColumnIndex("title"));
				final String url = cPearlReference.getString(cPearlReference.getColumnIndex("url"));
				
				String cellText = "";
				String cellDetailText = "";
				
				adapter.addRow(R.layout.list_item_subtitle);

				// A title with a PubMed id shows the id as detail, or else the url. Without a
				// title, the row reads "PubMed" or "Reference". For example, no title, pubMedID 0
				// and url "u" gives "Reference"/"u", and displayOrder "2" then turns it into "[2]
				// Reference".
				if (title != null && !title.isEmpty()) {
					cellText = title;
					if (pubMedID != 0) {
						cellDetailText = Integer.toString(pubMedID);
					} else if (url != null && !url.isEmpty()) {
						cellDetailText = url;
					}
				} else if(pubMedID != 0) {
					cellText = "PubMed";
					cellDetailText = Integer.toString(pubMedID);
				} else if (url != null && !url.isEmpty()) {
					cellText = "Reference";
					cellDetailText = url;
				}
				if (displayOrder != null && !displayOrder.isEmpty()) {
					cellText = "[" + displayOrder + "] " + cellText;
				}
				
				adapter.setText(R.id.text, cellText);
				adapter.setText(R.id.detail_text, cellDetailText);
				adapter.setImgSrc(R.id.icon_right, R.drawable.selector_disclosure_indicator);
				
				adapter.setClickListener(R.id.row, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A nonzero PubMed id is put into the url format from the application
						// properties; otherwise the row's own url is used.
						String targetUrl = (pubMedID != 0) ? String.format(VDIApplication.getInstance().getProperties().getProperty("data.pubmed.url_format"), pubMedID) : url;
						// A reference with neither a PubMed id nor a url has nothing to open.
						if (targetUrl == null || targetUrl.isEmpty()) return;
						PearlReferencesActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl)));
						PearlReferencesActivity.this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
					}
				});
			}
			// Both cursors are closed after all rows are read; the shared connection is left open.
			cDrug.close();
			cPearlReference.close();
			
			return new Object[] { adapter, drugName };
		}
		
		@Override
		protected void onPostExecute(Object[] result) {
			// The result array holds the adapter at index 0 and the drug name at index 1, as built
			// in doInBackground.
			FlexibleSectionListAdapter adapter = (FlexibleSectionListAdapter) result[0];
			pearlReferencesLV.setAdapter(adapter);
			
			String drugName = (String) result[1];
			PearlReferencesActivity.this.setTitle(drugName);
			super.onPostExecute(result);
		}
	}
}
