/*
 * Hosts the drug browser: a left drawer lists drug synonyms (optionally with brands), a search
 * view filters that list, and four tab buttons show a content fragment for the chosen drug.
 * onCreate starts a background thread that fetches both list adapters from the application's load
 * task, then posts setAdaptersRunnable to the main looper to fill the drawer and hide the progress
 * dialog. Choosing a row, or getting a result back from DrugSelectionActivity, sets currentDrugId
 * and calls onTabChanged("Dosages"). onTabChanged disables every tab and starts an async fragment
 * load; onFragmentLoaded swaps the fragment in and re-enables the tabs.
 */
package vdi.app.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.text.InputType;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Switch;
import android.widget.TabHost;

import com.flurry.android.FlurryAgent;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import vdi.app.Installation;
import vdi.app.R;
import vdi.app.VDIApplication;
import vdi.app.fragment.DosageFragment;
import vdi.app.fragment.FragmentLoaderListener;
import vdi.app.fragment.PearlsFragment;
import vdi.app.fragment.PrecautionsFragment;
import vdi.app.fragment.TherapeuticsFragment;
import vdi.app.ui.CustomProgressDialog;
import vdi.app.ui.FlexibleSectionListAdapter;

/**
 * This Activity is the main activity that is viewed by end-users where they can access dosages, precautions, etc. for the drugs
 */
public class MainActivity extends Activity implements TabHost.OnTabChangeListener, MenuItem.OnActionExpandListener, AdapterView.OnItemClickListener, FragmentLoaderListener {
	
	private static final String TAG = "MainActivity";

	private TabHost tabHost;
	private Button tabDosage, tabTherapeutics, tabPrecautions, tabPearls;
	private FrameLayout contentFrame;
	private LinearLayout miniFrame;
	private DrawerLayout drawerLayout;
	private Switch sShowBrands;
	private MenuItem searchMenuItem;
	private SearchView searchView;
	private ListView leftDrawer;
	/**
	 * Null until a drug is chosen; set by onItemClick or onActivityResult and handed to each new
	 * fragment in onTabChanged.
	 */
	private Long currentDrugId = null;
	/**
	 * Created and shown in onCreate, hidden by setAdaptersRunnable once the drawer has data, and
	 * dismissed in onPause.
	 */
	private CustomProgressDialog checkProgress;
	/**
	 * Assigned on the loader thread started in onCreate and null until that thread runs; the brand
	 * switch picks which of the two the drawer and searchDrugs use.
	 */
	private FlexibleSectionListAdapter drugSynonymAdapter, drugSynonymBrandAdapter;

	/**
	 * Two separate monitors: one is held for all of onFragmentLoaded and the other for all of
	 * onTabChanged, so the two methods do not lock each other out.
	 */
	private Object fragmentLoadedLock = new Object();
	private Object onTabChangedLock = new Object();
	/**
	 * Bound to the main looper so work posted from the loader thread runs on the UI thread.
	 */
	private Handler uiUpdate;
	/**
	 * Each of these four fields holds the latest instance for its tab; onTabChanged replaces the
	 * instance with a new one every time its tab is chosen.
	 */
	private DosageFragment dosageFragment;
	private TherapeuticsFragment therapeuticsFragment;
	private PrecautionsFragment precautionsFragment;
	private PearlsFragment pearlsFragment;

	@Override
	public void onBackPressed() {
		// Back never finishes this activity; it only toggles the drawer open or closed.
		if (drawerLayout.isDrawerOpen(Gravity.START)) {
			drawerLayout.closeDrawers();
		} else {
			drawerLayout.openDrawer(Gravity.START);
		}
	}

	@Override
	protected void onPause() {
		// Dismissed here so the dialog is not left attached while the activity is off screen.
		if (checkProgress != null) {
			checkProgress.dismiss();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// When the activity comes back from being stopped, a user whose session timed out is sent
		// through authentication again.
		if (VDIApplication.getInstance().getCurrentUser().hasTimedOut()) {
			VDIApplication.getInstance().authenticate();
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		// setup fragments
		dosageFragment = new DosageFragment();
		therapeuticsFragment = new TherapeuticsFragment();
		precautionsFragment = new PrecautionsFragment();
		pearlsFragment = new PearlsFragment();
		
		// Only the dosage fragment is wired here; onTabChanged builds and wires a new fragment of
		// every kind whenever a tab is chosen.
		dosageFragment.setContext(this);
		dosageFragment.setFragmentLoaderListener(this);
		
		// asynchronously load the drug synonym data
		uiUpdate = new Handler(getMainLooper());
		// The adapter fetch runs off the UI thread and touches no views; the view update is posted
		// back through uiUpdate instead.
		new Thread(new Runnable() {
			@Override
			public void run() {
				drugSynonymAdapter = VDIApplication.getInstance().getLoadDrugsTask().getDrugSynonymsAdapter();
				drugSynonymBrandAdapter = VDIApplication.getInstance().getLoadDrugsTask().getDrugSynonymsAndBrandsAdapter();
				uiUpdate.post(setAdaptersRunnable);
			}
		}).start();
		
		miniFrame = (LinearLayout) findViewById(R.id.mini_frame);
		contentFrame = (FrameLayout) findViewById(R.id.content_frame);
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
				
		sShowBrands = (Switch) findViewById(R.id.showbrands);
		// Changing the brand switch clears the search text and shows the full list that matches
		// the switch's new state.
		sShowBrands.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchView.setQuery("", false);
				if (sShowBrands.isChecked()) {
					leftDrawer.setAdapter(drugSynonymBrandAdapter);
				} else {
					leftDrawer.setAdapter(drugSynonymAdapter);
				}
			}
		});
		
		leftDrawer = (ListView) findViewById(R.id.left_drawer);
		leftDrawer.setOnItemClickListener(this);
		// Any change in the drawer's scroll state hides the soft keyboard that belongs to the
		// search view's window.
		leftDrawer.setFastScrollAlwaysVisible(true);
		leftDrawer.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				 InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				 imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
		// Returning false leaves generic motion events to the default handling.
		drawerLayout.setOnGenericMotionListener(new View.OnGenericMotionListener() {
			@Override
			public boolean onGenericMotion(View v, MotionEvent event) {
				// do nothing
				return false;
			}
		});
		
		// Touching outside cannot close the dialog; it stays up until setAdaptersRunnable hides it
		// after the adapters arrive.
		checkProgress = new CustomProgressDialog(this, AlertDialog.THEME_HOLO_LIGHT);
		checkProgress.setCanceledOnTouchOutside(false);
		checkProgress.setTitle(getResources().getString(R.string.progress_title_check_update));
		checkProgress.setMessage(getResources().getString(R.string.progress_message_check_update));
		checkProgress.show();
		
		setupTabs();
	}
	
	/**
	 * Sets up the tabs and their click listeners
	 */
	private void setupTabs() {
		// setup tabs
		tabDosage = (Button) findViewById(R.id.tab_dosages);
		tabTherapeutics = (Button) findViewById(R.id.tab_therapeutics);
		tabPrecautions = (Button) findViewById(R.id.tab_precautions);
		tabPearls = (Button) findViewById(R.id.tab_pearls);
		
		// Maps each button id to the tab name that onTabChanged and setActiveTab compare against;
		// any other id does nothing.
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.getId() == R.id.tab_dosages) {
					onTabChanged("Dosages");
				} else if (v.getId() == R.id.tab_therapeutics) {
					onTabChanged("Therapeutics");
				} else if (v.getId() == R.id.tab_precautions) {
					onTabChanged("Precautions");
				} else if (v.getId() == R.id.tab_pearls) {
					onTabChanged("Pearls");
				}
			}
		};
		
		tabDosage.setOnClickListener(listener);
		tabTherapeutics.setOnClickListener(listener);
		tabPrecautions.setOnClickListener(listener);
		tabPearls.setOnClickListener(listener);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// do nothing
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		
		MenuItem settingsItem = menu.findItem(R.id.action_settings);
		// Opens settings with a slide-left animation; returning true marks the click as handled.
		settingsItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				MainActivity.this.startActivity(new Intent(MainActivity.this, SettingsActivity.class));
				MainActivity.this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				return true;
			}
		});

		searchMenuItem = menu.findItem(R.id.action_search);
		// Expanding or collapsing the search item opens or closes the drawer through
		// onMenuItemActionExpand and onMenuItemActionCollapse.
		searchMenuItem.setOnActionExpandListener(this);
		
		// searchView is first assigned here, so the switch and scroll listeners from onCreate rely
		// on the options menu already having been created.
		searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
		searchView.setFocusable(true);
		searchView.setIconifiedByDefault(true);
		searchView.setInputType(InputType.TYPE_CLASS_TEXT);
		searchView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Focus is requested on touch, and false is returned so the view still handles the
                // touch as usual.
                v.requestFocusFromTouch();
                return false;
            }
        });
		// Focus on the search view itself, or on its query field through the next listener, opens
		// the drawer so results are visible.
		searchView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					drawerLayout.openDrawer(Gravity.START);
				}
			}
		});
		searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					drawerLayout.openDrawer(Gravity.START);
				}
			}
		});
		// Both submit and every text change filter the list again. An empty query restores the
		// full adapter for the switch state: typing "amox" shows the matches, and deleting back to
		// "" brings the whole list back.
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				leftDrawer.setAdapter(searchDrugs(query));
				return true;
			}
			@Override
			public boolean onQueryTextChange(String query) {
				if (query == null || query.isEmpty()) {
					if (sShowBrands.isChecked()) {
						leftDrawer.setAdapter(drugSynonymBrandAdapter);
					} else {
						leftDrawer.setAdapter(drugSynonymAdapter);
					}
				} else {
					leftDrawer.setAdapter(searchDrugs(query));
				}
				return true;
			}
		});
		
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Takes an input string and searches the drug names in the sliding drawer
	 * @param query the text to search for
	 * @return an adapter holding only the matching rows
	 */
	public ListAdapter searchDrugs(String query) {
		// NFD splits accented letters into a base letter plus combining marks; the text is then
		// lowercased and the marks removed, so "Céfa" becomes "cefa". Each row's "NORMALIZED"
		// value is matched as a substring, so it has to be stored in this same form.
		String searchPart = Normalizer.normalize(query, Normalizer.Form.NFD);
		searchPart = searchPart.toLowerCase().replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
		
		List<HashMap<String, String>> comps = new ArrayList<HashMap<String, String>>();
		ListAdapter currentAdapter;
		// The search covers only the adapter the switch currently selects, so brand rows appear
		// only when brands are shown.
		if (sShowBrands.isChecked()) {
			currentAdapter = drugSynonymBrandAdapter;
		} else {
			currentAdapter = drugSynonymAdapter;
		}
		FlexibleSectionListAdapter newAdapter = new FlexibleSectionListAdapter(this);
		
		// search against the currently selected adapter and only display matches
		boolean empty_search = true;
		for (int i = 0; i < currentAdapter.getCount(); i++) {
			// Rows are string maps; null rows are skipped.
			HashMap<String,String> row = (HashMap<String, String>) currentAdapter.getItem(i);
			String type;
			if(row!=null) {
				String name = row.get("displayName");
				type = row.get("type");
				String normalizedDrugName = row.get("NORMALIZED");
				if(normalizedDrugName.contains(searchPart)) {
					empty_search = false;
					// Type "0" rows use the brand layout and every other type uses the plain
					// layout. The original row map is attached to each match, so onItemClick reads
					// the same fields as it would from the full list.
					if(type.equals("0")) {
						newAdapter.addRow(R.layout.list_item_drawer_brand);
						newAdapter.setText(android.R.id.text1, name);
						newAdapter.setObject(row);
					} else {
						newAdapter.addRow(R.layout.list_item_drawer_item);
						newAdapter.setText(android.R.id.text1, name);
						newAdapter.setObject(row);
					}
				}
			}
		}
		// The empty-search event is logged only when nothing matched and the cleaned query has
		// more than three characters: "xyz" is not logged, but "xyzq" is.
		if (empty_search && searchPart.length() > 3) {
			Map<String,String> flurryParams = new HashMap<String,String>();
			flurryParams.put("udid", Installation.id(this));
			flurryParams.put("searchText", searchPart);
			FlurryAgent.logEvent(getResources().getString(R.string.flurry_event_empty_drug_search), flurryParams);
		}
		return newAdapter;
	}

	
	/**
	 * Runs on the main thread once the loader thread has assigned both adapters. It shows the one
	 * selected by the switch and then hides the progress dialog.
	 */
	private Runnable setAdaptersRunnable = new Runnable() {
		@Override
		public void run() {
			if (sShowBrands.isChecked()) {
				leftDrawer.setAdapter(drugSynonymBrandAdapter);
			} else {
				leftDrawer.setAdapter(drugSynonymAdapter);
			}
			checkProgress.hide();
		}
	};

	@Override
	public void onFragmentLoaded(Fragment fragment) {
		// This activity is each fragment's loader listener, so it is called back when loading
		// ends. It replaces the content of the tab container and re-enables the tabs that
		// onTabChanged disabled.
		synchronized (fragmentLoadedLock) {
			FragmentManager fm = getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.replace(R.id.realtabcontent, fragment);
			ft.commit();
			
			tabDosage.setClickable(true);
			tabTherapeutics.setClickable(true);
			tabPrecautions.setClickable(true);
			tabPearls.setClickable(true);
		}
	}

	@Override
	public void onTabChanged(String tabId) {
		// The tab buttons are looked up again and made unclickable, so further tab presses are
		// ignored until onFragmentLoaded runs.
		synchronized (onTabChangedLock) {
			// setup tabs
			tabDosage = (Button) findViewById(R.id.tab_dosages);
			tabTherapeutics = (Button) findViewById(R.id.tab_therapeutics);
			tabPrecautions = (Button) findViewById(R.id.tab_precautions);
			tabPearls = (Button) findViewById(R.id.tab_pearls);
			
			tabDosage.setClickable(false);
			tabTherapeutics.setClickable(false);
			tabPrecautions.setClickable(false);
			tabPearls.setClickable(false);
			
			setActiveTab(tabId);
			
			// Each branch builds a new fragment and passes it currentDrugId (which may still be
			// null), the context and this activity as listener before starting its async load.
			if (tabId.equals("Dosages")) {
				dosageFragment = new DosageFragment();
				dosageFragment.setDrugId(currentDrugId);
				dosageFragment.setContext(this);
				dosageFragment.setFragmentLoaderListener(this);
				dosageFragment.asyncLoad();
			} else if (tabId.equals("Therapeutics")) {
				therapeuticsFragment = new TherapeuticsFragment();
				therapeuticsFragment.setDrugId(currentDrugId);
				therapeuticsFragment.setContext(this);
				therapeuticsFragment.setFragmentLoaderListener(this);
				therapeuticsFragment.asyncLoad();
			} else if (tabId.equals("Precautions")) {
				precautionsFragment = new PrecautionsFragment();
				precautionsFragment.setDrugId(currentDrugId);
				precautionsFragment.setContext(this);
				precautionsFragment.setFragmentLoaderListener(this);
				precautionsFragment.asyncLoad();
			} else if (tabId.equals("Pearls")) {
				pearlsFragment = new PearlsFragment();
				pearlsFragment.setDrugId(currentDrugId);
				pearlsFragment.setContext(this);
				pearlsFragment.setFragmentLoaderListener(this);
				pearlsFragment.asyncLoad();
			}
		}
	}

	private void setActiveTab(String which) {
		// All four tabs are cleared first, so at most one tab shows as selected.
		tabDosage.setSelected(false);
		tabTherapeutics.setSelected(false);
		tabPrecautions.setSelected(false);
		tabPearls.setSelected(false);

		if (which.equals("Dosages")) {
			tabDosage.setSelected(true);
		} else if (which.equals("Therapeutics")) {
			tabTherapeutics.setSelected(true);
		} else if (which.equals("Precautions")) {
			tabPrecautions.setSelected(true);
		} else if (which.equals("Pearls")) {
			tabPearls.setSelected(true);
		}
	}

	@Override
	public boolean onMenuItemActionExpand(MenuItem item) {
		boolean handled = false;
        // Returning true for the search item lets it expand while the drawer opens; any other item
        // returns false.
        if (item.getItemId() == R.id.action_search) {
            drawerLayout.openDrawer(Gravity.LEFT);
            handled = true;
        }
        return handled;
	}

	@Override
	public boolean onMenuItemActionCollapse(MenuItem item) {
		boolean handled = false;
        if (item.getItemId() == R.id.action_search) {
            drawerLayout.closeDrawers();
            handled = true;
        }
        return handled;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// DrugSelectionActivity is started with request code 1 in onItemClick, but requestCode is
		// not checked here. Any result with both extras is treated as a chosen drug, and its id
		// string is parsed to a long.
		if (data != null && data.getExtras().containsKey("SELECTED_DRUG_ID") && data.getExtras().containsKey("SELECTED_DRUG_NAME")) {
			// catch the selected drug and load the fragment content
			currentDrugId = Long.parseLong(data.getStringExtra("SELECTED_DRUG_ID"));

			drawerLayout.closeDrawers();
			// force collapse search view
			searchView.clearFocus();
			// The search view is collapsed so the action bar shows the drug name set next.
			searchMenuItem.collapseActionView();
			getActionBar().setTitle(data.getStringExtra("SELECTED_DRUG_NAME"));
			onTabChanged("Dosages");
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
		// Without a valid subscription, a click only shows an information dialog and no drug is
		// loaded.
		if (VDIApplication.getInstance().getCurrentUser().subscriptionIsValid()) {
			miniFrame.setVisibility(View.VISIBLE);
			HashMap<String, String> row = (HashMap<String, String>) parent.getItemAtPosition(position);
			if (row != null) {
				String displayName = null, drugID = null, drugName = null, brandID = null, brandName = null, synonymId = null, synonymName = null;
				String brandDrugIDs[] = null;
				String type = null, isVisible = null;
				Map<String,String> flurryParams = new HashMap<String,String>();
				
				// grab out the row fields
				displayName = row.get("displayName");
				drugID = row.get("drugID");
				drugName = row.get("drugName");
				brandID = row.get("brandID");
				brandName = row.get("brandName");
				// brandDrugIDs holds comma-separated ids and becomes an empty array when absent;
				// for example, "12,40" gives two ids, which sends the user to the selection
				// screen.
				if (row.get("brandDrugIDs") == null) {
					brandDrugIDs = new String[] {};
				} else {
					brandDrugIDs = row.get("brandDrugIDs").split(",");
				}
				synonymId = row.get("synonymID");
				synonymName = row.get("synonymName");
				type = row.get("type");
				isVisible = row.get("isVisible");

				// if necessary, start the DrugSelectionActivity screen in order for user to choose which brand they want to view
				if (type.equals("0")) {
					if (brandDrugIDs.length == 0) {
						// A brand with no drug ids has no drug to open.
						return;
					} else if (brandDrugIDs.length > 1) {
						Intent intent = new Intent(this, DrugSelectionActivity.class);
						intent.putExtra("BRAND_ID", brandID);
						intent.putExtra("BRAND_NAME", brandName);
						startActivityForResult(intent, 1);
						return;
					} else {
						currentDrugId = Long.parseLong(brandDrugIDs[0]);
						getActionBar().setTitle(drugName);
						flurryParams.put("drugName", drugName);
					}
				} else if (type.equals("1")) {
					currentDrugId = Long.parseLong(drugID);
					getActionBar().setTitle(drugName);
					flurryParams.put("drugName", drugName);
				} else if (type.equals("2")) {
					currentDrugId = Long.parseLong(drugID);
					getActionBar().setTitle(drugName);
					flurryParams.put("drugName", drugName);
				}
				
				// The viewed-drug event carries the install id and the drug id chosen above.
				flurryParams.put("udid", Installation.id(this));
				flurryParams.put("drugID", currentDrugId.toString());
				FlurryAgent.logEvent(getResources().getString(R.string.flurry_event_drug_viewed), flurryParams);

				// The dosage tab is loaded first, then the drawer is closed and the search
				// collapsed so the content is visible.
				onTabChanged("Dosages");
				drawerLayout.closeDrawers();
				// force collapse search view
				searchView.clearFocus();
				searchMenuItem.collapseActionView();
			}
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Subscription Required");
			builder.setMessage("Your subscription either expired or does not yet exist.\n"+
				"Please (re)subscribe to access this content.");
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// The analytics session runs from onStart to onStop, and the API key comes from the
		// application properties.
		FlurryAgent.onStartSession(this, VDIApplication.getInstance().getProperties().getProperty("flurry.apikey"));
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
