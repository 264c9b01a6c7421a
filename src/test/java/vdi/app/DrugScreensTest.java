/*
 * Exercises the drug browser on the bundled sample data: the drawer list and its search, a drug's
 * tabs, Brands/Synonyms, choosing a drug for a brand shared by several drugs, reference links, and
 * TreatmentActivity with its swipe gestures. openMain runs before each test and leaves main and
 * drawer ready. Most tests then call subscribe, tap a drawer row by its text and read a tab's list
 * through tab(). Screens started by a tap are read from the recorded intent and launched from it
 * when needed, and their results are handed back to the starter by hand.
 */
package vdi.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Switch;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import vdi.app.activity.BasicCalculatorActivity;
import vdi.app.activity.BrandsSynonymsActivity;
import vdi.app.activity.CRICalculatorActivity;
import vdi.app.activity.DrugSelectionActivity;
import vdi.app.activity.MainActivity;
import vdi.app.activity.PearlReferencesActivity;
import vdi.app.activity.TreatmentActivity;

/** The drug list, a drug's tabs, Brands/Synonyms and Treatment with its swipe back, on the sample data. */
public class DrugScreensTest extends AppTestCase {
    /**
     * Set by openMain before each test. The swipe test replaces it with its own logged-in
     * MainActivity.
     */
    private MainActivity main;
    private ListView drawer;

    @Before
    public void openMain() throws Exception {
        main = launch(MainActivity.class, new Intent(app, MainActivity.class));
        drawer = (ListView) main.findViewById(R.id.left_drawer);
        // Tests read drawer rows straight away, so setup waits until the drawer has an adapter.
        // The menu must also exist for the search test.
        waitFor(() -> drawer.getAdapter() != null);
        assertNotNull(menu(main));
    }

    private void subscribe() {
        // Gives the current user an active subscription. Without it, tapping a drug shows the
        // subscription dialog instead of the drug.
        app.getCurrentUser().setSubscription("Annual", "active", "1700000000", "1800000000", true, true);
    }

    private int position(ListAdapter adapter, String text) {
        List<String> rows = rows(adapter);
        // Checked first so that a missing text fails with the whole list, rather than indexOf
        // returning -1 and a wrong row being used.
        assertTrue(text + " in " + rows, rows.contains(text));
        return rows.indexOf(text);
    }

    private void tapDrawer(String name) {
        // Only the position reaches the item click handler here, since the view is null and the id
        // is 0.
        drawer.performItemClick(null, position(drawer.getAdapter(), name), 0);
    }

    /**
     * Passing 0 reads whichever tab is already shown, which after opening a drug is the first one.
     * Waiting for the pearls tab to become clickable and running pending fragment transactions
     * makes the clicked tab's fragment the one found in the tab content.
     */
    private ListAdapter tab(int tabId) throws Exception {
        if (tabId != 0) {
            main.findViewById(tabId).performClick();
        }
        waitFor(() -> main.findViewById(R.id.tab_pearls).isClickable());
        main.getFragmentManager().executePendingTransactions();
        Fragment fragment = main.getFragmentManager().findFragmentById(R.id.realtabcontent);
        return ((ListView) fragment.getView().findViewById(R.id.list_view)).getAdapter();
    }

    @Test
    public void drawerListsDrugsAndSynonymsUnderLetters() {
        List<String> rows = rows(drawer.getAdapter());
        // Names beginning with a digit come under a "#" header, ahead of the letter headers.
        assertEquals("#", rows.get(0));
        assertEquals("5-Fluorouracil", rows.get(1));
        assertEquals("A", rows.get(2));
        assertTrue(rows.containsAll(java.util.Arrays.asList("ACP", "Kétamine", "Meloxicamum")));
        assertFalse("brands are off", rows.contains("Metacam"));
        assertFalse("beyond the release", rows.contains("Zonisamide"));
        // Drugs and synonyms that start with M share a single header.
        assertEquals(1, rows.stream().filter("M"::equals).count());

        // Turning on the brands switch adds brand names to the drawer.
        main.findViewById(R.id.showbrands).performClick();
        assertTrue(((Switch) main.findViewById(R.id.showbrands)).isChecked());
        assertTrue(rows(drawer.getAdapter()).containsAll(java.util.Arrays.asList("Metacam", "Sedacalm", "Efudex")));
    }

    @Test
    public void accentedFirstLetterGetsItsOwnHeader() throws Exception {
        // Adds a synonym whose name starts with an accented capital. The load already running is
        // awaited first; onCreate then starts a fresh load, and that one is awaited too, so the
        // adapter read below includes the new row.
        app.getDbHelper().getSharedConnection().execSQL("INSERT INTO drug_synonym (id, drugID, name) VALUES (90, 6, 'Éthanol')");
        app.getLoadDrugsTask().get();
        app.onCreate();
        app.getLoadDrugsTask().get();
        List<String> rows = rows(app.getLoadDrugsTask().getDrugSynonymsAdapter());
        assertEquals(java.util.Arrays.asList("É", "Éthanol"), rows.subList(rows.size() - 2, rows.size()));
    }

    @Test
    public void searchIgnoresCaseAndAccentsAndLogsEmptySearches() {
        SearchView search = (SearchView) menu(main).findItem(R.id.action_search).getActionView();
        // An upper-case query matches both the accented and the plain spelling.
        search.setQuery("KETAM", false);
        assertEquals(java.util.Arrays.asList("Ketamine", "Kétamine"), rows(drawer.getAdapter()));
        search.setQuery("kétamine", false);
        assertEquals(2, drawer.getAdapter().getCount());

        // Two queries in a row with no matches; the assertion expects a single empty-search event
        // in the analytics log for the pair.
        search.setQuery("zzzz", false);
        assertEquals(0, drawer.getAdapter().getCount());
        search.setQuery("zzz", false);
        long logged = ShadowLog.getLogsForTag("FlurryAgent").stream().filter(l -> l.msg.startsWith("logEvent Empty Drug Search")).count();
        assertEquals(1, logged);

        // Clearing the query brings back the full list.
        search.setQuery("", false);
        assertTrue(drawer.getAdapter().getCount() > 10);
    }

    @Test
    public void drugWithoutSubscriptionAsksForOne() {
        tapDrawer("Meloxicam");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Subscription Required", shadowOf(dialog).getTitle().toString());
        // The drug view stays hidden behind the dialog.
        assertEquals(View.GONE, main.findViewById(R.id.mini_frame).getVisibility());
    }

    @Test
    public void openingADrugShowsItsDosages() throws Exception {
        subscribe();
        // Tapping a synonym opens the drug, titled with the drug's own name.
        tapDrawer("Meloxicamum");
        List<String> rows = rows(tab(0));
        assertEquals("Meloxicam", main.getActionBar().getTitle().toString());
        assertEquals("NSAID", rows.get(0));
        assertEquals("Brands/Synonyms|Metacam, Mobic, Meloxidyl, Meloxicamum", rows.get(1));
        assertEquals("Indications", rows.get(2));
        // The treatment row joins the indication, the species and each dosage line's label, amount
        // and unit text with '|'.
        assertEquals("Osteoarthritis pain|Dog|Day 1|0.2|mg/kg PO once|Then|0.1|mg/kg PO q24h|0.1-0.2|mg/kg SC q24h|Hospital|0.1|mg/kg IV once", rows.get(3));
        assertEquals("Chronic kidney disease|Cat|0.05|mg/kg PO q24h", rows.get(5));

        // Row 1 opens Brands/Synonyms. Row 3, a treatment, starts the treatment screen with the
        // treatment's id as a string extra.
        tab(0).getView(1, null, null).performClick();
        Intent brands = shadowOf(main).getNextStartedActivity();
        assertEquals(BrandsSynonymsActivity.class.getName(), brands.getComponent().getClassName());
        tab(0).getView(3, null, null).performClick();
        assertEquals("1", shadowOf(main).getNextStartedActivity().getStringExtra("treatmentID"));
    }

    @Test
    public void brandOfSeveralDrugsIsResolvedByChoice() throws Exception {
        subscribe();
        main.findViewById(R.id.showbrands).performClick();
        // A brand linked to several drugs starts DrugSelectionActivity instead of opening a drug.
        tapDrawer("Sedacalm");
        Intent choose = shadowOf(main).getNextStartedActivity();
        assertEquals(DrugSelectionActivity.class.getName(), choose.getComponent().getClassName());

        DrugSelectionActivity selection = launch(DrugSelectionActivity.class, choose);
        ListView drugs = (ListView) selection.findViewById(R.id.drugs);
        waitFor(() -> drugs.getAdapter() != null);
        assertEquals("Sedacalm is a brand of more than one drug. Choose the drug to view:",
                ((android.widget.TextView) selection.findViewById(R.id.blurb)).getText().toString());
        int dex = position(drugs.getAdapter(), "Dexmedetomidine");
        // Picking a drug finishes the selection screen. Its result is then handed to main, which
        // opens the chosen drug.
        drugs.performItemClick(null, dex, 0);
        assertTrue(selection.isFinishing());
        shadowOf(main).receiveResult(choose, shadowOf(selection).getResultCode(), shadowOf(selection).getResultIntent());
        assertEquals("Dexmedetomidine", main.getActionBar().getTitle().toString());
        assertEquals("Sedation|Dog, Cat|CRI|1-2|µg/kg/h IV CRI", rows(tab(0)).get(3));
    }

    @Test
    public void therapeuticsTabListsItsSections() throws Exception {
        subscribe();
        tapDrawer("Meloxicam");
        tab(0);
        // Each section header is followed by its rows. A row with a subtitle appears, as rows()
        // reports it, as the text and the subtitle joined by '|'.
        List<String> rows = rows(tab(R.id.tab_therapeutics));
        assertEquals(java.util.Arrays.asList("Interactions", "Corticosteroids", "Other NSAIDs", "ACE inhibitors",
                "Therapeutic Target Serum Levels", "Not monitored routinely",
                "Soundalike Alerts", "Metoclopramide|An antiemetic, not an NSAID", "Methocarbamol",
                "Available Formulations (dog, cat)", "Injection|5 mg/mL", "Oral suspension|0.5, 1.5 mg/mL. Honey flavoured",
                "Reference", "Sample study of meloxicam in dogs|10000001", "Reference|https://example.org/meloxicam-note"), rows);
        assertTrue(main.findViewById(R.id.tab_therapeutics).isSelected());

        // tab(0) now reads the Therapeutics tab, because it does not click. A reference with a
        // PubMed id opens the PubMed page for that id, and one with a url opens the url.
        tab(0).getView(13, null, null).performClick();
        assertEquals("https://pubmed.ncbi.nlm.nih.gov/10000001/", shadowOf(main).getNextStartedActivity().getDataString());
        tab(0).getView(14, null, null).performClick();
        assertEquals("https://example.org/meloxicam-note", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void therapeuticsShowsReversalAgent() throws Exception {
        subscribe();
        tapDrawer("Dexmedetomidine");
        tab(0);
        // For this drug only two sections are expected, one of them the reversal agent.
        assertEquals(java.util.Arrays.asList("Interactions", "Opioids deepen sedation", "Antidote/Reversal Agent", "Atipamezole"),
                rows(tab(R.id.tab_therapeutics)));
    }

    @Test
    public void precautionsTabListsItsSections() throws Exception {
        subscribe();
        tapDrawer("Meloxicam");
        tab(0);
        // A precaution can be listed under more than one section, as gastrointestinal ulceration
        // is here.
        assertEquals(java.util.Arrays.asList("Contraindications", "Dehydration", "Kidney disease", "Gastrointestinal ulceration",
                "Adverse Effects", "Vomiting", "Gastrointestinal ulceration", "Kidney injury",
                "Teratogenicity/Pregnancy/Lactation", "Avoid in pregnant and lactating animals",
                "Reference", "Sample report of NSAID adverse effects|10000002", "PubMed|10000003"), rows(tab(R.id.tab_precautions)));
    }

    @Test
    public void pearlsOpenTheirReferences() throws Exception {
        subscribe();
        tapDrawer("Meloxicam");
        tab(0);
        ListAdapter pearls = tab(R.id.tab_pearls);
        assertEquals(java.util.Arrays.asList("Pearls", "Give with food.", "Use the lowest dose that works.",
                "Check kidney values before long courses."), rows(pearls));
        // Pearl 1 has no reference, so tapping it starts nothing. Pearl 2 has one reference and
        // opens its PubMed page directly. Pearl 3 has several and opens the list screen.
        pearls.getView(1, null, null).performClick();
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        pearls.getView(2, null, null).performClick();
        assertEquals("https://pubmed.ncbi.nlm.nih.gov/10000004/", shadowOf(main).getNextStartedActivity().getDataString());
        pearls.getView(3, null, null).performClick();
        Intent several = shadowOf(main).getNextStartedActivity();
        assertEquals(PearlReferencesActivity.class.getName(), several.getComponent().getClassName());

        PearlReferencesActivity references = launch(PearlReferencesActivity.class, several);
        ListView list = (ListView) references.findViewById(R.id.list_view);
        waitFor(() -> list.getAdapter() != null);
        // References are numbered by position, and the screen is titled with the drug's name.
        assertEquals(java.util.Arrays.asList("Pearl References", "[1] Sample kidney study|10000005",
                "[2] Reference|https://example.org/kidney-guide"), rows(list.getAdapter()));
        assertEquals("Meloxicam", references.getTitle().toString());
    }

    @Test
    public void referencesWithNothingToOpenOpenNothing() throws Exception {
        android.database.sqlite.SQLiteDatabase db = app.getDbHelper().getSharedConnection();
        // Reference rows with a title only, and no PubMed id or url, are added to each reference
        // table. Pearl 1 gets one such reference, and pearl 3 gets a third one, shown as "[3]".
        db.execSQL("INSERT INTO therapeutic_reference (id, drugID, title) VALUES (90, 6, 'Unlinked note')");
        db.execSQL("INSERT INTO precaution_reference (id, drugID, title) VALUES (90, 6, 'Unlinked note')");
        db.execSQL("INSERT INTO treatment_reference (id, treatmentID, title) VALUES (90, 1, 'Unlinked note')");
        db.execSQL("INSERT INTO pearl_reference (id, pearlID, title, displayOrder) VALUES (90, 1, 'Unlinked note', 1)");
        db.execSQL("INSERT INTO pearl_reference (id, pearlID, title, displayOrder) VALUES (91, 3, 'Unlinked note', 3)");
        subscribe();
        tapDrawer("Meloxicam");
        tab(0);
        for (int tabId : new int[] {R.id.tab_therapeutics, R.id.tab_precautions}) {
            ListAdapter rows = tab(tabId);
            // On each tab, tapping the unlinked reference must start nothing.
            rows.getView(position(rows, "Unlinked note"), null, null).performClick();
            assertEquals(null, shadowOf(main).getNextStartedActivity());
        }
        // Pearl 1 now has a single reference with nothing to open, so no screen starts.
        tab(R.id.tab_pearls).getView(1, null, null).performClick();
        assertEquals(null, shadowOf(main).getNextStartedActivity());

        PearlReferencesActivity references = launch(PearlReferencesActivity.class,
                new Intent(app, PearlReferencesActivity.class).putExtra("id", "3"));
        ListView pearlList = (ListView) references.findViewById(R.id.list_view);
        waitFor(() -> pearlList.getAdapter() != null);
        pearlList.getAdapter().getView(position(pearlList.getAdapter(), "[3] Unlinked note"), null, null).performClick();
        assertEquals(null, shadowOf(references).getNextStartedActivity());

        TreatmentActivity treatment = launch(TreatmentActivity.class,
                new Intent(app, TreatmentActivity.class).putExtra("treatmentID", "1"));
        ListView treatmentList = (ListView) treatment.findViewById(R.id.list_view);
        waitFor(() -> treatmentList.getAdapter() != null);
        treatmentList.getAdapter().getView(position(treatmentList.getAdapter(), "Unlinked note"), null, null).performClick();
        assertEquals(null, shadowOf(treatment).getNextStartedActivity());
    }

    @Test
    public void brandsAreListedByCountryThenSynonyms() throws Exception {
        // The drug id is passed under the "name" extra.
        BrandsSynonymsActivity brands = launch(BrandsSynonymsActivity.class,
                new Intent(app, BrandsSynonymsActivity.class).putExtra("name", "6"));
        ListView list = (ListView) brands.findViewById(R.id.list_view);
        waitFor(() -> list.getAdapter() != null);
        // Brands are grouped under country headers, so a brand appears once per country, followed
        // by the drug's synonyms.
        assertEquals(java.util.Arrays.asList("United States", "Meloxidyl", "Metacam", "Mobic", "United Kingdom", "Metacam", "Mobic",
                "Canada", "Metacam", "Drug Synonyms", "Meloxicamum"), rows(list.getAdapter()));
        assertEquals(R.drawable.footpawprint, iconOf(list.getAdapter(), 1));
        assertEquals(R.drawable.pawprint, iconOf(list.getAdapter(), 2));
        assertEquals(R.drawable.foot, iconOf(list.getAdapter(), 3));
    }

    private int iconOf(ListAdapter adapter, int position) {
        android.widget.ImageView icon = (android.widget.ImageView) adapter.getView(position, null, null).findViewById(R.id.icon_right);
        // Reads which drawable resource the right-hand icon was created from.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void treatmentListsDosagesReferencesAndOpensCalculators() throws Exception {
        TreatmentActivity treatment = launch(TreatmentActivity.class,
                new Intent(app, TreatmentActivity.class).putExtra("treatmentID", "1").putExtra("drugID", "6"));
        ListView list = (ListView) treatment.findViewById(R.id.list_view);
        waitFor(() -> list.getAdapter() != null);
        List<String> rows = rows(list.getAdapter());
        assertEquals("Meloxicam", treatment.getTitle().toString());
        assertEquals(java.util.Arrays.asList("Indication", "Osteoarthritis pain", "Day 1", "Pre-treatment|Check kidney values",
                "Dosage (Dog)|0.2 mg/kg PO once", "Then", "Dosage (Dog)|0.1 mg/kg PO q24h", "Duration|As long as needed",
                "Notes|Give with food"), rows.subList(0, 9));
        assertEquals(java.util.Arrays.asList("Expected Effects", "Less lameness within 1 week", "Better mobility",
                "Commonly Combined With", "Gabapentin", "Weight loss", "Reference", "Sample level 1 review|10000011"),
                rows.subList(rows.indexOf("Expected Effects"), rows.indexOf("Expected Effects") + 8));
        // The last row is the legend for the EBVM levels.
        assertTrue(rows.get(rows.size() - 1).startsWith("EBVM ranking of the references\n1.  Level 1: "));
        int firstReference = rows.indexOf("Sample level 1 review|10000011");
        // The five references starting at the first are expected to carry levels 1 to 5 in order.
        // Each icon is matched to the drawable named "ebvm" plus its level.
        for (int level = 1; level <= 5; level++) {
            android.widget.ImageView icon = (android.widget.ImageView) list.getAdapter().getView(firstReference + level - 1, null, null).findViewById(R.id.icon_left);
            assertEquals(app.getResources().getIdentifier("ebvm" + level, "drawable", app.getPackageName()),
                    shadowOf(icon.getDrawable()).getCreatedFromResId());
        }

        // Row 4, the first dosage, starts the basic calculator with the drug's name and the
        // dosage's units.
        list.getAdapter().getView(4, null, null).performClick();
        Intent calculator = shadowOf(treatment).getNextStartedActivity();
        assertEquals(BasicCalculatorActivity.class.getName(), calculator.getComponent().getClassName());
        assertEquals("Meloxicam", calculator.getStringExtra("EXTRA_DRUGNAME"));
        assertEquals("mg/kg", calculator.getStringExtra("EXTRA_DOSAGE_UNITS"));
    }

    @Test
    public void criDosageOpensTheCriCalculator() throws Exception {
        TreatmentActivity treatment = launch(TreatmentActivity.class,
                new Intent(app, TreatmentActivity.class).putExtra("treatmentID", "4"));
        ListView list = (ListView) treatment.findViewById(R.id.list_view);
        waitFor(() -> list.getAdapter() != null);
        int row = position(list.getAdapter(), "Dosage (Dog)|2-10 µg/kg/min IV CRI");
        list.getAdapter().getView(row, null, null).performClick();
        Intent calculator = shadowOf(treatment).getNextStartedActivity();
        assertEquals(CRICalculatorActivity.class.getName(), calculator.getComponent().getClassName());
        // The CRI calculator reads the drug name under a different extra key from the basic
        // calculator.
        assertEquals("Ketamine", calculator.getStringExtra("EXTRA_DRUG_NAME"));
    }

    /** Drags a finger from (x1, y1) to (x2, y2) over 100 ms, as the screen receives the touch events. */
    private static void drag(android.app.Activity activity, float x1, float y1, float x2, float y2) {
        long start = android.os.SystemClock.uptimeMillis();
        // Sends eleven events 10 ms apart: step 0 is the press, step 10 the release, and each step
        // moves a tenth of the way. A drag from x 250 to x 50 is therefore at x 150 at step 5.
        for (int step = 0; step <= 10; step++) {
            int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(start, start + step * 10, action,
                    x1 + (x2 - x1) * step / 10, y1 + (y2 - y1) * step / 10, 0);
            activity.getWindow().getDecorView().dispatchTouchEvent(event);
            // Events from obtain are returned to the pool once dispatched.
            event.recycle();
        }
        // Lets work posted by the gesture run before the caller checks the result.
        idle();
    }

    @Test
    public void leftToRightFlingOnTreatmentGoesBack() throws Exception {
        // This test starts its own logged-in main screen in place of the one from setup.
        main = launch(MainActivity.class, logIn());
        drawer = (ListView) main.findViewById(R.id.left_drawer);
        waitFor(() -> drawer.getAdapter() != null);
        subscribe();
        tapDrawer("Meloxicam");
        tab(0).getView(3, null, null).performClick();
        TreatmentActivity treatment = launch(TreatmentActivity.class, shadowOf(main).getNextStartedActivity());
        ListView list = (ListView) treatment.findViewById(R.id.list_view);
        // Waits until row 4, the first dosage, has a child view to tap.
        waitFor(() -> list.getChildCount() > 4);

        // Neither a right-to-left swipe nor a steep diagonal one may close the screen.
        drag(treatment, 250, 200, 50, 200);
        drag(treatment, 50, 100, 250, 400);
        assertFalse(treatment.isFinishing());
        // Child indexes count from the first visible row, so the adapter position is shifted by
        // that amount.
        View dosage = list.getChildAt(4 - list.getFirstVisiblePosition());
        int[] at = new int[2];
        dosage.getLocationInWindow(at);
        // A drag that starts and ends at the same point inside the dosage row acts as a tap.
        drag(treatment, at[0] + 10, at[1] + dosage.getHeight() / 2, at[0] + 10, at[1] + dosage.getHeight() / 2);
        // Runs the main looper a second ahead so that a click posted by the tap fires.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(BasicCalculatorActivity.class.getName(), shadowOf(treatment).getNextStartedActivity().getComponent().getClassName());

        // A mostly horizontal left-to-right swipe closes the screen with the push-right animation.
        drag(treatment, 50, 200, 250, 220);
        assertTrue(treatment.isFinishing());
        assertEquals(R.anim.push_right_out, shadowOf(treatment).getPendingTransitionEnterAnimationResourceId());
    }
}
