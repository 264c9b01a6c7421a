/*
 * Drives the basic and CRI calculator screens the way a user would. Each value is changed by
 * tapping its row, filling in the FormActivity that the tap starts, and handing that form's result
 * back to the calculator. The row helpers read the calculator's list through rows(), find a row by
 * its label and read the text after the first '|'. One edit is openForm, then the field changes,
 * then back, in that order, because the calculator only updates once back delivers the form's
 * result. cancelForm covers a form that returns nothing.
 */
package vdi.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Switch;

import java.util.List;

import org.junit.Test;

import vdi.app.activity.BasicCalculatorActivity;
import vdi.app.activity.CRICalculatorActivity;
import vdi.app.activity.FormActivity;

/** The calculators opened from a Treatment dosage row, edited through FormActivity. */
public class CalculatorTest extends AppTestCase {

    private static ListAdapter adapterOf(Activity calculator) {
        return ((ListView) calculator.findViewById(android.R.id.list)).getAdapter();
    }

    /**
     * Matches either the whole row text or the label followed by '|'. So "Dosage" finds
     * "Dosage|0.2 mg/kg" and a bare "Dosage", but not a row whose label only starts with those
     * letters. A missing label fails with the full row list.
     */
    private static int row(Activity calculator, String label) {
        List<String> rows = rows(adapterOf(calculator));
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).equals(label) || rows.get(i).startsWith(label + "|")) {
                return i;
            }
        }
        throw new AssertionError(label + " not in " + rows);
    }

    /**
     * Returns what follows the first '|', so "Weight|12 kg" gives "12 kg". A row with no '|' gives
     * its whole text, because indexOf returns -1 and substring(0) keeps everything.
     */
    private static String value(Activity calculator, String label) {
        String text = rows(adapterOf(calculator)).get(row(calculator, label));
        return text.substring(text.indexOf('|') + 1);
    }

    /** Taps the calculator row, opens the form it asks for, lets the form edit it and goes back. */
    private FormActivity openForm(Activity calculator, String label) throws Exception {
        // A fresh row view is built and clicked so its click handler starts the form. The started
        // intent is then taken from the activity's record of started activities.
        adapterOf(calculator).getView(row(calculator, label), null, null).performClick();
        Intent form = shadowOf(calculator).getNextStartedActivity();
        assertEquals(FormActivity.class.getName(), form.getComponent().getClassName());
        return launch(FormActivity.class, form);
    }

    /**
     * The form must be finishing before its result code and data are delivered. They are matched
     * to the calculator's request by the form's intent.
     */
    private void back(Activity calculator, FormActivity form) {
        form.onBackPressed();
        assertTrue(form.isFinishing());
        shadowOf(calculator).receiveResult(form.getIntent(), shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
    }

    private void enter(Activity calculator, String label, String value, String... units) throws Exception {
        FormActivity form = openForm(calculator, label);
        ListAdapter fields = form.getListAdapter();
        ((EditText) fields.getView(0, null, null).findViewById(android.R.id.edit)).setText(value);
        // The last field row holds one unit spinner per part of the unit, in the same order as the
        // units arguments, e.g. "mg" then "mL" for a concentration.
        View unitsRow = fields.getView(fields.getCount() - 1, null, null);
        for (int i = 0; i < units.length; i++) {
            Spinner spinner = (Spinner) ((android.view.ViewGroup) unitsRow.findViewById(R.id.spinner_container)).getChildAt(i);
            for (int choice = 0; choice < spinner.getCount(); choice++) {
                if (units[i].equals(spinner.getItemAtPosition(choice))) {
                    spinner.setSelection(choice);
                }
            }
            // Fails if the requested unit is not offered, instead of silently keeping the previous
            // selection.
            assertEquals(units[i], spinner.getSelectedItem());
        }
        back(calculator, form);
    }

    /** Taps the row and closes the form it opened without a result, as the system may. */
    private void cancelForm(Activity calculator, String label) {
        adapterOf(calculator).getView(row(calculator, label), null, null).performClick();
        // The started intent comes back canceled with null data, and the checks that follow expect
        // the calculator to keep its values.
        shadowOf(calculator).receiveResult(shadowOf(calculator).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
    }

    @Test
    public void basicCalculatorGivesTotalDoseAndVolume() throws Exception {
        BasicCalculatorActivity calculator = launch(BasicCalculatorActivity.class,
                BasicCalculatorActivity.getStartIntent(app, "0.2", null, "mg/kg", "Meloxicam"));
        assertEquals("Meloxicam", calculator.getTitle().toString());
        ListView list = (ListView) calculator.findViewById(android.R.id.list);
        java.util.Set<View> shown = new java.util.HashSet<View>();
        // HashSet.add returns false for a view already seen, so two rows sharing one view instance
        // fail here.
        for (int i = 0; i < list.getChildCount(); i++) {
            assertTrue("each row shows its own view", shown.add(list.getChildAt(i)));
        }
        cancelForm(calculator, "Weight");
        assertEquals("0.2 mg/kg", value(calculator, "Dosage"));
        // Before any input, a required value shows "!", an optional one "[optional]", and a result
        // that cannot be computed yet "-".
        assertEquals("!", value(calculator, "Weight"));
        assertEquals("[optional]", value(calculator, "Concentration"));
        assertEquals("-", value(calculator, "Total Dose"));

        enter(calculator, "Weight", "12", "kg");
        assertEquals("12 kg", value(calculator, "Weight"));
        // 0.2 mg/kg times 12 kg gives 2.4 mg.
        assertEquals("2.4 mg", value(calculator, "Total Dose"));

        enter(calculator, "Concentration", "5", "mg", "mL");
        assertEquals("5 mg/mL", value(calculator, "Concentration"));
        // 2.4 mg at 5 mg/mL needs 0.48 mL.
        assertEquals("0.48 mL", value(calculator, "Total Volume"));

        enter(calculator, "Dosage", "0.1", "mg", "kg");
        // A dosage of 0.1 mg/kg at 12 kg gives 1.2 mg, so the results follow each edit.
        assertEquals("1.2 mg", value(calculator, "Total Dose"));

        // Reset restores the dosage from the start intent, not the edited 0.1, and clears the
        // weight.
        assertTrue(shadowOf(calculator).clickMenuItem(R.id.reset));
        assertEquals("0.2 mg/kg", value(calculator, "Dosage"));
        assertEquals("!", value(calculator, "Weight"));
    }

    @Test
    public void formOffersTheUnitsOfEachPart() throws Exception {
        BasicCalculatorActivity calculator = launch(BasicCalculatorActivity.class,
                BasicCalculatorActivity.getStartIntent(app, "0.2", "0.4", "mg/kg", "Meloxicam"));
        FormActivity form = openForm(calculator, "Dosage");
        ListAdapter fields = form.getListAdapter();
        assertEquals("Lower|0.2", rowText(fields, 0));
        assertEquals("Upper|0.4", rowText(fields, 1));
        // The row after the lower and upper fields holds the unit spinners. A unit such as mg/kg
        // gets two spinners, and the second also lists area units, with m² expected at that
        // position.
        android.view.ViewGroup spinners = (android.view.ViewGroup) fields.getView(2, null, null).findViewById(R.id.spinner_container);
        assertEquals(2, spinners.getChildCount());
        assertEquals(vdi.app.calculator.TVUnitConverter.UNITS_OF_MASS.size(), ((Spinner) spinners.getChildAt(0)).getCount());
        assertEquals("m²", ((Spinner) spinners.getChildAt(1)).getItemAtPosition(6));
        ((EditText) fields.getView(1, null, null).findViewById(android.R.id.edit)).setText("abc");
        // The upper field was just set to non-numeric text, and after going back the row is
        // expected to show only the lower bound.
        back(calculator, form);
        assertEquals("0.2 mg/kg", value(calculator, "Dosage"));
    }

    @Test
    public void criCalculatorGivesDrugVolumeAndRate() throws Exception {
        CRICalculatorActivity calculator = launch(CRICalculatorActivity.class,
                CRICalculatorActivity.getIntentForDosage(app, "10", null, "µg/kg/min", "Ketamine"));
        assertEquals("Ketamine", calculator.getTitle().toString());
        cancelForm(calculator, "Weight");

        // With only an upper bound given, the Dosage row is expected to be a bare label with no
        // value part.
        CRICalculatorActivity upperOnly = launch(CRICalculatorActivity.class,
                CRICalculatorActivity.getIntentForDosage(app, null, "5", "µg/kg/min", "Ketamine"));
        assertEquals("Dosage", rows(adapterOf(upperOnly)).get(row(upperOnly, "Dosage")));
        assertEquals("!", value(calculator, "Weight"));
        assertEquals("!", value(calculator, "Concentration"));
        assertEquals("Replace", value(calculator, "Add/Replace"));

        enter(calculator, "Weight", "10", "kg");
        enter(calculator, "Concentration", "100", "mg", "mL");
        enter(calculator, "IV Volume", "500", "mL");
        FormActivity duration = openForm(calculator, "Duration");
        View spinners = duration.getListAdapter().getView(0, null, null);
        ((Spinner) spinners.findViewById(R.id.spinner2)).setSelection(10);
        // The hours spinner was set to selection 10, which is expected to read back as 10 hours.
        back(calculator, duration);
        assertEquals("0 day, 10 hour, 0 min", value(calculator, "Duration"));

        String replaced = rows(adapterOf(calculator)).toString();
        // 10 µg/kg/min for 10 kg over 600 minutes is 60000 µg, or 60 mg, which at 100 mg/mL is 0.6
        // mL.
        assertEquals("0.6 mL", value(calculator, "Drug Volume"));
        assertTrue(replaced, replaced.contains("Rate ("));
        // The rate row's label begins "Rate (" and carries more text, so the full label is read
        // from the last row, split at '|', before its value is looked up. 500 mL over 10 hours
        // gives 50 mL/h.
        String rate = value(calculator, rows(adapterOf(calculator)).get(adapterOf(calculator).getCount() - 1).split("\\|")[0]);
        assertEquals("50 mL/h", rate);

        FormActivity addReplace = openForm(calculator, "Add/Replace");
        ((RadioGroup) addReplace.getListAdapter().getView(0, null, null)).check(R.id.radio1);
        back(calculator, addReplace);
        assertEquals("Add", value(calculator, "Add/Replace"));
        // Switching to Add must change at least one row's text compared with the Replace snapshot.
        assertFalse(rows(adapterOf(calculator)).toString().equals(replaced));

        Switch fluids = (Switch) adapterOf(calculator).getView(row(calculator, "Use Fluids?"), null, null).findViewById(android.R.id.toggle);
        fluids.setChecked(false);
        View rateRow = adapterOf(calculator).getView(adapterOf(calculator).getCount() - 1, null, null);
        // With fluids turned off, the rate row is still built but hidden.
        assertEquals(View.GONE, rateRow.getVisibility());

        assertTrue(shadowOf(calculator).clickMenuItem(R.id.reset));
        assertEquals("!", value(calculator, "Weight"));
        // Reset also returns Add/Replace to Replace.
        assertEquals("Replace", value(calculator, "Add/Replace"));
    }
}
