/*
 * Lets the user edit one input of a calculator and returns it as an activity result. The static
 * getIntentFor* methods pack a form name, a CRI flag, up to three values and a units string into
 * an intent. onCreate builds rows for that form: a radio group for Add/Replace, three number
 * spinners for Duration, and otherwise one or two text fields plus a row of unit spinners. On Back
 * or Up, getResultIntent reads the same widgets back and sets the result before the activity
 * finishes. onCreate and getResultIntent must branch on the same form names, because only the
 * widgets of the current form are ever created.
 */
package vdi.app.activity;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import vdi.app.R;
import vdi.app.calculator.TVUnitConverter;
import vdi.app.ui.SimpleBaseAdapter;

/**
 * Edits one input of a calculator: a value and its units, a dose range, add/replace or a
 * duration. Leaving the form by Back or Up hands the edited values back to the calculator that
 * opened it, as that calculator's getUpdateIntent* builds them.
 */
public class FormActivity extends ListActivity {
    public static final String TAG = FormActivity.class.getSimpleName();

    /**
     * VALUE1 to VALUE3 mean different things per form: lower and upper dose for Dosage, days,
     * hours and minutes for Duration, and the Add or Replace choice for Add/Replace.
     */
    private static final String
            EXTRA_FORM = "EXTRA_FORM",
            EXTRA_CRI = "EXTRA_CRI",
            EXTRA_VALUE1 = "EXTRA_VALUE1",
            EXTRA_VALUE2 = "EXTRA_VALUE2",
            EXTRA_VALUE3 = "EXTRA_VALUE3",
            EXTRA_UNITS = "EXTRA_UNITS";

    /**
     * Each name is also the screen title and, for single-field forms, the field's label, and it is
     * compared with equals in onCreate, hintFor and getResultIntent.
     */
    private static final String
            FORM_DOSAGE = "Dosage",
            FORM_CONCENTRATION = "Concentration",
            FORM_WEIGHT = "Weight",
            FORM_VOLUME = "Volume",
            FORM_ADDREPLACE = "Add/Replace",
            FORM_IVVOLUME = "IV Volume",
            FORM_DURATION = "Duration";

    /**
     * Which of these fields get set depends on the form; the rest stay null, so each is read only
     * in the branch that matches the form that created it.
     */
    private String form;
    private boolean forCRI;
    private EditText value1, value2;
    private ViewGroup units;
    private RadioGroup addReplace;
    private Spinner days, hours, minutes;

    public static Intent getIntentForDosage(Context context, String quantity1, String quantity2, String doseUnits) {
        return getIntent(context, FORM_DOSAGE, quantity1, quantity2, null, doseUnits);
    }

    public static Intent getIntentForConcentration(Context context, String value, String units) {
        return getIntent(context, FORM_CONCENTRATION, value, null, null, units);
    }

    /**
     * @param forCRI true when the CRI calculator asks, so that its update intent is built
     */
    public static Intent getIntentForConcentration(Context context, String value, String units, boolean forCRI) {
        // putExtra on the same key replaces the flag that getIntent set from the caller's type, so
        // this overload lets the caller choose it.
        return getIntent(context, FORM_CONCENTRATION, value, null, null, units).putExtra(EXTRA_CRI, forCRI);
    }

    public static Intent getIntentForWeight(Context context, String value, String units) {
        return getIntent(context, FORM_WEIGHT, value, null, null, units);
    }

    public static Intent getIntentForVolume(Context context, String value, String units) {
        return getIntent(context, FORM_VOLUME, value, null, null, units);
    }

    public static Intent getIntentForAddReplace(Context context, String addReplace) {
        return getIntent(context, FORM_ADDREPLACE, addReplace, null, null, null);
    }

    public static Intent getIntentForIVVolume(Context context, String value, String units) {
        return getIntent(context, FORM_IVVOLUME, value, null, null, units);
    }

    public static Intent getIntentForDuration(Context context, String day, String hour, String min) {
        return getIntent(context, FORM_DURATION, day, hour, min, null);
    }

    private static Intent getIntent(Context context, String form, String value1, String value2, String value3, String units) {
        return new Intent(context, FormActivity.class)
                .putExtra(EXTRA_FORM, form)
                .putExtra(EXTRA_CRI, context instanceof CRICalculatorActivity)
                .putExtra(EXTRA_VALUE1, value1)
                .putExtra(EXTRA_VALUE2, value2)
                .putExtra(EXTRA_VALUE3, value3)
                .putExtra(EXTRA_UNITS, units);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form);
        // Up is handled in onOptionsItemSelected, which returns the same result as Back.
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);

        Intent intent = getIntent();
        form = intent.getStringExtra(EXTRA_FORM);
        // An intent without the flag counts as coming from the basic calculator.
        forCRI = intent.getBooleanExtra(EXTRA_CRI, false);
        setTitle(form);

        SimpleBaseAdapter adapter = new SimpleBaseAdapter(this);
        if (FORM_ADDREPLACE.equals(form)) {
            addReplace = (RadioGroup) View.inflate(this, R.layout.radio_group, null);
            // radio1 is checked only when VALUE1 is exactly "Add"; any other value, null included,
            // checks radio2.
            addReplace.check("Add".equals(intent.getStringExtra(EXTRA_VALUE1)) ? R.id.radio1 : R.id.radio2);
            adapter.addView(addReplace);
        } else if (FORM_DURATION.equals(form)) {
            View row = View.inflate(this, R.layout.list_item_date_spinners, null);
            // numbers(30) yields "0" to "30", so the days spinner has 31 choices. A value outside
            // a spinner's range, or written as "05", matches no choice and leaves the spinner
            // without an explicit selection.
            days = setupSpinner((Spinner) row.findViewById(R.id.spinner1), numbers(30), intent.getStringExtra(EXTRA_VALUE1));
            hours = setupSpinner((Spinner) row.findViewById(R.id.spinner2), numbers(23), intent.getStringExtra(EXTRA_VALUE2));
            minutes = setupSpinner((Spinner) row.findViewById(R.id.spinner3), numbers(59), intent.getStringExtra(EXTRA_VALUE3));
            adapter.addView(row);
        } else {
            // Dosage gets Lower and Upper rows; every other form here gets one row labelled with
            // its form name.
            boolean isDosage = FORM_DOSAGE.equals(form);
            value1 = addEditRow(adapter, isDosage ? "Lower" : form, intent.getStringExtra(EXTRA_VALUE1));
            if (isDosage) {
                value2 = addEditRow(adapter, "Upper", intent.getStringExtra(EXTRA_VALUE2));
            }
            // Every text-field form, IV Volume included, also gets the units row that getUnits
            // later reads.
            addUnitsRow(adapter, intent.getStringExtra(EXTRA_UNITS));
        }
        setListAdapter(adapter);
    }

    /**
     * Returns the EditText so that the caller keeps it for getResultIntent to read.
     */
    private EditText addEditRow(SimpleBaseAdapter adapter, String label, String value) {
        ViewGroup row = (ViewGroup) View.inflate(this, R.layout.list_item_edit, null);
        ((TextView) row.findViewById(android.R.id.text1)).setText(label);
        EditText edit = (EditText) row.findViewById(android.R.id.edit);
        edit.setText(value);
        adapter.addView(row);
        return edit;
    }

    /**
     * One spinner for each part of the units, offering the choices that TVUnitConverter lists for
     * that part.
     */
    private void addUnitsRow(SimpleBaseAdapter adapter, String unitString) {
        ViewGroup row = (ViewGroup) View.inflate(this, R.layout.list_item_units, null);
        ((TextView) row.findViewById(android.R.id.text1)).setText("Units");
        units = (LinearLayout) row.findViewById(R.id.spinner_container);
        // A null unit string is split as "", and each part gets its own spinner in order, so
        // getUnits can join them back in the same order.
        ArrayList<String> parts = TVUnitConverter.doseUnitStringToArray(unitString == null ? "" : unitString);
        for (int i = 0; i < parts.size(); i++) {
            Spinner spinner = (Spinner) View.inflate(this, R.layout.list_item_spinners, null);
            List<String> choices = TVUnitConverter.determineListForUnit(parts.get(i), hintFor(i));
            // A current unit missing from the choices is put first, so it can still be shown and
            // selected.
            if (!choices.contains(parts.get(i))) {
                choices.add(0, parts.get(i));
            }
            units.addView(setupSpinner(spinner, choices, parts.get(i)));
        }
        adapter.addView(row);
    }

    /**
     * For Dosage, part 0 uses the dose-unit list and every later part uses the BSA list; Volume
     * and IV Volume get HINT_NONE.
     */
    private int hintFor(int part) {
        if (FORM_CONCENTRATION.equals(form)) {
            return TVUnitConverter.HINT_CONCENTRATION_LIST;
        } else if (FORM_WEIGHT.equals(form)) {
            return TVUnitConverter.HINT_WEIGHT;
        } else if (FORM_DOSAGE.equals(form)) {
            return part == 0 ? TVUnitConverter.HINT_DOSAGE_UNIT : TVUnitConverter.HINT_DOSAGE_UNIT_BSA;
        }
        return TVUnitConverter.HINT_NONE;
    }

    /**
     * The selection is set only when the value is among the choices.
     */
    private Spinner setupSpinner(Spinner spinner, List<String> choices, String selected) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.list_item_spinner_item_centered, choices);
        spinner.setAdapter(adapter);
        if (selected != null && choices.contains(selected)) {
            spinner.setSelection(choices.indexOf(selected));
        }
        return spinner;
    }

    /**
     * The range includes max, so numbers(23) yields 24 strings, "0" to "23".
     */
    private static List<String> numbers(int max) {
        List<String> list = new ArrayList<String>();
        for (int i = 0; i <= max; i++) {
            list.add(Integer.toString(i));
        }
        return list;
    }

    /**
     * Joins each unit spinner's selected item with "/": spinners showing "mg" and "kg" give
     * "mg/kg", and a row with no spinners gives "".
     */
    private String getUnits() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < units.getChildCount(); i++) {
            if (i > 0) {
                sb.append("/");
            }
            sb.append(((Spinner) units.getChildAt(i)).getSelectedItem());
        }
        return sb.toString();
    }

    /**
     * The edited values as the calling calculator's update intent.
     */
    private Intent getResultIntent() {
        // Add/Replace, Duration and IV Volume always build CRICalculatorActivity update intents,
        // whatever forCRI is; only the forms further down choose by forCRI.
        if (FORM_ADDREPLACE.equals(form)) {
            String choice = addReplace.getCheckedRadioButtonId() == R.id.radio1 ? "Add" : "Replace";
            return CRICalculatorActivity.getUpdateIntentAddReplace(choice);
        } else if (FORM_DURATION.equals(form)) {
            return CRICalculatorActivity.getUpdateIntentDuration((String) days.getSelectedItem(),
                    (String) hours.getSelectedItem(), (String) minutes.getSelectedItem());
        } else if (FORM_IVVOLUME.equals(form)) {
            return CRICalculatorActivity.getUpdateIntentIVVolume(value1.getText().toString(), getUnits());
        }
        // Values go out as the raw text of the field; nothing here checks that they are numbers.
        String value = value1.getText().toString();
        if (FORM_DOSAGE.equals(form)) {
            String upper = value2.getText().toString();
            return forCRI ? CRICalculatorActivity.getUpdateIntentDosage(value, upper, getUnits())
                    : BasicCalculatorActivity.getUpdateIntentDosage(value, upper, getUnits());
        } else if (FORM_CONCENTRATION.equals(form)) {
            return forCRI ? CRICalculatorActivity.getUpdateIntentConcentration(value, getUnits())
                    : BasicCalculatorActivity.getUpdateIntentConcentration(value, getUnits());
        } else if (FORM_WEIGHT.equals(form)) {
            return forCRI ? CRICalculatorActivity.getUpdateIntentWeight(value, getUnits())
                    : BasicCalculatorActivity.getUpdateIntentWeight(value, getUnits());
        }
        // Volume is the only form left at this point, so it is the fallback.
        return forCRI ? CRICalculatorActivity.getUpdateIntentVolume(value, getUnits())
                : BasicCalculatorActivity.getUpdateIntentVolume(value, getUnits());
    }

    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed, which finishes the activity, so the
        // calling calculator receives it.
        setResult(RESULT_OK, getResultIntent());
        super.onBackPressed();
        // Applied right after finishing, so the form slides out to the right.
        overridePendingTransition(R.anim.push_right_out, R.anim.push_right_in);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            setResult(RESULT_OK, getResultIntent());
            // Up finishes the activity itself with the same result as Back, and returning true
            // consumes the event.
            finish();
            overridePendingTransition(R.anim.push_right_out, R.anim.push_right_in);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
