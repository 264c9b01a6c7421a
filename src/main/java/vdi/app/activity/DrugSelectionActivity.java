/*
 * Lets the user pick one drug that belongs to a brand and returns it to the calling activity.
 * onCreate takes BRAND_ID and BRAND_NAME from the intent, uses the name for the title and the
 * blurb, and starts PageLoadTask. That task reads the brand's drugs off the main thread into a
 * SimpleAdapter, which onPostExecute sets on the list. Tapping a row sends that drug's id and name
 * back as the result and closes the screen.
 */
package vdi.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;

import vdi.app.R;
import vdi.app.VDIApplication;

public class DrugSelectionActivity extends Activity
{

   private ListView   lvDrugs;
   private TextView   tvBlurb;

   private String     brandId;
   private String     brandName;

   private String     partialBlurbText;

   //------------------------------------------------------------------
   //  Lifecycle mthods 
   //

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      setContentView(R.layout.activity_drug_selection);

      // -----------------------------------------------
      //  Read the selected brand
      //
      brandId = getIntent().getStringExtra("BRAND_ID");
      brandName = getIntent().getStringExtra("BRAND_NAME");
      setTitle(brandName);

      // -----------------------------------------------
      //  Find Views
      //
      lvDrugs = (ListView) findViewById(R.id.drugs);
      tvBlurb = (TextView) findViewById(R.id.blurb);

      partialBlurbText = getResources().getString(R.string.select_drugs_activitivty_partial_blurb);
      // String.format inserts the brand name into the placeholder of the string resource.
      tvBlurb.setText(String.format(partialBlurbText, brandName));

      // -----------------------------------------------
      //  Fill up list
      //
      new PageLoadTask().execute();

      // -----------------------------------------------
      //  Return the selected drug to the caller
      //
      lvDrugs.setOnItemClickListener(new AdapterView.OnItemClickListener()
      {

         @SuppressWarnings("unchecked")
         public void onItemClick(AdapterView<?> parent, View view, int position, long id)
         {
            // getItemAtPosition returns the HashMap that PageLoadTask built for the tapped row.
            HashMap<String, String> row = (HashMap<String, String>) lvDrugs.getItemAtPosition(position);
            Intent returnIntent = new Intent();

            returnIntent.putExtra("SELECTED_DRUG_ID", row.get("KEY_ID"));
            returnIntent.putExtra("SELECTED_DRUG_NAME", row.get("KEY_NAME"));
            // Result code 1 equals Activity.RESULT_FIRST_USER, not RESULT_OK, so the caller must
            // test for 1.
            setResult(1, returnIntent);
            finish();
         }
      });

   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      getMenuInflater().inflate(R.menu.drug_selection, menu);
      return true;
   }

   @Override
   protected void onStart()
   {
      super.onStart();
      FlurryAgent.onStartSession(this, VDIApplication.getInstance().getProperties().getProperty("flurry.apikey"));
   }

   @Override
   protected void onStop()
   {
      super.onStop();
      FlurryAgent.onEndSession(this);
   }

   //------------------------------------------------------------------
   //  Loads drugs asynchronously
   //
   public class PageLoadTask extends AsyncTask<Void, Void, Object>
   {
      @Override
      protected Object doInBackground(Void... params)
      {
         //-----------------------------------------------
         //  Grab the drugs related to this brand
         //
         SQLiteDatabase db = VDIApplication.getInstance().getDbHelper().getSharedConnection();
         // The join keeps only drugs linked to this brand. With no ORDER BY, the query does not
         // define the list order.
         Cursor cDrugs = db.rawQuery("SELECT drug.id, name from drug "
                                   + "JOIN drug_brand ON drug_brand.drugID = drug.id AND drug_brand.brandID = ?", 
                                    new String[] { brandId });

         //-----------------------------------------------
         //  Put the contents into the SimpleAdapter
         //
         ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
         while (cDrugs.moveToNext())
         {
            HashMap<String, String> row = new HashMap<String, String>();

            // Column 0 is drug.id and column 1 is name, following the SELECT list.
            String drugId = cDrugs.getString(0);
            String drugName = cDrugs.getString(1);

            row.put("KEY_ID", drugId);
            row.put("KEY_NAME", drugName);

            rows.add(row);
         }
         cDrugs.close();

         // SimpleAdapter binds each key to the view id at the same index, and only one view id is
         // given. So only KEY_NAME is displayed, while KEY_ID stays in the row map for the click
         // listener.
         SimpleAdapter sa = new SimpleAdapter(DrugSelectionActivity.this, 
                              rows,
                              android.R.layout.simple_list_item_1, 
                              new String[] { "KEY_NAME", "KEY_ID" }, 
                              new int[] { android.R.id.text1 });
         return sa;
      }

      /**
       * Runs on the main thread after doInBackground returns the adapter.
       */
      protected void onPostExecute(Object adapter)
      {
         SimpleAdapter sa = (SimpleAdapter) adapter;
         lvDrugs.setAdapter(sa);
      }
   }
}
