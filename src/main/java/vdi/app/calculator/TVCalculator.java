package vdi.app.calculator;

import java.util.ArrayList;

/**
 * Holds a dose range, dose1 to dose2, and its units; subclasses override reset and
 * calculateResults.
 */
public class TVCalculator {
    protected TVDoseType doseType;
    protected double quantity1;
    protected double quantity2;
    protected ArrayList<String> doseUnitsDefault; // DO NOT MODIFY.
    protected double dose1;
    protected double dose2;
    protected ArrayList<String> doseUnits;

    public TVCalculator(double quantity1, double quantity2, String doseUnitsString) {
        // Create the default dose units.
        this.quantity1 = quantity1;
        this.quantity2 = quantity2;
        this.doseUnitsDefault = TVUnitConverter.doseUnitStringToArray(doseUnitsString);
        // reset is overridable and runs before subclass constructor bodies, so overrides must cope
        // with their own fields still unset.
        reset();

        // Copy the default dose units for display purposes.
        doseUnits = new ArrayList<String>(doseUnitsDefault);

        // Save the dose type.
        doseType = TVUnitConverter.determineDoseTypeFromString(doseUnitsString);
    }

    // Clean up
    public void reset() {
        dose1 = quantity1;
        dose2 = quantity2;
        // A fresh copy each time, so edits to doseUnits never reach doseUnitsDefault.
        doseUnits = new ArrayList<String>(doseUnitsDefault);
    }

    public TVDoseType getDoseType() { return doseType; }

    public void calculateResults() {
        // Nothing happens here; subclasses compute their results.
    }
}
