/*
 * Shows one drug's brand names, grouped under United States, United Kingdom and Canada headings,
 * followed by its synonyms. onCreate reads the drug id from the intent and starts
 * GetBrandsSynonymsPage. That task queries the database off the main thread and builds a
 * FlexibleSectionListAdapter, with a header row for each non-empty section and one row per name.
 * onPostExecute attaches the adapter to the list. The back key and the action bar home button both
 * close the screen with the same slide animation, and onStart/onStop bracket a Flurry analytics
 * session.
 */
package vdi.app.activity;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;

import vdi.app.R;
import vdi.app.VDIApplication;
import vdi.app.ui.FlexibleSectionListAdapter;

public class BrandsSynonymsActivity extends Activity
{
   public static final String TAG = BrandsSynonymsActivity.class.getSimpleName();
   
   private ListView brandsSynonymsLV;
   private String   drugID;

   //------------------------------------------------------------------
   //  Lifecycle methods
   //

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
      // Called after super.onBackPressed() so that this animation replaces the default close
      // transition.
      overridePendingTransition(R.anim.push_right_out, R.anim.push_right_in);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean result = false;
      switch (item.getItemId())
      {
         // The action bar's up button closes the screen the same way as the back key and reports
         // the event as handled.
         case android.R.id.home:
            finish();
            overridePendingTransition(R.anim.push_right_out, R.anim.push_right_in);
            result = true;
            break;
         default:
            result = super.onOptionsItemSelected(item);
      }
      return result;
   }

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      getActionBar().setDisplayHomeAsUpEnabled(true);
      getActionBar().setHomeButtonEnabled(true);
      setContentView(R.layout.fragment_list_view_green);

      // The "name" extra holds the drug id used in every query below. If it is null, the first
      // query throws inside the background task.
      drugID = getIntent().getStringExtra("name");

      // Starting the task before the list view is looked up is fine. onPostExecute is posted to
      // the main thread, so it cannot run until onCreate has returned and brandsSynonymsLV has
      // been set.
      new GetBrandsSynonymsPage().execute();

      brandsSynonymsLV = (ListView) findViewById(R.id.list_view);

      setTitle("Brands/Synonyms");
   }

   @Override
   protected void onStart()
   {
      super.onStart();
      // The session key is the flurry.apikey entry from vdi.properties loaded by the application.
      FlurryAgent.onStartSession(this, VDIApplication.getInstance().getProperties().getProperty("flurry.apikey"));
   }

   @Override
   protected void onStop()
   {
      super.onStop();
      FlurryAgent.onEndSession(this);
   }

   //------------------------------------------------------------------
   //  Responsible of loading Brands and Synonyms
   //

   private class GetBrandsSynonymsPage extends AsyncTask<Void, Void, Object[]>
   {

      /**
       * Runs on a worker thread. All cursors are fully read into the adapter here, so only the
       * finished adapter crosses to the main thread.
       */
      protected Object[] doInBackground(Void... args)
      {
         // open db
         SQLiteDatabase db = VDIApplication.getInstance().getDbHelper().getSharedConnection();

         // fetch brands
         Cursor cUSBrands = db.query("brand", 
            new String[] { "id", "name", "isHumanUSBrand", "isVetUSBrand" },
            "id IN (SELECT brandID FROM drug_brand WHERE drugID =  ?) AND (isHumanUSBrand=1 OR isVetUSBrand=1)",
            new String[] { drugID }, 
            null, null, "name ASC");

         Cursor cUKBrands = db.query("brand", 
            new String[] { "id", "name", "isHumanUKBrand", "isVetUKBrand" },
            "id IN (SELECT brandID FROM drug_brand WHERE drugID =  ?) AND (isHumanUKBrand=1 OR isVetUKBrand=1)",
            new String[] { drugID }, 
            null, null, "name ASC");

         Cursor cCABrands = db.query("brand", 
            new String[] { "id", "name", "isHumanCABrand", "isVetCABrand" },
            "id IN (SELECT brandID FROM drug_brand WHERE drugID =  ?) AND (isHumanCABrand=1 OR isVetCABrand=1)",
            new String[] { drugID }, 
            null, null, "name ASC");

         // fetch synonyms
         Cursor cSynonyms = db.query("drug_synonym", 
            new String[] { "id", "name" },
            "drugID =  ? ",
            new String[] { drugID }, 
            null, null, "name ASC");

         // ------------------------------------------------------------------------
         //  Fill in brands and Synonyms
         //
         FlexibleSectionListAdapter sectionsAdapter = new FlexibleSectionListAdapter(BrandsSynonymsActivity.this);

         // -----------------------------------------------
         //  United States
         if (cUSBrands.getCount() > 0)
         {
            // A header is added only when the section has rows, so a country with no brands leaves
            // no empty heading.
            sectionsAdapter.addRow(R.layout.list_item_header_green);
            sectionsAdapter.setText(R.id.text, "United States");
         }

         while (cUSBrands.moveToNext())
         {
            String brandName = cUSBrands.getString(cUSBrands.getColumnIndex("name"));
            Boolean isHuman = cUSBrands.getInt(cUSBrands.getColumnIndex("isHumanUSBrand")) != 0;
            Boolean isVet = cUSBrands.getInt(cUSBrands.getColumnIndex("isVetUSBrand")) != 0;

            sectionsAdapter.addRow(R.layout.list_item_default);
            sectionsAdapter.setText(R.id.text, brandName);
            // The WHERE clause requires at least one of the two flags, so every brand row gets one
            // icon: both flags give footpawprint, human only gives foot, and vet only gives
            // pawprint.
            if (isHuman)
            {
               if (isVet)
               {
                  sectionsAdapter.setImgSrc(R.id.icon_right, R.drawable.footpawprint);
               }
               else
               {
                  sectionsAdapter.setImgSrc(R.id.icon_right, R.drawable.foot);
               }
            }
            else if (isVet)
            {
               sectionsAdapter.setImgSrc(R.id.icon_right, R.drawable.pawprint);
            }
         }

         // -----------------------------------------------
         //  UK
         if (cUKBrands.getCount() > 0)
         {
            sectionsAdapter.addRow(R.layout.list_item_header_green);
            sectionsAdapter.setText(R.id.text, "United Kingdom");
         }

         // UK rows follow the same layout and icon rule as the US rows, using the UK flag columns.
         while (cUKBrands.moveToNext())
         {
            String brandName = cUKBrands.getString(cUKBrands.getColumnIndex("name"));
            Boolean isHuman = cUKBrands.getInt(cUKBrands.getColumnIndex("isHumanUKBrand")) != 0;
            Boolean isVet = cUKBrands.getInt(cUKBrands.getColumnIndex("isVetUKBrand")) != 0;

            sectionsAdapter.addRow(R.layout.list_item_default);
            sectionsAdapter.setText(R.id.text, brandName);
            if (isHuman)
            {
               if (isVet)
               {
                  sectionsAdapter.setImgSrc(R.id.icon_right, R.drawable.footpawprint);
               }
               else
               {
                  sectionsAdapter.setImgSrc(R.id.icon_right, R.drawable.foot);
               }
            }
            else if (isVet)
            {
               sectionsAdapter.setImgSrc(R.id.icon_right, R.drawable.pawprint);
            }
         }

         // -----------------------------------------------
         //  Canada
         if (cCABrands.getCount() > 0)
         {
            sectionsAdapter.addRow(R.layout.list_item_header_green);
            sectionsAdapter.setText(R.id.text, "Canada");
         }

         // Canadian rows follow the same rule, using the CA flag columns.
         while (cCABrands.moveToNext())
         {
            String brandName = cCABrands.getString(cCABrands.getColumnIndex("name"));
            Boolean isHuman = cCABrands.getInt(cCABrands.getColumnIndex("isHumanCABrand")) != 0;
            Boolean isVet = cCABrands.getInt(cCABrands.getColumnIndex("isVetCABrand")) != 0;

            sectionsAdapter.addRow(R.layout.list_item_default);
            sectionsAdapter.setText(R.id.text, brandName);

            if (isHuman)
            {
               if (isVet)
               {
                  sectionsAdapter.setImgSrc(R.id.icon_right, R.drawable.footpawprint);
               }
               else
               {
                  sectionsAdapter.setImgSrc(R.id.icon_right, R.drawable.foot);
               }
            }
            else if (isVet)
            {
               sectionsAdapter.setImgSrc(R.id.icon_right, R.drawable.pawprint);
            }
         }

         if (cSynonyms.getCount() > 0)
         {
            sectionsAdapter.addRow(R.layout.list_item_header_green);
            sectionsAdapter.setText(R.id.text, "Drug Synonyms");

         }

         // Synonym rows get text only, with no species icon.
         while (cSynonyms.moveToNext())
         {
            String synonymName = cSynonyms.getString(cSynonyms.getColumnIndex("name"));
            sectionsAdapter.addRow(R.layout.list_item_default);
            sectionsAdapter.setText(R.id.text, synonymName);

         }

         // Cursors are closed once their rows are copied. The connection from
         // getSharedConnection() is not closed here.
         cUSBrands.close();
         cUKBrands.close();
         cCABrands.close();
         cSynonyms.close();

         // The adapter travels as the single element of the result array, and onPostExecute reads
         // it back from index 0.
         return new Object[] { sectionsAdapter };
      }
      
      /**
       * Runs on the main thread, after onCreate, so the list view field is already assigned.
       */
      protected void onPostExecute(Object[] o)
      {
         FlexibleSectionListAdapter sectionsAdapter = (FlexibleSectionListAdapter) o[0];
         brandsSynonymsLV.setAdapter(sectionsAdapter);
         super.onPostExecute(o);
      }
   }
}
