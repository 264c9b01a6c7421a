/*
 * Builds two sectioned drug lists off the UI thread from one database query. doInBackground reads
 * each row of view_drug_list allowed by the configured release id, copies its columns into a map
 * with a lowercase, accent-free search key, and appends it under an uppercase letter header. Rows
 * of type "0" go only into the combined adapter with the brand layout, and all other rows go into
 * both the combined and the synonym-only adapter. Both adapters exist from construction, and a
 * shared lock makes the getters wait while a build runs.
 */
package vdi.app.task;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;

import vdi.app.R;
import vdi.app.VDIApplication;
import vdi.app.ui.FlexibleSectionListAdapter;

public class LoadDrugsTask extends AsyncTask<Void, Void, Void> {
	private FlexibleSectionListAdapter drugSynonymBrandAdapter;
	private FlexibleSectionListAdapter drugSynonymAdapter;
	private ArrayList<HashMap<String, String>> drugSynonymsAndBrands;
	private ArrayList<HashMap<String, String>> drugSynonyms;

	/**
	 * doInBackground holds this for the whole build and the getters take it too, so a caller on
	 * another thread blocks until the adapters are filled, unless it asks before the build starts.
	 */
	private Object lock = new Object();
	
	private Context context;
	
	public LoadDrugsTask(Context context) {
		this.context = context;
		
		// Created here rather than in doInBackground, so the getters never return null, even
		// before a build.
		drugSynonymBrandAdapter = new FlexibleSectionListAdapter(context);
		drugSynonymAdapter = new FlexibleSectionListAdapter(context);
	}

	public FlexibleSectionListAdapter getDrugSynonymsAndBrandsAdapter(){
		synchronized(lock){
			return drugSynonymBrandAdapter;
		}
	}
	
	public FlexibleSectionListAdapter getDrugSynonymsAdapter(){
		synchronized(lock){
			return drugSynonymAdapter;
		}
	}

	@Override
	protected Void doInBackground(Void... params) {		
		Thread.currentThread().setName("LoadDrugsTask");
		synchronized(lock){
			this.drugSynonymsAndBrands = new ArrayList<HashMap<String, String>>();
			this.drugSynonyms = new ArrayList<HashMap<String, String>>();
		
			SQLiteDatabase db = VDIApplication.getInstance().getDbHelper().getSharedConnection();
			// AND binds tighter than OR, so this keeps rows whose drugID is at most
			// data.drug_release_id, plus rows with no drugID whose brandID has a drug_brand entry
			// within that limit. With a limit of 40, a row with drugID 12 passes, and a brand-only
			// row passes when its brand links to drug 12.
			Cursor cDrugList = db.query("view_drug_list", new String[]{"displayName", "drugID", "drugName", "brandID", "brandName", "brandDrugIDs", "synonymID", "synonymName", "type", "isVisible"}, "drugID <= "+ VDIApplication.getInstance().getProperties().getProperty("data.drug_release_id") +" OR drugID IS NULL AND brandID IN (SELECT brandID FROM drug_brand WHERE drugID <= " + VDIApplication.getInstance().getProperties().getProperty("data.drug_release_id") +")", null, null, null, null);
			String displayName, drugID, drugName, brandID, brandName, brandDrugIDs, synonymID, synonymName, type, isVisible;
			char letter;
			HashMap<String, String> row = new HashMap<String, String>();
			// Each list adds a letter's header only on the first row with that letter. No ORDER BY
			// is passed, so rows must already arrive grouped by first letter. Every displayName
			// must be non-empty. A first letter other than a–z or a digit, such as "é", has no key
			// here until its header is added.
			HashMap<Character, Boolean> didDisplayHeaderLetter = new HashMap<Character, Boolean>();
			// Keys a–z plus '#' for names that start with a digit, each marked as not yet shown.
			didDisplayHeaderLetter.put('a', false);
			didDisplayHeaderLetter.put('b', false);
			didDisplayHeaderLetter.put('c', false);
			didDisplayHeaderLetter.put('d', false);
			didDisplayHeaderLetter.put('e', false);
			didDisplayHeaderLetter.put('f', false);
			didDisplayHeaderLetter.put('g', false);
			didDisplayHeaderLetter.put('h', false);
			didDisplayHeaderLetter.put('i', false);
			didDisplayHeaderLetter.put('j', false);
			didDisplayHeaderLetter.put('k', false);
			didDisplayHeaderLetter.put('l', false);
			didDisplayHeaderLetter.put('m', false);
			didDisplayHeaderLetter.put('n', false);
			didDisplayHeaderLetter.put('o', false);
			didDisplayHeaderLetter.put('p', false);
			didDisplayHeaderLetter.put('q', false);
			didDisplayHeaderLetter.put('r', false);
			didDisplayHeaderLetter.put('s', false);
			didDisplayHeaderLetter.put('t', false);
			didDisplayHeaderLetter.put('u', false);
			didDisplayHeaderLetter.put('v', false);
			didDisplayHeaderLetter.put('w', false);
			didDisplayHeaderLetter.put('x', false);
			didDisplayHeaderLetter.put('y', false);
			didDisplayHeaderLetter.put('z', false);
			didDisplayHeaderLetter.put('#', false);
			// A separate copy, so the combined list and the synonym list each track their own
			// headers.
			HashMap<Character, Boolean> didDisplayBrandsHeaderLetter = new HashMap<Character, Boolean>(didDisplayHeaderLetter);
			while (cDrugList.moveToNext()) {
				displayName = cDrugList.getString(cDrugList.getColumnIndex("displayName"));
				drugID = cDrugList.getString(cDrugList.getColumnIndex("drugID"));
				drugName = cDrugList.getString(cDrugList.getColumnIndex("drugName"));
				brandID = cDrugList.getString(cDrugList.getColumnIndex("brandID"));
				brandName = cDrugList.getString(cDrugList.getColumnIndex("brandName"));
				brandDrugIDs = cDrugList.getString(cDrugList.getColumnIndex("brandDrugIDs"));
				synonymID = cDrugList.getString(cDrugList.getColumnIndex("synonymID"));
				synonymName = cDrugList.getString(cDrugList.getColumnIndex("synonymName"));
				type = cDrugList.getString(cDrugList.getColumnIndex("type"));
				isVisible = cDrugList.getString(cDrugList.getColumnIndex("isVisible"));

				row.put("displayName", displayName);
				row.put("drugID", drugID);
				row.put("drugName", drugName);
				row.put("brandID", brandID);
				row.put("brandName", brandName);
				row.put("brandDrugIDs", brandDrugIDs);
				row.put("synonymID", synonymID);
				row.put("synonymName", synonymName);
				row.put("type", type);
				row.put("isVisible", isVisible);
				// NFD splits "É" into "E" plus a combining accent, lowercasing gives "e" plus the
				// accent, and the regex drops the accent, so "Éxyz" becomes "exyz".
				row.put("NORMALIZED", Normalizer.normalize(displayName, Normalizer.Form.NFD).toLowerCase().replaceAll("\\p{InCombiningDiacriticalMarks}+", ""));// strip diacritics
				
				// Type "0" rows go only into the combined list, with the brand layout, and never
				// add a synonym-list header.
				if(type.equals("0")){
					letter = Character.toLowerCase(displayName.charAt(0));
					// Digits share one section, so "5abc" files under '#'; toUpperCase leaves '#'
					// unchanged for the header text.
					letter = Character.isDigit(letter) ? '#' : letter;
					// get returns null for a letter that was not preset; Boolean.TRUE.equals
					// treats that as not shown instead of throwing on unboxing.
					if(!Boolean.TRUE.equals(didDisplayBrandsHeaderLetter.get(letter))){
						// The header goes in before the item so it heads its section; headers
						// carry a null object while items carry their row map.
						drugSynonymBrandAdapter.addRow(R.layout.list_item_header_blue);
						drugSynonymBrandAdapter.setText(R.id.text, Character.toString(Character.toUpperCase(letter)));
						drugSynonymBrandAdapter.setObject(null);
						didDisplayBrandsHeaderLetter.put(letter, true);
					}
					
					drugSynonymBrandAdapter.addRow(R.layout.list_item_drawer_brand);
					drugSynonymBrandAdapter.setText(android.R.id.text1, displayName);
					drugSynonymBrandAdapter.setObject(row);
				}
				else{
					letter = Character.toLowerCase(displayName.charAt(0));
					letter = Character.isDigit(letter) ? '#' : letter;
					// Other rows may open a section in both lists, each list checking its own map.
					if(!Boolean.TRUE.equals(didDisplayBrandsHeaderLetter.get(letter))){
						drugSynonymBrandAdapter.addRow(R.layout.list_item_header_blue);
						drugSynonymBrandAdapter.setText(R.id.text, Character.toString(Character.toUpperCase(letter)));
						drugSynonymBrandAdapter.setObject(null);
						didDisplayBrandsHeaderLetter.put(letter, true);
					}
					if(!Boolean.TRUE.equals(didDisplayHeaderLetter.get(letter))){
						drugSynonymAdapter.addRow(R.layout.list_item_header_blue);
						drugSynonymAdapter.setText(R.id.text, Character.toString(Character.toUpperCase(letter)));
						drugSynonymAdapter.setObject(null);
						didDisplayHeaderLetter.put(letter, true);
					}
					
					// The same row map is attached to both adapters, so both items share one
					// object.
					drugSynonymBrandAdapter.addRow(R.layout.list_item_drawer_item);
					drugSynonymBrandAdapter.setText(android.R.id.text1, displayName);
					drugSynonymBrandAdapter.setObject(row);
					
					drugSynonymAdapter.addRow(R.layout.list_item_drawer_item);
					drugSynonymAdapter.setText(android.R.id.text1, displayName);
					drugSynonymAdapter.setObject(row);
				}
				
				// A fresh map is needed because the adapters keep the map they were given; reusing
				// it would make every item show the last row's values.
				row = new HashMap<String, String>();
			}
			cDrugList.close();
			
			return null;
		}
	}
}
