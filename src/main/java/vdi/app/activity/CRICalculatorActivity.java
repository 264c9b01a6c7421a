/*
 * Collects the inputs for an infusion-rate calculation, shows them and the computed outputs as a
 * list of tappable rows, and rebuilds everything whenever an input changes. The inputs live as
 * strings in instance fields. copyIntentData fills them, first from the launch intent and later
 * from each result intent. setupCalculator turns them into a TVCRICalculator, and
 * getAdapterForDoseType builds the rows from both the fields and the calculator. Tapping an input
 * row starts a FormActivity for a result; onActivityResult merges the returned extras and repeats
 * the calculator-then-list cycle. The calculator must exist before the adapter is built, because
 * the output rows read it directly.
 */
package vdi.app.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

import vdi.app.R;
import vdi.app.calculator.IVIntroductionMethod;
import vdi.app.calculator.TVCRICalculator;
import vdi.app.calculator.TVDoseType;
import vdi.app.calculator.TVUnitConverter;
import vdi.app.ui.SimpleBaseAdapter;
import vdi.app.util.NumberUtils;

/**
 * The screen keeps no saved-instance state. Its values come only from intents and from the toggle
 * row.
 */
public class CRICalculatorActivity extends Activity {

    public final static String TAG = CRICalculatorActivity.class.getSimpleName();

    /**
     * Extra keys shared by the launch intent and by every update intent. copyIntentData reads the
     * same keys from both kinds of intent, so a result only needs to carry the keys it changes.
     */
    public final static String EXTRA_QUANTITY1 = "EXTRA_QUANTITY1";
    public final static String EXTRA_QUANTITY2 = "EXTRA_QUANTITY2";
    public final static String EXTRA_CONCENTRATION = "EXTRA_CONCENTRATION";
    public final static String EXTRA_WEIGHT = "EXTRA_WEIGHT";
    public final static String EXTRA_VOLUME = "EXTRA_VOLUME";
    public final static String EXTRA_CONCENTRATION_UNITS = "EXTRA_CONCENTRATION_UNITS";
    /**
     * The key string differs from the constant's name, so senders must use the constant rather
     * than typing the key.
     */
    public final static String EXTRA_WEIGHT_UNITS = "EXTRA_WEIGHTS_UNITS";
    public final static String EXTRA_VOLUME_UNITS = "EXTRA_VOLUME_UNITS";
    public final static String EXTRA_DOSAGE_UNITS = "EXTRA_DOSAGE_UNITS";
    public final static String EXTRA_DRUG_NAME = "EXTRA_DRUG_NAME";

    public final static String EXTRA_ADDREPLACE = "EXTRA_ADDREPLACE";
    public final static String EXTRA_IVVOLUME = "EXTRA_IVVOLUME";
    public final static String EXTRA_IVVOLUME_UNITS = "EXTRA_IVVOLUME_UNITS";
    public final static String EXTRA_DURATION_DAY = "EXTRA_DURATION_DAY";
    public final static String EXTRA_DURATION_HOUR = "EXTRA_DURATION_HOUR";
    public final static String EXTRA_DURATION_MIN = "EXTRA_DURATION_MIN";
    public static final String EXTRA_USEFLUIDS = "EXTRA_USEFLUIDS";

    private ListView listView;
    /**
     * Shows at most three decimals and drops trailing zeros. For example, 2.5 formats as "2.5",
     * 1.0 as "1" and 0.12345 as "0.123".
     */
    private DecimalFormat formatter = new DecimalFormat("#.###");

    /**
     * Input values are held as the raw strings received, with null meaning "not set". The numeric
     * ones are parsed only when the calculator is built.
     */
    private String concentration = null;
    private String weight = null;
    private String volume = null;
    private String quantity1 = null;
    private String quantity2 = null;
    private String drugName = null;

    private String concentrationUnits = null;
    private String weightUnits = null;
    private String volumeUnits = null;
    private String dosageUnits = null;

    private String addReplace = null;
    private String ivVolume = null;
    private String ivVolumeUnits = null;
    private String durationDay = null;
    private String durationHour = null;
    private String durationMin = null;
    /**
     * Null only until copyIntentData runs, which defaults it to true. getRateRow unboxes it and
     * relies on this.
     */
    private Boolean useFluids = null;

    private TVCRICalculator calculator;

    /**
     * Kept so that resetToDefaultValues can return to the values the screen was launched with.
     */
    private Intent originalIntent = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cricalculator);

        originalIntent = getIntent();

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);

        // Must run before setTitle and setupCalculator, since both read the copied fields.
        copyIntentData(getIntent());
        setTitle(drugName);

        setupCalculator();

        listView = (ListView)findViewById(android.R.id.list);

        // setupCalculator assigns a calculator on every branch, so the list is always built here.
        if(calculator != null)
            setListAdapter(getAdapterForDoseType(calculator.getDoseType()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch(item.getItemId()) {
            // Up navigation closes the screen with the same slide-out animation used for Back.
            case android.R.id.home:
                finish();
                overridePendingTransition(R.anim.push_right_out, R.anim.push_right_in);
                handled = true;
                break;
            // The reset item restores the launch values. Changes the user made since then are
            // lost.
            case R.id.reset:
                resetToDefaultValues();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    public void onBackPressed() {
        super.onBackPressed();
        // Plays the reverse of the slide-in used when the form screens open, so the screen slides
        // back out to the right.
        overridePendingTransition(R.anim.push_right_out, R.anim.push_right_in);
    }

    private void setListAdapter(ListAdapter adapt) {
        listView.setAdapter(adapt);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.cricalculator, menu);
        return true;
    }

    // region Intent
    private void copyIntentData(Intent intent) {

        // Each numeric field follows one rule. A missing key leaves the current value alone, while
        // a present but non-numeric value clears it to null. The update-intent builders omit
        // non-numeric values, so from them a bad entry keeps the old number.
        if(intent.hasExtra(EXTRA_CONCENTRATION)) {
            String extConcentration = intent.getStringExtra(EXTRA_CONCENTRATION);
            if(NumberUtils.isNumber(extConcentration))
                this.concentration = extConcentration;
            else
                this.concentration = null;
        }

        if(intent.hasExtra(EXTRA_WEIGHT)) {
            String extWeight = intent.getStringExtra(EXTRA_WEIGHT);
            if(NumberUtils.isNumber(extWeight))
                this.weight = extWeight;
            else
                this.weight = null;
        }

        if(intent.hasExtra(EXTRA_VOLUME)) {
            String extVolume = intent.getStringExtra(EXTRA_VOLUME);
            if(NumberUtils.isNumber(extVolume))
                this.volume = extVolume;
            else
                this.volume = null;
        }

        if(intent.hasExtra(EXTRA_QUANTITY1)) {
            String extQuantity1 = intent.getStringExtra(EXTRA_QUANTITY1);
            if(NumberUtils.isNumber(extQuantity1))
                this.quantity1 = extQuantity1;
            else
                this.quantity1 = null;
        }

        if(intent.hasExtra(EXTRA_QUANTITY2)) {
            String extQuantity2 = intent.getStringExtra(EXTRA_QUANTITY2);
            if(NumberUtils.isNumber(extQuantity2))
                this.quantity2 = extQuantity2;
            else
                this.quantity2 = null;
        }

        // Unit strings are copied without checks. A key that is present with a null value
        // therefore clears the stored unit.
        if(intent.hasExtra(EXTRA_CONCENTRATION_UNITS))
            this.concentrationUnits = intent.getStringExtra(EXTRA_CONCENTRATION_UNITS);

        if(intent.hasExtra(EXTRA_WEIGHT_UNITS))
            this.weightUnits = intent.getStringExtra(EXTRA_WEIGHT_UNITS);

        if(intent.hasExtra(EXTRA_VOLUME_UNITS))
            this.volumeUnits = intent.getStringExtra(EXTRA_VOLUME_UNITS);

        // When dosage units change, the unit type of the old and new first components is compared.
        // A mismatch clears the concentration and its units, because they no longer fit the dose.
        // The comparison runs only if units were already set, and a unit string that splits into
        // fewer than two parts counts as null for that side.
        if(intent.hasExtra(EXTRA_DOSAGE_UNITS)) {
            if(this.dosageUnits != null) {
                ArrayList<String> oldUnits = TVUnitConverter.doseUnitStringToArray(this.dosageUnits);
                String old = null;
                if(oldUnits != null && oldUnits.size() > 1)
                    old = oldUnits.get(0);

                ArrayList<String> newUnits = TVUnitConverter.doseUnitStringToArray(intent.getStringExtra(EXTRA_DOSAGE_UNITS));
                String new_unit = null;
                if(newUnits != null && newUnits.size() > 1)
                    new_unit = newUnits.get(0);

                if(TVUnitConverter.getUnitType(old) != TVUnitConverter.getUnitType(new_unit)) {
                    this.concentrationUnits = null; this.concentration = null;
                }
                this.dosageUnits = intent.getStringExtra(EXTRA_DOSAGE_UNITS);
            }
            else
                this.dosageUnits = intent.getStringExtra(EXTRA_DOSAGE_UNITS);
        }

        if(intent.hasExtra(EXTRA_DRUG_NAME))
            this.drugName = intent.getStringExtra(EXTRA_DRUG_NAME);

        // "Replace" is filled in only when nothing was chosen before. A result intent without this
        // key keeps the user's earlier Add/Replace choice.
        if(intent.hasExtra(EXTRA_ADDREPLACE))
            this.addReplace = intent.getStringExtra(EXTRA_ADDREPLACE);
        else if(this.addReplace == null)
            this.addReplace = "Replace";

        if(intent.hasExtra(EXTRA_IVVOLUME))
            this.ivVolume = intent.getStringExtra(EXTRA_IVVOLUME);
        if(intent.hasExtra(EXTRA_IVVOLUME_UNITS))
            this.ivVolumeUnits = intent.getStringExtra(EXTRA_IVVOLUME_UNITS);
        if(intent.hasExtra(EXTRA_DURATION_DAY))
            this.durationDay = intent.getStringExtra(EXTRA_DURATION_DAY);
        if(intent.hasExtra(EXTRA_DURATION_HOUR))
            this.durationHour = intent.getStringExtra(EXTRA_DURATION_HOUR);
        if(intent.hasExtra(EXTRA_DURATION_MIN))
            this.durationMin = intent.getStringExtra(EXTRA_DURATION_MIN);
        // Fluids default to on. The false default of getBooleanExtra is never reached, because the
        // key is known to be present.
        if(intent.hasExtra(EXTRA_USEFLUIDS))
            this.useFluids = intent.getBooleanExtra(EXTRA_USEFLUIDS, true);
        else if(this.useFluids == null)
            this.useFluids = true;

    }

    /**
     * Every field is nulled before re-reading the launch intent. copyIntentData only overwrites
     * keys that are present, so any value set by a later form would otherwise survive. With
     * dosageUnits null, the unit-type comparison is skipped and the launch units are taken
     * directly.
     */
    private void resetToDefaultValues() {
        this.concentration = null; this.weight = null; this.volume = null; this.quantity1 = null;
        this.quantity2 = null; this.drugName = null;

        this.concentrationUnits = null;
        this.weightUnits = null;
        this.volumeUnits = null;
        this.dosageUnits = null;
        this.calculator = null;

        this.addReplace = null;
        this.ivVolume = null;
        this.ivVolumeUnits = null;
        this.durationDay = null;
        this.durationHour = null;
        this.durationMin = null;
        this.useFluids = null;


        // Recopy from Original Intent
        copyIntentData(this.originalIntent);
        setTitle(this.drugName);
        setupCalculator();

        if(calculator != null)
            setListAdapter(getAdapterForDoseType(calculator.getDoseType()));
    }

    /**
     * Builds a fresh calculator from the fields. If either quantity is too big, the calculator
     * gets zero quantities and no other inputs, and calculateResults is not called. Otherwise the
     * quantities decide the shape. Two numbers give a range, quantity1 alone gives a single dose,
     * and anything else gives zeros, including a numeric quantity2 with no quantity1.
     */
    private void setupCalculator() {
        if(NumberUtils.tooBig(quantity1) || NumberUtils.tooBig(quantity2)) {
            calculator = new TVCRICalculator(0.0, 0.0, this.dosageUnits);
        } else {
            if ((this.quantity2 != null) && NumberUtils.isNumber(this.quantity2)
                    && (this.quantity1 != null) && NumberUtils.isNumber(this.quantity1)) {
                calculator = new TVCRICalculator(Double.valueOf(this.quantity1), Double.valueOf(this.quantity2), this.dosageUnits);
            } else if ((this.quantity1 != null) && NumberUtils.isNumber(this.quantity1)) {
                calculator = new TVCRICalculator(Double.valueOf(this.quantity1), 0.0, this.dosageUnits);
            } else {
                calculator = new TVCRICalculator(0.0, 0.0, this.dosageUnits);
            }

            // Only numeric or non-null values are copied. Anything unset leaves the calculator's
            // own default in place.
            if (NumberUtils.isNumber(this.weight))
                calculator.weight = Double.valueOf(this.weight);
            if (this.weightUnits != null)
                calculator.weightUnits = this.weightUnits;
            if (NumberUtils.isNumber(this.concentration))
                calculator.concentration = Double.valueOf(this.concentration);
            if (this.concentrationUnits != null)
                calculator.concentrationUnits = TVUnitConverter.doseUnitStringToArray(this.concentrationUnits);
            if (this.useFluids != null)
                calculator.useFluids = this.useFluids;
            // addReplace must be exactly "Add" or "Replace". Any other text stops setup with a
            // RuntimeException. copyIntentData's default and getUpdateIntentAddReplace produce
            // only these two values.
            if (this.addReplace != null) {

                if (this.addReplace.equals("Add"))
                    calculator.ivIntroductionMethod = IVIntroductionMethod.AddToBag;
                else if (this.addReplace.equals("Replace"))
                    calculator.ivIntroductionMethod = IVIntroductionMethod.ReplaceInBag;
                else {
                    throw new RuntimeException("What happened?");
                }
            }
            if (NumberUtils.isNumber(this.ivVolume))
                calculator.ivVolume = Double.valueOf(this.ivVolume);
            if (this.ivVolumeUnits != null)
                calculator.ivVolumeUnits = this.ivVolumeUnits;
            // Duration strings must parse as whole numbers. Integer.parseInt throws on text such
            // as "2.5", and these lines sit outside the try below.
            if (this.durationDay != null)
                calculator.durationDays = Integer.parseInt(this.durationDay);
            if (this.durationHour != null)
                calculator.durationHours = Integer.parseInt(this.durationHour);
            if (this.durationMin != null)
                calculator.durationMins = Integer.parseInt(this.durationMin);
            // A failed calculation is swallowed so the screen still opens. The output rows then
            // show whatever values the calculator holds, and non-finite or zero values display as
            // "-".
            try {
                calculator.calculateResults();
            } catch (Exception e) {
                // Calculation errors are ignored
            }
        }
    }

    /**
     * Launch intent for this screen. Quantities are added only when numeric, so a missing one
     * leaves the field null. Dose units and drug name are always added, even when null.
     */
    public static Intent getIntentForDosage(Context context, String quantity1, String quantity2, String doseUnits, String drugName) {
        Intent intent = new Intent(context, CRICalculatorActivity.class);
        if(NumberUtils.isNumber(quantity1))
            intent.putExtra(EXTRA_QUANTITY1, quantity1);
        if(NumberUtils.isNumber(quantity2))
            intent.putExtra(EXTRA_QUANTITY2, quantity2);
        intent.putExtra(EXTRA_DOSAGE_UNITS, doseUnits);
        intent.putExtra(EXTRA_DRUG_NAME, drugName);
        return intent;
    }

    /**
     * The update builders create intents with no target, each carrying just the keys for one row,
     * which copyIntentData merges. Units are always put while numbers are put only when numeric. A
     * bad number therefore keeps the old value but still replaces the units.
     */
    public static Intent getUpdateIntentDosage(String quantity1, String quantity2, String doseUnits) {
        Intent intent = new Intent();
        if(NumberUtils.isNumber(quantity1))
            intent.putExtra(EXTRA_QUANTITY1, quantity1);
        if(NumberUtils.isNumber(quantity2))
            intent.putExtra(EXTRA_QUANTITY2, quantity2);
        intent.putExtra(EXTRA_DOSAGE_UNITS, doseUnits);
        return intent;
    }

    public static Intent getUpdateIntentConcentration(String concentration, String concentrationUnits) {
        Intent intent = new Intent();
        if(NumberUtils.isNumber(concentration))
            intent.putExtra(EXTRA_CONCENTRATION, concentration);
        intent.putExtra(EXTRA_CONCENTRATION_UNITS, concentrationUnits);
        return intent;
    }

    public static Intent getUpdateIntentWeight(String weight, String weightUnits) {
        Intent intent = new Intent();
        if(NumberUtils.isNumber(weight))
            intent.putExtra(EXTRA_WEIGHT, weight);
        intent.putExtra(EXTRA_WEIGHT_UNITS, weightUnits);
        return intent;
    }

    public static Intent getUpdateIntentVolume(String volume, String volumeUnits) {
        Intent intent = new Intent();
        if(NumberUtils.isNumber(volume))
            intent.putExtra(EXTRA_VOLUME, volume);
        intent.putExtra(EXTRA_VOLUME_UNITS, volumeUnits);
        return intent;
    }

    /**
     * addReplace must not be null. Any text other than "Add" or "Replace" yields an empty intent,
     * which leaves the current choice unchanged.
     */
    public static Intent getUpdateIntentAddReplace(String addReplace) {
        Intent intent = new Intent();
        if(addReplace.equals("Replace") || addReplace.equals("Add"))
            intent.putExtra(EXTRA_ADDREPLACE, addReplace);
        return intent;
    }

    public static Intent getUpdateIntentIVVolume(String ivVolume, String ivVolumeUnits) {
        Intent intent = new Intent();
        if(NumberUtils.isNumber(ivVolume))
            intent.putExtra(EXTRA_IVVOLUME, ivVolume);
        intent.putExtra(EXTRA_IVVOLUME_UNITS, ivVolumeUnits);
        return intent;
    }

    /**
     * All three parts are always put, even when null. A present key with a null value makes
     * copyIntentData clear that part of the duration.
     */
    public static Intent getUpdateIntentDuration(String durationDay, String durationHour, String durationMin) {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_DURATION_DAY, durationDay);
        intent.putExtra(EXTRA_DURATION_HOUR, durationHour);
        intent.putExtra(EXTRA_DURATION_MIN, durationMin);
        return intent;
    }
    // endregion

    // region List Adapter Generation
    private SimpleBaseAdapter getAdapterForDoseType(TVDoseType doseType) {
        SimpleBaseAdapter adapter = new SimpleBaseAdapter(this);

        adapter.addView(LinearLayout.inflate(this, R.layout.list_item_empty, null));

        switch(doseType) {
            case Unknown:
            case MassPerMassPerTime:
            case MassPerMass:
            case AmountPerMassPerTime:
            case AmountPerMass:
                adapter.addView(getDosageRow());
                adapter.addView(getWeightRow());
                adapter.addView(getConcentrationRow(false));
                break;
            case Volume:
            case VolumePerTime:
                adapter.addView(getDosageRow());
                adapter.addView(getWeightRow());
                break;
            default:
                break;
        }
        adapter.addView(LinearLayout.inflate(this, R.layout.list_item_empty, null));

        // These three rows are built before the toggle row, because its listener grays or hides
        // them. The rate row is created here but added last, after drug volume.
        ViewGroup addReplaceRow = getAddReplaceRow();
        ViewGroup ivVolumeRow = getIVVolumeRow();
        ViewGroup rateRow = getRateRow();
        adapter.addView(getUseFluidsRow(addReplaceRow, ivVolumeRow, rateRow));
        adapter.addView(addReplaceRow);
        adapter.addView(ivVolumeRow);

        adapter.addView(LinearLayout.inflate(this, R.layout.list_item_empty, null));

        adapter.addView(getDurationRow());

        adapter.addView(LinearLayout.inflate(this, R.layout.list_item_empty, null));

        adapter.addView(getDrugVolumeRow());
        adapter.addView(rateRow);

        return adapter;
    }

    /**
     * Shows the dose as a single value or a range, and opens the dosage form prefilled with the
     * current quantities and filtered units.
     */
    private ViewGroup getDosageRow() {
        LinearLayout layout = (LinearLayout)LinearLayout.inflate(this, R.layout.list_item_calculator_row, null);
        TextView text1 = (TextView)layout.findViewById(android.R.id.text1);
        TextView text2 = (TextView)layout.findViewById(android.R.id.text2);

        final String quantity1 = this.quantity1;
        final String quantity2 = this.quantity2;
        final String dosageUnits = TVUnitConverter.filterUnits(this.dosageUnits);

        String text2String = "";
        // A range is shown only when both quantities are numeric. For example, 0.1 and 0.25 give
        // "0.1-0.25 " followed by the filtered units.
        if ((quantity2 != null) && NumberUtils.isNumber(quantity2) && (quantity1 != null) && NumberUtils.isNumber(quantity1)) {
            text2String = String.format("%s-%s %s", formatter.format(Double.valueOf(quantity1)), formatter.format(Double.valueOf(quantity2)), dosageUnits);
        } else if ((quantity1 != null) && NumberUtils.isNumber(quantity1)) {
            text2String = String.format("%s %s", formatter.format(Double.valueOf(quantity1)), dosageUnits);
        }

        text1.setText("Dosage");
        text2.setText(text2String);

        final String quantity1Value = quantity1;
        final String quantity2Value = quantity2;

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = FormActivity.getIntentForDosage(CRICalculatorActivity.this,
                        quantity1Value, quantity2Value, dosageUnits);
                // Every row uses request code 1, and onActivityResult does not check the code. Any
                // returned extras are merged the same way whichever form sent them.
                startActivityForResult(intent, 1);
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            }
        };

        layout.setOnClickListener(listener);

        return layout;
    }

    private ViewGroup getWeightRow() {
        LinearLayout layout = (LinearLayout)LinearLayout.inflate(this, R.layout.list_item_calculator_row, null);

        TextView text1 = (TextView)layout.findViewById(android.R.id.text1);
        TextView text2 = (TextView)layout.findViewById(android.R.id.text2);

        // Null becomes "", so the isNumber check below decides between the formatted weight and a
        // red "!".
        final String weight = (this.weight == null) ? "" : this.weight;
        final String weightUnits = this.weightUnits;

        String text2String;
        if((weight != null) && NumberUtils.isNumber(weight))
            text2String = String.format("%s %s", formatter.format(Double.valueOf(weight)), weightUnits);
        else {
            text2String = "!";
            text2.setTextColor(getResources().getColor(R.color.red));
        }


        text1.setText("Weight");
        text2.setText(text2String);

        final String weightUnitsValue = weightUnits;
        final String weightValue = weight;

        // The listener reads dosageUnits from the field when it is tapped, not from a copy taken
        // when the row was built.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent;
                // With no weight units chosen yet, the form is offered the second component of the
                // dose units when there are at least two, and "kg" otherwise.
                if(weightUnitsValue == null) {
                    ArrayList<String> units = TVUnitConverter.doseUnitStringToArray(dosageUnits);

                    if(units != null && units.size() >= 2) {
                        intent = FormActivity.getIntentForWeight(CRICalculatorActivity.this,
                                weightValue, units.get(1));
                    } else {
                        intent = FormActivity.getIntentForWeight(CRICalculatorActivity.this,
                                weightValue, "kg");
                    }
                } else {
                    intent = FormActivity.getIntentForWeight(CRICalculatorActivity.this,
                            weightValue, weightUnitsValue);
                }
                startActivityForResult(intent, 1);
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            }
        };
        layout.setOnClickListener(listener);

        return layout;
    }

    /**
     * The caller above always passes optional as false, so a missing concentration shows a red "!"
     * rather than "[optional]".
     */
    private ViewGroup getConcentrationRow(boolean optional) {
        LinearLayout layout = (LinearLayout)LinearLayout.inflate(this, R.layout.list_item_calculator_row, null);
        TextView text1 = (TextView)layout.findViewById(android.R.id.text1);
        TextView text2 = (TextView)layout.findViewById(android.R.id.text2);

        ArrayList<String> array = TVUnitConverter.doseUnitStringToArray(this.dosageUnits);
        String firstString = null;
        if(array != null && array.size() >= 1)
            firstString = array.get(0);

        final String concentration = (this.concentration == null) ? "" : this.concentration;
        // With no units chosen, the default is the first dose-unit component plus "/mL". For
        // example, a first component of "mg" gives "mg/mL".
        final String concentrationUnits = (this.concentrationUnits == null) ? firstString + "/mL" : this.concentrationUnits;

        String text2String;
        if((concentration != null) && NumberUtils.isNumber(concentration))
            text2String = String.format("%s %s", formatter.format(Double.valueOf(concentration)), concentrationUnits);
        else if(optional)
            text2String = "[optional]";
        else {
            text2String = "!";
            text2.setTextColor(getResources().getColor(R.color.red));
        }

        text1.setText("Concentration");
        text2.setText(text2String);

        final String concentrationValue = concentration;
        final String concentrationUnitsValue = concentrationUnits;

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = FormActivity.getIntentForConcentration(CRICalculatorActivity.this,
                        concentrationValue, concentrationUnitsValue, true);
                startActivityForResult(intent, 1);
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            }
        };
        layout.setOnClickListener(listener);

        return layout;
    }

    /**
     * Toggling writes useFluids at once but does not rebuild the calculator or list. The new value
     * feeds the next setupCalculator call. Off disables the Add/Replace and IV-volume rows, grays
     * their text and hides the rate row. On reverses this.
     */
    private ViewGroup getUseFluidsRow(final ViewGroup addReplaceRow, final ViewGroup ivVolumeRow, final ViewGroup rateRow) {
        LinearLayout layout = (LinearLayout)LinearLayout.inflate(this, R.layout.list_item_toggle, null);

        TextView text1 = (TextView)layout.findViewById(android.R.id.text1);
        Switch theSwitch = (Switch)layout.findViewById(android.R.id.toggle);

        text1.setText("Use Fluids?");
        CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                useFluids = isChecked;

                TextView text1 = (TextView)addReplaceRow.findViewById(android.R.id.text1);
                TextView text2 = (TextView)addReplaceRow.findViewById(android.R.id.text2);
                TextView text1_b = (TextView)ivVolumeRow.findViewById(android.R.id.text1);
                TextView text2_b = (TextView)ivVolumeRow.findViewById(android.R.id.text2);

                TextView text1_c = (TextView)rateRow.findViewById(android.R.id.text1);
                TextView text2_c = (TextView)rateRow.findViewById(android.R.id.text2);

                if(!isChecked)
                {
                    addReplaceRow.setEnabled(isChecked);
                    ivVolumeRow.setEnabled(isChecked);
                    rateRow.setVisibility(View.GONE);

                    text1.setTextColor(getResources().getColor(R.color.gray));
                    text2.setTextColor(getResources().getColor(R.color.gray));
                    text1_b.setTextColor(getResources().getColor(R.color.gray));
                    text2_b.setTextColor(getResources().getColor(R.color.gray));
                } else {
                    addReplaceRow.setEnabled(isChecked);
                    ivVolumeRow.setEnabled(isChecked);
                    rateRow.setVisibility(View.VISIBLE);

                    // The values get back a selector color list rather than a single color, so
                    // they keep their state-based coloring. The parser is closed in finally
                    // whether or not parsing fails.
                    XmlResourceParser parser = getResources().getXml(R.drawable.selector_calculator_row_item);
                    try {
                        ColorStateList csl = ColorStateList.createFromXml(getResources(), parser);
                        text1.setTextColor(getResources().getColor(R.color.black));
                        text2.setTextColor(csl);
                        text1_b.setTextColor(getResources().getColor(R.color.black));
                        text2_b.setTextColor(csl);

                        // Restoring the selector colors would otherwise hide the red marking of a
                        // missing IV volume. A value of "!" is therefore set back to red.
                        if(text2_b.getText().equals("!"))
                            text2_b.setTextColor(getResources().getColor(R.color.red));
                    } catch (XmlPullParserException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        parser.close();
                    }

                }
            } };

        theSwitch.setOnCheckedChangeListener(listener);
        // The listener is attached before setChecked so that a state change here also styles the
        // dependent rows.
        if(this.useFluids != null)
            theSwitch.setChecked(this.useFluids);

        return layout;
    }

    private ViewGroup getAddReplaceRow() {
        LinearLayout layout = (LinearLayout)LinearLayout.inflate(this, R.layout.list_item_calculator_row, null);
        TextView text1 = (TextView)layout.findViewById(android.R.id.text1);
        TextView text2 = (TextView)layout.findViewById(android.R.id.text2);

        // The row shows "Replace" when nothing was chosen, matching copyIntentData's default. It
        // never shows a red "!".
        final String text2String = (addReplace == null) ? "Replace" : addReplace;

        text1.setText("Add/Replace");
        text2.setText(text2String);

        final String addReplaceText = text2String;

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = FormActivity.getIntentForAddReplace(CRICalculatorActivity.this, addReplaceText);
                startActivityForResult(intent, 1);
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            }
        };

        layout.setOnClickListener(listener);

        return layout;
    }

    private ViewGroup getIVVolumeRow() {
        LinearLayout layout = (LinearLayout)LinearLayout.inflate(this, R.layout.list_item_calculator_row, null);

        TextView text1 = (TextView)layout.findViewById(android.R.id.text1);
        TextView text2 = (TextView)layout.findViewById(android.R.id.text2);

        // A missing IV volume becomes "" and shows a red "!". Missing units default to "mL" for
        // both the display and the form.
        final String ivVolume = (this.ivVolume == null) ? "" : this.ivVolume;
        final String ivVolumeUnits = (this.ivVolumeUnits == null) ? "mL" : this.ivVolumeUnits;

        String text2String;
        if((ivVolume != null) && NumberUtils.isNumber(ivVolume))
            text2String = String.format("%s %s", formatter.format(Double.valueOf(ivVolume)), ivVolumeUnits);
        else {
            text2String = "!";
            text2.setTextColor(getResources().getColor(R.color.red));
        }


        text1.setText("IV Volume");
        text2.setText(text2String);

        final String ivVolumeValue = ivVolume;
        final String ivVolumeUnitsValue = ivVolumeUnits;

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = FormActivity.getIntentForIVVolume(CRICalculatorActivity.this,
                        ivVolumeValue, ivVolumeUnitsValue);
                startActivityForResult(intent, 1);
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            }
        };
        layout.setOnClickListener(listener);

        return layout;
    }

    private ViewGroup getDurationRow() {
        LinearLayout layout = (LinearLayout)LinearLayout.inflate(this, R.layout.list_item_calculator_row, null);
        TextView text1 = (TextView)layout.findViewById(android.R.id.text1);
        TextView text2 = (TextView)layout.findViewById(android.R.id.text2);

        // Only the parts that are set are joined with ", ". For example, day "1", hour null and
        // minute "30" give "1 day, 30 min": the day sets count to 1, so the minutes get a leading
        // comma. count only needs to become positive once.
        int count = 0;
        String durationString = "";
        if(this.durationDay != null) {
            durationString += this.durationDay + " day";
            ++count;
        }
        if(this.durationHour != null) {
            if(count > 0)
                durationString += ", " + this.durationHour + " hour";
            else {
                durationString += this.durationHour + " hour";
                ++count;
            }
        }
        if(this.durationMin != null) {
            if(count > 0)
                durationString += ", " + this.durationMin + " min";
            else {
                ++count;
                durationString += this.durationMin + " min";
            }
        }


        // The text is empty only when all three parts are null. A part holding an empty string
        // still adds its label.
        if(durationString.isEmpty()) {
            durationString = "!";
            text2.setTextColor(getResources().getColor(R.color.red));
        }

        text1.setText("Duration");
        text2.setText(durationString);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener reads the duration fields at tap time rather than values captured
                // when the row was built.
                Intent intent = FormActivity.getIntentForDuration(CRICalculatorActivity.this,
                        durationDay, durationHour, durationMin);
                startActivityForResult(intent, 1);
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            }
        };
        layout.setOnClickListener(listener);


        return layout;
    }

    /**
     * Output-only row with no click listener. Its text comes entirely from the calculator built
     * just before the list.
     */
    private ViewGroup getDrugVolumeRow() {
        LinearLayout layout = (LinearLayout)LinearLayout.inflate(this, R.layout.list_item_calculator_output_row, null);
        TextView text1 = (TextView)layout.findViewById(android.R.id.text1);
        TextView text2 = (TextView)layout.findViewById(android.R.id.text2);


        double volume1 = calculator.getOutputVolume1();
        double volume2 = calculator.getOutputVolume2();

        String text2String;
        // Two usable volumes give a range, only the first gives a single value, and zero, NaN or
        // infinite values fall back to "-". A usable second volume alone is not shown.
        if((volume1 != 0.0) && !Double.isNaN(volume1) && !Double.isInfinite(volume1)
                && (volume2 != 0.0) && !Double.isNaN(volume2) && !Double.isInfinite(volume2))
            text2String = String.format("%s-%s %s", formatter.format(volume1), formatter.format(volume2), calculator.getOutputVolumeUnits());
        else if((volume1 != 0.0) && !Double.isNaN(volume1) && !Double.isInfinite(volume1))
            text2String = String.format("%s %s", formatter.format(volume1), calculator.getOutputVolumeUnits());
        else
            text2String = "-";


        text1.setText("Drug Volume");
        text2.setText(text2String);

        return layout;
    }

    private ViewGroup getRateRow() {
        LinearLayout layout = (LinearLayout)LinearLayout.inflate(this, R.layout.list_item_calculator_output_row, null);
        TextView text1 = (TextView)layout.findViewById(android.R.id.text1);
        TextView text2 = (TextView)layout.findViewById(android.R.id.text2);

        double rate1 = calculator.getOutputRate1();
        double rate2 = calculator.getOutputRate2();
        // The rate units are joined with "/". For example, ["mL", "hr"] gives "mL/hr", and a null
        // list gives an empty unit text.
        final ArrayList<String> outputUnits = calculator.getOutputRateUnits();
        String rateUnitsString = "";
        for(int i=0;(outputUnits != null) && i<outputUnits.size(); ++i) {
            rateUnitsString += outputUnits.get(i);
            if(i+1 < outputUnits.size()) {
                rateUnitsString += "/";
            }
        }


        String text2String;
        if((rate1 != 0.0) && !Double.isNaN(rate1) && !Double.isInfinite(rate1)
                && (rate2 != 0.0) && !Double.isNaN(rate2) && !Double.isInfinite(rate2))
            text2String = String.format("%s-%s %s", formatter.format(rate1), formatter.format(rate2), rateUnitsString);
        else if((rate1 != 0.0) && !Double.isNaN(rate1) && !Double.isInfinite(rate1))
            text2String = String.format("%s %s", formatter.format(rate1), rateUnitsString);
        else
            text2String = "-";

        // The label adds the maintenance factors with one decimal, using the same range-or-single
        // rules as the rate. A factor above 1.0 colors the row red. For example, a single factor
        // of 1.5 gives "Rate (1.5x maintenance)" on a red background.
        boolean danger = false;
        if ((calculator.getMaintenanceFactor1() != 0.0) && !Double.isNaN(calculator.getMaintenanceFactor1()) && !Double.isInfinite(calculator.getMaintenanceFactor1())
                && (calculator.getMaintenanceFactor2() != 0.0) && !Double.isNaN(calculator.getMaintenanceFactor2()) && !Double.isInfinite(calculator.getMaintenanceFactor2())) {
            text1.setText(String.format("Rate (%.1fx-%.1fx maintenance)", calculator.getMaintenanceFactor1(), calculator.getMaintenanceFactor2()));

            if ((calculator.getMaintenanceFactor1() > 1.0) || (calculator.getMaintenanceFactor2() > 1.0))
                danger = true;
        }
        else if((calculator.getMaintenanceFactor1() != 0.0) && !Double.isNaN(calculator.getMaintenanceFactor1()) && !Double.isInfinite(calculator.getMaintenanceFactor1())) {
            text1.setText(String.format("Rate (%.1fx maintenance)", calculator.getMaintenanceFactor1()));

            if(calculator.getMaintenanceFactor1() > 1.0)
                danger = true;
        }
        else
            text1.setText("Rate");

        text2.setText(text2String);

        if(danger)
            layout.setBackgroundColor(getResources().getColor(R.color.red_4));

        // The row starts hidden when fluids are off, matching what the toggle listener does when
        // switched off.
        if(!this.useFluids)
            layout.setVisibility(View.GONE);

        return layout;
    }
    // endregion

    // region Activity Result
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result without data, such as a form closed without one, changes nothing.
        if (data != null)
            copyIntentData(data);
        // The calculator and every row are rebuilt even when no data came back. The result code is
        // not checked, so a cancelled form also refreshes the list.
        setupCalculator();

        setListAdapter(getAdapterForDoseType(calculator.getDoseType()));
    }
    // endregion
}
