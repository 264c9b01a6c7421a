/*
 * Shows a dose calculator as a list of tappable input rows followed by computed output rows. The
 * inputs are held as strings in the activity's fields, which are filled from the launch intent,
 * from saved instance state, or from result intents sent back by the form screens. copyIntentData
 * and copyBundleData check and merge those values. setupCalculator turns the fields into a
 * TVBasicCalculator, and getAdapterForDoseType picks which rows to show from the calculator's dose
 * type. Tapping an input row opens a form with startActivityForResult, and onActivityResult merges
 * the reply, rebuilds the calculator, then rebuilds the list, always in that order.
 */
package vdi.app.activity;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;

import vdi.app.R;
import vdi.app.calculator.TVBasicCalculator;
import vdi.app.calculator.TVCalculator;
import vdi.app.calculator.TVDoseType;
import vdi.app.calculator.TVUnitConverter;
import vdi.app.ui.SimpleBaseAdapter;
import vdi.app.util.NumberUtils;

public class BasicCalculatorActivity extends ListActivity {
    @SuppressWarnings("unused")
    public static final String TAG = BasicCalculatorActivity.class.getSimpleName();

    /**
     * Keys shared by the launch intent, the update intents built below and the saved-state bundle,
     * so writers and readers agree only as long as every one goes through these constants. The key
     * string for weight units differs from its constant name, so code outside this class must use
     * the constant, not a literal.
     */
    protected static final String
            EXTRA_CONCENTRATION = "EXTRA_CONCENTRATION",
            EXTRA_WEIGHT = "EXTRA_WEIGHT",
            EXTRA_VOLUME = "EXTRA_VOLUME",
            EXTRA_QUANTITY1 = "EXTRA_QUANTITY1",
            EXTRA_QUANTITY2 = "EXTRA_QUANTITY2",
            EXTRA_CONCENTRATION_UNITS = "EXTRA_CONCENTRATION_UNITS",
            EXTRA_WEIGHT_UNITS = "EXTRA_WEIGHTS_UNITS",
            EXTRA_VOLUME_UNITS = "EXTRA_VOLUME_UNITS",
            EXTRA_DOSAGE_UNITS = "EXTRA_DOSAGE_UNITS",
            EXTRA_DRUGNAME = "EXTRA_DRUGNAME",
            EXTRA_ORIG_INTENT = "EXTRA_ORIG_INTENT";

    /**
     * Replaced by a new instance on every setupCalculator call; it is null only for the moment
     * inside resetToDefaultValues before setupCalculator runs again.
     */
    private TVBasicCalculator calculator;
    /**
     * Prints at most three decimals and drops trailing zeros: 2.50 gives "2.5", 10.0 gives "10",
     * 1.23456 gives "1.235".
     */
    private DecimalFormat formatter = new DecimalFormat("#.###");  // to format output
    /**
     * A null field means the value is unset. When set through copyIntentData or copyBundleData,
     * the numeric fields only hold strings that passed NumberUtils.isNumber, which is why
     * setupCalculator can hand them to Double.valueOf directly.
     */
    private String concentration = null,
            weight = null,
            volume = null,
            quantity1 = null,
            quantity2 = null,
            drugName = null,
            concentrationUnits = null,
            weightUnits = null,
            volumeUnits = null,
            dosageUnits = null;
    /**
     * The intent that first launched the activity; it is kept in saved state so that a reset still
     * has its starting values after the activity is recreated.
     */
    private Intent originalIntent = null;

    //-----------------------------------------------------------------------
    // data management
    //-----------------------------------------------------------------------

    /**
     * Copy data in from the intent from either the list activity or the various
     * form activities.  Check the data for consistency.
     *
     * @param intent - the intent to copy data from
     */
    private void copyIntentData(Intent intent) {
        // A key that is absent leaves the field as it was, so a result intent that carries only
        // one group of values merges into the others. A key that is present but fails the numeric
        // check clears the field instead of keeping the old value.
        if (intent.hasExtra(EXTRA_CONCENTRATION)) {
            String extConcentration = intent.getStringExtra(EXTRA_CONCENTRATION);
            if (NumberUtils.isNumber(extConcentration)) {
                concentration = extConcentration;
            } else {
                concentration = null;
            }
        }

        if (intent.hasExtra(EXTRA_WEIGHT)) {
            String extWeight = intent.getStringExtra(EXTRA_WEIGHT);
            if (NumberUtils.isNumber(extWeight)) {
                weight = extWeight;
            } else {
                weight = null;
            }
        }

        if (intent.hasExtra(EXTRA_VOLUME)) {
            String extVolume = intent.getStringExtra(EXTRA_VOLUME);
            if (NumberUtils.isNumber(extVolume)) {
                volume = extVolume;
            } else {
                volume = null;
            }
        }

        if (intent.hasExtra(EXTRA_QUANTITY1)) {
            String extQuantity1 = intent.getStringExtra(EXTRA_QUANTITY1);
            if (NumberUtils.isNumber(extQuantity1)) {
                quantity1 = extQuantity1;
            } else {
                quantity1 = null;
            }
        }

        if (intent.hasExtra(EXTRA_QUANTITY2)) {
            String extQuantity2 = intent.getStringExtra(EXTRA_QUANTITY2);
            if (NumberUtils.isNumber(extQuantity2)) {
                quantity2 = extQuantity2;
            } else {
                quantity2 = null;
            }
        }

        // Unit strings are taken as they come, with no check.
        if (intent.hasExtra(EXTRA_CONCENTRATION_UNITS)) {
            concentrationUnits = intent.getStringExtra(EXTRA_CONCENTRATION_UNITS);
        }

        if (intent.hasExtra(EXTRA_WEIGHT_UNITS)) {
            weightUnits = intent.getStringExtra(EXTRA_WEIGHT_UNITS);
        }

        if (intent.hasExtra(EXTRA_VOLUME_UNITS)) {
            volumeUnits = intent.getStringExtra(EXTRA_VOLUME_UNITS);
        }

        // When both the old and the new dose-unit strings give lists of two or more entries, their
        // first entries are compared by unit type. If the types differ, the concentration and its
        // units are cleared, so a concentration entered for one kind of dose unit is not carried
        // over to a dose of another kind. With a shorter list the unit stays null, and that null
        // is what getUnitType is asked about.
        if (intent.hasExtra(EXTRA_DOSAGE_UNITS)) {
            String previousUnit = null;
            String newUnit = null;

            if (dosageUnits != null) {
                ArrayList<String> previousList = TVUnitConverter.doseUnitStringToArray(dosageUnits);
                if ((previousList != null) && (previousList.size() > 1)) {
                    previousUnit = previousList.get(0);
                }

                ArrayList<String> newList = TVUnitConverter.doseUnitStringToArray(intent.getStringExtra(EXTRA_DOSAGE_UNITS));
                if ((newList != null) && (newList.size() > 1)) {
                    newUnit = newList.get(0);
                }

                if (TVUnitConverter.getUnitType(previousUnit) != TVUnitConverter.getUnitType(newUnit)) {
                    concentrationUnits = null;
                    concentration = null;
                }

                dosageUnits = intent.getStringExtra(EXTRA_DOSAGE_UNITS);

            } else {
                // With no earlier dosage units there is nothing to compare against, so the new
                // string is taken as is.
                dosageUnits = intent.getStringExtra(EXTRA_DOSAGE_UNITS);
            }
        }

        if (intent.hasExtra(EXTRA_DRUGNAME)) {
            drugName = intent.getStringExtra(EXTRA_DRUGNAME);
        }
    }

    /**
     * Save out all the bundle data and return the bundle.  Used in
     * onSaveInstanceState().
     *
     * @return - the bundle
     */
    private Bundle saveBundleData() {
        // Every key is written even when its value is null, so copyBundleData finds every key
        // present on restore.
        Bundle outBundle = new Bundle();

        outBundle.putString(EXTRA_CONCENTRATION, concentration);
        outBundle.putString(EXTRA_WEIGHT, weight);
        outBundle.putString(EXTRA_VOLUME, volume);
        outBundle.putString(EXTRA_QUANTITY1, quantity1);
        outBundle.putString(EXTRA_QUANTITY2, quantity2);
        outBundle.putString(EXTRA_CONCENTRATION_UNITS, concentrationUnits);
        outBundle.putString(EXTRA_DOSAGE_UNITS, dosageUnits);
        outBundle.putString(EXTRA_VOLUME_UNITS, volumeUnits);
        outBundle.putString(EXTRA_WEIGHT_UNITS, weightUnits);
        outBundle.putString(EXTRA_DRUGNAME, drugName);
        // The launch intent goes in as a Parcelable so that reset still works after the activity
        // is recreated.
        outBundle.putParcelable(EXTRA_ORIG_INTENT, originalIntent);

        return outBundle;
    }

    /**
     * Restore the fields from a saved bundle.
     *
     * @param bundle - the bundle to read from.
     */
    private void copyBundleData(Bundle bundle) {
        // Follows the same rules as copyIntentData, field by field. Keep the two methods in step
        // when adding or changing a field.
        if (bundle.containsKey(EXTRA_CONCENTRATION)) {
            String extConcentration = bundle.getString(EXTRA_CONCENTRATION);
            if (NumberUtils.isNumber(extConcentration)) {
                concentration = extConcentration;
            } else {
                concentration = null;
            }
        }

        if (bundle.containsKey(EXTRA_WEIGHT)) {
            String extWeight = bundle.getString(EXTRA_WEIGHT);
            if (NumberUtils.isNumber(extWeight)) {
                weight = extWeight;
            } else {
                weight = null;
            }
        }

        if (bundle.containsKey(EXTRA_VOLUME)) {
            String extVolume = bundle.getString(EXTRA_VOLUME);
            if (NumberUtils.isNumber(extVolume)) {
                volume = extVolume;
            } else {
                volume = null;
            }
        }

        if (bundle.containsKey(EXTRA_QUANTITY1)) {
            String extQuantity1 = bundle.getString(EXTRA_QUANTITY1);
            if (NumberUtils.isNumber(extQuantity1)) {
                quantity1 = extQuantity1;
            } else {
                quantity1 = null;
            }
        }

        if (bundle.containsKey(EXTRA_QUANTITY2)) {
            String extQuantity2 = bundle.getString(EXTRA_QUANTITY2);
            if (NumberUtils.isNumber(extQuantity2)) {
                quantity2 = extQuantity2;
            } else {
                quantity2 = null;
            }
        }

        if (bundle.containsKey(EXTRA_CONCENTRATION_UNITS)) {
            concentrationUnits = bundle.getString(EXTRA_CONCENTRATION_UNITS);
        }

        if (bundle.containsKey(EXTRA_WEIGHT_UNITS)) {
            weightUnits = bundle.getString(EXTRA_WEIGHT_UNITS);
        }

        if (bundle.containsKey(EXTRA_VOLUME_UNITS)) {
            volumeUnits = bundle.getString(EXTRA_VOLUME_UNITS);
        }

        // In onCreate, the only caller, dosageUnits is still null, so in practice the else branch
        // stores the saved string directly.
        if (bundle.containsKey(EXTRA_DOSAGE_UNITS)) {
            String previousUnit = null;
            String newUnit = null;

            if (dosageUnits != null) {
                ArrayList<String> previousList = TVUnitConverter.doseUnitStringToArray(dosageUnits);
                if ((previousList != null) && (previousList.size() > 1)) {
                    previousUnit = previousList.get(0);
                }

                ArrayList<String> newList = TVUnitConverter.doseUnitStringToArray(bundle.getString(EXTRA_DOSAGE_UNITS));
                if ((newList != null) && (newList.size() > 1)) {
                    newUnit = newList.get(0);
                }

                if (TVUnitConverter.getUnitType(previousUnit) != TVUnitConverter.getUnitType(newUnit)) {
                    concentrationUnits = null;
                    concentration = null;
                }

                dosageUnits = bundle.getString(EXTRA_DOSAGE_UNITS);

            } else {
                dosageUnits = bundle.getString(EXTRA_DOSAGE_UNITS);
            }
        }

        if (bundle.containsKey(EXTRA_DRUGNAME)) {
            drugName = bundle.getString(EXTRA_DRUGNAME);
        }
    }

    /**
     * Reset all values to the values received by the initial intent data stored in
     * originalIntent.
     */
    private void resetToDefaultValues() {
        // Everything is cleared first because copyIntentData leaves a field alone when its key is
        // absent; without this, values edited in the forms would survive the reset.
        concentration = null;
        weight = null;
        volume = null;
        quantity1 = null;
        quantity2 = null;
        drugName = null;
        concentrationUnits = null;
        weightUnits = null;
        volumeUnits = null;
        dosageUnits = null;

        calculator = null;

        // Reapplies only what the launch intent carried, usually the quantities, dose units and
        // drug name from getStartIntent.
        copyIntentData(originalIntent);
        setTitle(drugName);
        // The calculator must be rebuilt before the adapter, because the output rows read the
        // calculator field.
        setupCalculator();
        if (calculator != null) {
            setListAdapter(getAdapterForDoseType(calculator));
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the same slide-out animation as the home button in onOptionsItemSelected.
        overridePendingTransition(R.anim.push_right_out, R.anim.push_right_in);
    }

    /**
     * Uses the current local fields to set up the calculator.
     */
    private void setupCalculator() {
        // If either quantity is too big, the calculator gets zero quantities and only the dose
        // units. Concentration, weight, volume and their units are then not copied, and
        // calculateResults is not called.
        if (NumberUtils.tooBig(quantity1) || NumberUtils.tooBig(quantity2)) {
            calculator = new TVBasicCalculator(0.0, 0.0, dosageUnits);
        } else {
            // Both quantities give a range, only the first gives a single dose, and anything else
            // gives zeros. For example, "2" and "4" build TVBasicCalculator(2.0, 4.0,
            // dosageUnits), while a second quantity without a first builds it with 0.0 and 0.0.
            if ((quantity2 != null) && NumberUtils.isNumber(quantity2)
                    && (quantity1 != null) && NumberUtils.isNumber(quantity1)) {
                calculator = new TVBasicCalculator(Double.valueOf(quantity1),
                        Double.valueOf(quantity2), dosageUnits);
            } else if ((quantity1 != null) && NumberUtils.isNumber(quantity1)) {
                calculator = new TVBasicCalculator(Double.valueOf(quantity1),
                        0.0, dosageUnits);
            } else {
                calculator = new TVBasicCalculator(0.0, 0.0, dosageUnits);
            }

            // The null check alone is enough here because the copy methods only store strings that
            // pass isNumber.
            if (concentration != null) {
                calculator.concentration = Double.valueOf(concentration);
            }

            if (weight != null) {
                calculator.weight = Double.valueOf(weight);
            }

            if (volume != null) {
                calculator.volume = Double.valueOf(volume);
            }

            if (concentrationUnits != null) {
                // The calculator keeps concentration units as a list, so the stored string is
                // split with the same converter used for dose units.
                calculator.concentrationUnits = TVUnitConverter.doseUnitStringToArray(concentrationUnits);
            }

            if (weightUnits != null) {
                calculator.weightUnits = weightUnits;
            }

            if (volumeUnits != null) {
                calculator.volumeUnits = volumeUnits;
            }

            // Any exception from calculateResults is dropped, so the rows are still built from
            // whatever outputs the calculator then holds.
            try {
                calculator.calculateResults();
            } catch (Exception e) {
            }
        }
    }

    //-----------------------------------------------------------------------
    // android methods
    //-----------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_basic_calculator);
        // Shows the action bar's up arrow, which onOptionsItemSelected handles as
        // android.R.id.home.
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);

        // On recreation the fields come from the saved bundle and the launch intent from its
        // Parcelable copy; otherwise both come from the intent that started the activity.
        if (savedInstanceState != null) {
            // restoring saved state
            copyBundleData(savedInstanceState);
            originalIntent = savedInstanceState.getParcelable(EXTRA_ORIG_INTENT);

        } else {
            // activity created from intent source
            originalIntent = getIntent();
            copyIntentData(getIntent());
        }
        // The title is the drug name, which may be null when the launch intent carried none.
        setTitle(drugName);
        setupCalculator();
        // Same order as in resetToDefaultValues: fields first, then calculator, then adapter.
        if (calculator != null) {
            setListAdapter(getAdapterForDoseType(calculator));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The fields are added to the system's bundle before super runs, so both sets of state are
        // saved together.
        outState.putAll(saveBundleData());
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only home and reset are handled here; any other item is passed to the superclass, whose
        // answer is returned.
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up closes this screen with the same animation as the back key instead of
                // navigating to a parent screen.
                this.finish();
                overridePendingTransition(R.anim.push_right_out, R.anim.push_right_in);
                break;
            case R.id.reset:
                resetToDefaultValues();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        // Inflates the menu that holds the reset item handled in onOptionsItemSelected.
        menuInflater.inflate(R.menu.basic_calculator, menu);
        return super.onCreateOptionsMenu(menu);
    }


    //-----------------------------------------------------------------------
    // accessory methods
    //-----------------------------------------------------------------------

    /**
     * Returns the Intent needed to launch this activity.
     *
     * @param packageContext - the Context from which the launch will be done.
     * @return - the intent needed to launch this activity, or null if the context is null.
     */
    public static Intent getStartIntent(Context packageContext,
                                        String quantity1, String quantity2, String dosageUnits,
                                        String drugName) {

        // Returns null for a null context. Otherwise the intent carries only the quantities, dose
        // units and drug name, so concentration, weight and volume start unset.
        Intent intent;
        if (packageContext == null) {
            intent = null;
        } else {
            intent = new Intent(packageContext, BasicCalculatorActivity.class);

            intent.putExtra(BasicCalculatorActivity.EXTRA_QUANTITY1, quantity1);
            intent.putExtra(BasicCalculatorActivity.EXTRA_QUANTITY2, quantity2);
            intent.putExtra(BasicCalculatorActivity.EXTRA_DOSAGE_UNITS, dosageUnits);
            intent.putExtra(BasicCalculatorActivity.EXTRA_DRUGNAME, drugName);
        }
        return intent;
    }

    /**
     * Builds an intent with no target, holding only the dosage extras. When such an intent reaches
     * onActivityResult, copyIntentData changes only the fields whose keys it carries, which can
     * also clear the concentration when the dose unit type changes.
     */
    public static Intent getUpdateIntentDosage(String quantity1,
                                               String quantity2,
                                               String dosageUnits) {

        Intent intent = new Intent();

        intent.putExtra(EXTRA_QUANTITY1, quantity1);
        intent.putExtra(EXTRA_QUANTITY2, quantity2);
        intent.putExtra(EXTRA_DOSAGE_UNITS, dosageUnits);

        return intent;
    }

    /**
     * Carries only the concentration and its units, so the other inputs are kept when it is
     * merged.
     */
    public static Intent getUpdateIntentConcentration(String concentration,
                                                      String concentrationUnits) {
        Intent intent = new Intent();

        intent.putExtra(EXTRA_CONCENTRATION, concentration);
        intent.putExtra(EXTRA_CONCENTRATION_UNITS, concentrationUnits);

        return intent;
    }

    /**
     * Carries only the weight and its units.
     */
    public static Intent getUpdateIntentWeight(String weight, String weightUnits) {
        Intent intent = new Intent();

        intent.putExtra(EXTRA_WEIGHT, weight);
        intent.putExtra(EXTRA_WEIGHT_UNITS, weightUnits);

        return intent;
    }

    /**
     * Carries only the volume and its units.
     */
    public static Intent getUpdateIntentVolume(String volume, String volumeUnits) {
        Intent intent = new Intent();

        intent.putExtra(EXTRA_VOLUME, volume);
        intent.putExtra(EXTRA_VOLUME_UNITS, volumeUnits);

        return intent;
    }

    /**
     * The rows are picked from the dose type. For example, VolumePerMass gives spacer, dosage,
     * weight, spacer and total volume. Mass or Amount gives spacer, dosage, required
     * concentration, spacer and total volume. Unknown, MassPerMass and AmountPerMass get both
     * output rows. Any other type gets only the two spacers. The output rows read the calculator
     * field, not this argument, so callers pass that field.
     */
    private SimpleBaseAdapter getAdapterForDoseType(TVCalculator calculator) {
        TVDoseType doseType = calculator.getDoseType();
        SimpleBaseAdapter adapter = new SimpleBaseAdapter(this);
        // An inflated empty row is the spacer before the input rows; another one follows them.
        LinearLayout emptyRow = (LinearLayout) LinearLayout.inflate(this, R.layout.list_item_empty, null);

        // define the body of the table layout based on
        // which dose type has been selected
        adapter.addView(emptyRow);
        switch (doseType) {
            case Unknown:
            case MassPerMass:
            case AmountPerMass:
                adapter.addView(getDosageRow());
                adapter.addView(getWeightRow());
                // For these types the concentration is optional, so a missing value shows
                // "[optional]" instead of the red "!".
                adapter.addView(getConcentrationRow(true));
                break;

            case VolumePerMass:
                adapter.addView(getDosageRow());
                adapter.addView(getWeightRow());
                break;

            case MassPerVolume:
            case AmountPerVolume:
                adapter.addView(getDosageRow());
                adapter.addView(getVolumeRow());
                break;

            case Mass:
            case Amount:
                adapter.addView(getDosageRow());
                // Here the concentration is required, so a missing value is marked in red.
                adapter.addView(getConcentrationRow(false));
                break;

            default:
                break;
        }
        // A second inflation is needed because a view can have only one parent.
        adapter.addView(LinearLayout.inflate(this, R.layout.list_item_empty, null));

        // define the output values for the table layout
        if ((doseType == TVDoseType.MassPerVolume) ||
                (doseType == TVDoseType.AmountPerVolume) ||
                (doseType == TVDoseType.MassPerMass) ||
                (doseType == TVDoseType.AmountPerMass) ||
                (doseType == TVDoseType.Unknown)) {

            // The total dose is shown only for the per-mass, per-volume and Unknown types.
            adapter.addView(getTotalDosageRow());
        }

        if ((doseType == TVDoseType.Mass) ||
                (doseType == TVDoseType.Amount) ||
                (doseType == TVDoseType.VolumePerMass) ||
                (doseType == TVDoseType.MassPerMass) ||
                (doseType == TVDoseType.AmountPerMass) ||
                (doseType == TVDoseType.Unknown)) {

            // The total volume is shown for the plain mass and amount types, volume per mass, mass
            // or amount per mass, and Unknown.
            adapter.addView(getTotalVolumeRow());
        }

        return adapter;
    }

    /**
     * Shows the dose as a range, a single value, or a red "!" when the first quantity is missing
     * or not numeric. For example, "2.50" and "5" show as "2.5-5" followed by the filtered dose
     * units.
     */
    private ViewGroup getDosageRow() {
        LinearLayout row = (LinearLayout) LinearLayout.inflate(this, R.layout.list_item_calculator_row,
                null);

        TextView text1 = (TextView) row.findViewById(android.R.id.text1);
        TextView text2 = (TextView) row.findViewById(android.R.id.text2);
        String quantity1, quantity2;
        quantity1 = this.quantity1;
        quantity2 = this.quantity2;
        // The filtered units are used both for display and for the form, while the click handler
        // checks the unfiltered field.
        String doseUnits = TVUnitConverter.filterUnits(dosageUnits);
        String dosageText;
        if ((quantity2 != null) && (NumberUtils.isNumber(quantity2))
                && (quantity1 != null) && (NumberUtils.isNumber(quantity1))) {
            dosageText =
                    String.format("%s-%s %s", formatter.format(Double.valueOf(quantity1)),
                            formatter.format(Double.valueOf(quantity2)), doseUnits);

        } else if ((quantity1 != null) && (NumberUtils.isNumber(quantity1))) {
            dosageText =
                    String.format("%s %s", formatter.format(Double.valueOf(quantity1)), doseUnits);

        } else {
            dosageText = "!";
            // A red "!" marks a required input that is still missing; the concentration, weight
            // and volume rows do the same.
            text2.setTextColor(getResources().getColor(R.color.red));
        }
        text1.setText("Dosage");
        text2.setText(dosageText);

        // The click handler captures the values as they were when the row was built; this is why
        // every result rebuilds the whole adapter.
        final String finalQuantity1 = quantity1;
        final String finalQuantity2 = quantity2;
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                // This reads the field when the row is tapped. With null or empty dose units the
                // tap throws instead of opening the form.
                if ((dosageUnits == null) || (dosageUnits.isEmpty())) {
                    throw new RuntimeException("Dosage units incorrectly loaded");
                } else {
                    intent = FormActivity.getIntentForDosage(BasicCalculatorActivity.this,
                            finalQuantity1, finalQuantity2, doseUnits);
                    // Every form is started with request code 1, and onActivityResult does not
                    // tell them apart.
                    startActivityForResult(intent, 1);
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                }
            }
        };
        row.setOnClickListener(listener);
        return row;
    }

    /**
     * isOptional only decides what a missing value shows: "[optional]" when true, a red "!" when
     * false.
     */
    private ViewGroup getConcentrationRow(boolean isOptional) {
        LinearLayout row = (LinearLayout) LinearLayout.inflate(this, R.layout.list_item_calculator_row,
                null);

        TextView text1 = (TextView) row.findViewById(android.R.id.text1);
        TextView text2 = (TextView) row.findViewById(android.R.id.text2);
        String concentration;
        String concentrationUnits;
        String defaultDosageUnit = null;

        // This local list hides the dosageUnits field within this method. Its first entry, when
        // there is one, is used as the default unit.
        ArrayList<String> dosageUnits = TVUnitConverter.doseUnitStringToArray(this.dosageUnits);
        if ((dosageUnits != null) && (dosageUnits.size() >= 1)) {
            defaultDosageUnit = dosageUnits.get(0);
        }

        // A null concentration is handed to the form as an empty string, never as null.
        concentration = this.concentration == null ? "" : this.concentration;
        // Without concentration units, the first dose unit plus "/mL" is offered. For example, a
        // first unit of "mg" gives "mg/mL". With no dose unit either, the form offers "mg/mL".
        concentrationUnits = this.concentrationUnits == null ? (defaultDosageUnit == null ? null : defaultDosageUnit + "/mL") : this.concentrationUnits;

        String concentrationText;
        if ((concentration != null) && NumberUtils.isNumber(concentration)) {
            concentrationText =
                    String.format("%s %s", formatter.format(Double.valueOf(concentration)),
                            concentrationUnits);

        } else if (isOptional) {
            concentrationText = "[optional]";

        } else {
            concentrationText = "!";
            text2.setTextColor(getResources().getColor(R.color.red));
        }

        text1.setText("Concentration");
        text2.setText(concentrationText);

        final String finalUnits = concentrationUnits;
        final String finalConcentration = concentration;
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                // With no units from any source, the form opens with "mg/mL".
                if ((finalUnits == null) || (finalUnits.isEmpty())) {
                    intent = FormActivity.getIntentForConcentration(BasicCalculatorActivity.this,
                            finalConcentration, "mg/mL");
                } else {
                    intent = FormActivity.getIntentForConcentration(BasicCalculatorActivity.this,
                            finalConcentration, finalUnits);
                }
                startActivityForResult(intent, 1);
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            }
        };
        row.setOnClickListener(listener);
        return row;
    }

    /**
     * Shows the weight with its units, or a red "!" when the weight is missing or not numeric.
     * There is no optional case for weight.
     */
    private ViewGroup getWeightRow() {
        LinearLayout row = (LinearLayout) LinearLayout.inflate(this, R.layout.list_item_calculator_row,
                null);

        TextView text1 = (TextView) row.findViewById(android.R.id.text1);
        TextView text2 = (TextView) row.findViewById(android.R.id.text2);
        String weight;
        String weightUnits;

        weight = this.weight == null ? "" : this.weight;
        weightUnits = this.weightUnits;

        String weightText;
        if ((weight != null) && NumberUtils.isNumber(weight)) {
            weightText =
                    String.format("%s %s", formatter.format(Double.valueOf(weight)),
                            weightUnits);
        } else {
            weightText = "!";
            text2.setTextColor(getResources().getColor(R.color.red));
        }

        text1.setText("Weight");
        text2.setText(weightText);

        final String finalUnits = weightUnits;
        final String finalWeight = weight;
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                // With no weight units, the form takes the entry at index 1 of the dose-unit list
                // when the list has two or more entries, and otherwise "kg".
                if (finalUnits == null) {
                    ArrayList<String> units = TVUnitConverter.doseUnitStringToArray(dosageUnits);
                    if ((units != null) && (units.size() >= 2)) {
                        intent = FormActivity.getIntentForWeight(BasicCalculatorActivity.this,
                                finalWeight, units.get(1));
                    } else {
                        intent = FormActivity.getIntentForWeight(BasicCalculatorActivity.this,
                                finalWeight, "kg");
                    }
                } else {
                    intent = FormActivity.getIntentForWeight(BasicCalculatorActivity.this,
                            finalWeight, finalUnits);
                }
                startActivityForResult(intent, 1);
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            }
        };
        row.setOnClickListener(listener);
        return row;
    }

    private ViewGroup getVolumeRow() {
        LinearLayout row = (LinearLayout) LinearLayout.inflate(this, R.layout.list_item_calculator_row,
                null);

        TextView text1 = (TextView) row.findViewById(android.R.id.text1);
        TextView text2 = (TextView) row.findViewById(android.R.id.text2);
        String volume;
        String volumeUnits;
        // Null volume and units become empty strings, so the text never shows "null" and the form
        // never gets null.
        volume = this.volume == null ? "" : this.volume;
        volumeUnits = this.volumeUnits == null ? "" : this.volumeUnits;

        String volumeText;
        if ((volume != null) && NumberUtils.isNumber(volume)) {
            volumeText =
                    String.format("%s %s", formatter.format(Double.valueOf(volume)),
                            volumeUnits);

        } else {
            volumeText = "!";
            text2.setTextColor(getResources().getColor(R.color.red));
        }

        text1.setText("Volume");
        text2.setText(volumeText);

        final String finalVolume = volume;
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The form always opens with "mL", whatever volume units are stored.
                Intent intent = FormActivity.getIntentForVolume(BasicCalculatorActivity.this,
                        finalVolume, "mL");
                startActivityForResult(intent, 1);
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            }
        };
        row.setOnClickListener(listener);
        return row;
    }

    /**
     * Shows a range only when both outputs are non-zero and finite, and a single value when only
     * the first one is; anything else shows "-". For example, outputs 1.5 and 3.0 show "1.5-3"
     * followed by the calculator's volume units, while 1.5 and NaN show just "1.5" with those
     * units.
     */
    private ViewGroup getTotalVolumeRow() {
        LinearLayout row = (LinearLayout) LinearLayout.inflate(this,
                R.layout.list_item_calculator_output_row, null);

        TextView text1 = (TextView) row.findViewById(android.R.id.text1);
        TextView text2 = (TextView) row.findViewById(android.R.id.text2);
        String volumeText;

        // This reads the calculator field, so setupCalculator must have run before these rows are
        // built.
        double outputVolume1 = calculator.getOutputVolume1();
        double outputVolume2 = calculator.getOutputVolume2();

        if ((outputVolume1 != 0.0) && (!Double.isNaN(outputVolume1)) && (!Double.isInfinite(outputVolume1)) &&
                (outputVolume2 != 0.0) && (!Double.isNaN(outputVolume2)) && (!Double.isInfinite(outputVolume2))) {
            volumeText = String.format("%s-%s %s", formatter.format(outputVolume1), formatter.format(outputVolume2),
                    calculator.getOutputVolumeUnits());

        } else if ((outputVolume1 != 0.0) && (!Double.isNaN(outputVolume1)) && (!Double.isInfinite(outputVolume1))) {
            volumeText = String.format("%s %s", formatter.format(outputVolume1), calculator.getOutputVolumeUnits());

        } else {
            volumeText = "-";
        }

        text1.setText("Total Volume");
        text2.setText(volumeText);

        return row;
    }

    /**
     * Uses the same range, single-value and "-" rules as getTotalVolumeRow, applied to the dose
     * outputs.
     */
    private ViewGroup getTotalDosageRow() {
        LinearLayout row = (LinearLayout) LinearLayout.inflate(this,
                R.layout.list_item_calculator_output_row, null);

        TextView text1 = (TextView) row.findViewById(android.R.id.text1);
        TextView text2 = (TextView) row.findViewById(android.R.id.text2);
        String dosageText;

        double outputDosage1 = calculator.getOutputDose1();
        double outputDosage2 = calculator.getOutputDose2();

        // A second output of zero, NaN or infinity falls back to the single-value format, and a
        // bad first output gives "-" even when the second output is valid.
        if ((outputDosage1 != 0.0) && (!Double.isNaN(outputDosage1)) && (!Double.isInfinite(outputDosage1)) &&
                (outputDosage2 != 0.0) && (!Double.isNaN(outputDosage2)) && (!Double.isInfinite(outputDosage2))) {
            dosageText = String.format("%s-%s %s", formatter.format(outputDosage1), formatter.format(outputDosage2),
                    calculator.getOutputDoseUnits());

        } else if ((outputDosage1 != 0.0) && (!Double.isNaN(outputDosage1)) && (!Double.isInfinite(outputDosage1))) {
            dosageText = String.format("%s %s", formatter.format(outputDosage1), calculator.getOutputDoseUnits());

        } else {
            dosageText = "-";
        }

        text1.setText("Total Dose");
        text2.setText(dosageText);

        return row;
    }

    //-----------------------------------------------------------------------
    // data management
    //-----------------------------------------------------------------------

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent newData) {
        // Result data is applied whatever the request and result codes are; every form here is
        // started with request code 1. A result without data changes nothing. The adapter is
        // rebuilt because each row holds the values it was built with.
        if (newData != null)
            this.copyIntentData(newData);
        // The calculator is rebuilt before the adapter, because the output rows read its results.
        this.setupCalculator();
        setListAdapter(getAdapterForDoseType(calculator));
    }
}
