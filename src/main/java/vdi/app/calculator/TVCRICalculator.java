/*
 * Computes constant-rate infusion results: the drug volume for each end of a two-value dose range,
 * the IV rate that delivers it, and how that rate compares with a fixed maintenance rate. Callers
 * set the public input fields and then call calculateResults. That method converts weight,
 * concentration, bag volume and duration to kg, mL and hours through TVUnitConverter, and picks a
 * volume formula from the dose type set by the TVCalculator constructor. It then converts the
 * volumes back to the IV volume units and derives rates from useFluids and ivIntroductionMethod.
 * Getters return the last computed values; before the first calculation they hold Java defaults.
 */
package vdi.app.calculator;

import java.util.ArrayList;

public class TVCRICalculator extends TVCalculator {
    /**
     * Divides the rate per kg (mL/h per kg) to give the maintenance factors; a factor above 1.04
     * sets doesRateExceedMaintenance.
     */
    private static final double MAINTENANCE_RATE = 2.75575;

    /**
     * Patient weight in weightUnits; when weightUnits is m² it is a body surface area and is
     * converted to a mass.
     */
    public double weight;
    public String weightUnits;
    public double concentration;
    /**
     * Concentration units as a unit list, such as the one doseUnitStringToArray returns; reset()
     * fills it with the first dose unit and mL.
     */
    public ArrayList<String> concentrationUnits;
    public boolean useFluids;
    /**
     * Consulted only when useFluids is true; AddToBag adds the drug volume to the bag volume for
     * the rate, while other values use the bag volume alone.
     */
    public IVIntroductionMethod ivIntroductionMethod;
    public double ivVolume;
    public String ivVolumeUnits;
    /**
     * Days, hours and minutes are summed by calculateResults into one duration in hours.
     */
    public int durationDays;
    public int durationHours;
    public int durationMins;

    /**
     * Results written only by calculateResults; suffixes 1 and 2 follow dose1 and dose2.
     */
    private double maintenanceFactor1;
    private double maintenanceFactor2;
    private double outputVolume1;
    private double outputVolume2;
    private String outputVolumeUnits;
    private double outputRate1;
    private double outputRate2;
    private ArrayList<String> outputRateUnits;
    private boolean doesRateExceedMaintenance;

    public TVCRICalculator(double quantity1, double quantity2, String doseUnitsString) {
        super(quantity1, quantity2, doseUnitsString);
        
        // The superclass constructor has already called reset() by this point, so this replaces
        // the filled list with an empty one; it stays empty until reset() runs again or the field
        // is assigned.
        this.concentrationUnits = new ArrayList<String>();
    }

    // Getters
    public double getMaintenanceFactor1() { return maintenanceFactor1; }
    public double getMaintenanceFactor2() { return maintenanceFactor2; }
    public double getOutputVolume1() { return outputVolume1; }
    public double getOutputVolume2() { return outputVolume2; }
    public String getOutputVolumeUnits() { return outputVolumeUnits; }
    public double getOutputRate1() { return outputRate1; }
    public double getOutputRate2() { return outputRate2; }
    public ArrayList<String> getOutputRateUnits() { return outputRateUnits; }
    public boolean doesRateExceedMaintenance() { return doesRateExceedMaintenance; }

    @Override
    public void reset() {
        // Restores dose1, dose2 and doseUnits first, so doseUnits.get(0) below reads the default
        // first dose unit.
        super.reset();
        this.weight = 0;
        this.weightUnits = "";
        this.concentration = 0;

        // reset() also runs from the superclass constructor, before this class's constructor body,
        // while this list is still null; hence the null check.
        if (concentrationUnits == null)
            concentrationUnits = new ArrayList<String>();
        else concentrationUnits.clear();
        concentrationUnits.add(doseUnits.get(0));
        concentrationUnits.add("mL");

        // Defaults: fluids on, ReplaceInBag, bag volume in mL and zero duration.
        this.useFluids = true;
        this.ivIntroductionMethod = IVIntroductionMethod.ReplaceInBag;
        this.ivVolume = 0;
        this.ivVolumeUnits = "mL";
        this.durationDays = 0;
        this.durationHours = 0;
        this.durationMins = 0;
    }

    @Override
    public void calculateResults() {
        double normalizedTargetDose1 = 0;
        double normalizedTargetDose2 = 0;
        double normalizedWeight = 0;
        double normalizedConcentration = 0;
        double normalizedIVVolume = 0;
        double weightRatio = 0;

        // A zero weight leaves normalizedWeight and weightRatio at 0, which zeroes the
        // weight-based volumes when concentration is nonzero and keeps the maintenance flag false.
        if (weight != 0) {
            if (weightUnits.equalsIgnoreCase("m\u00b2")) {
                double bsa = weight;
                // For m² input, the derived mass becomes the working weight and the ratio is kg
                // per m².
                normalizedWeight = TVUnitConverter.massFromBSA(bsa);
                weightRatio = normalizedWeight / bsa;
            } else {
                normalizedWeight = TVUnitConverter.convertValueFromUnitToUnit(weight, weightUnits, "kg");
                weightRatio = TVUnitConverter.weightRatioFromWeight(normalizedWeight, "kg");
            }
        }
        // Called before any dose conversion below, and even for zero weight, in which case the
        // ratio passed is 0.
        TVUnitConverter.letBSAConvertToUnitByMultiplying("kg", weightRatio);

        // Determine everything in the base unit.
        if (ivVolume != 0)
            normalizedIVVolume = TVUnitConverter.convertValueFromUnitToUnit(ivVolume, ivVolumeUnits, "mL");
        // The cast keeps minutes from truncating: 1 day, 2 h and 3 min give 24 + 2 + 0.05 = 26.05
        // h, whereas integer division would drop the 0.05.
        double normalizedDuration = durationDays * 24.0 + durationHours + (double)durationMins / 60;

        // Every switch branch assigns both volumes, in mL.
        double normalizedOutputVolume1;         // Needed
        double normalizedOutputVolume2;         // Needed
        double normalizedOutputRate1 = 0;       // Needed
        double normalizedOutputRate2 = 0;       // Needed

        // Calculating the output
        // Calculating the volume output
        switch (doseType) {
            // Volume in mL = kg × dose per kg ÷ amount per mL; for example, 10 kg at 2 per kg with
            // 4 per mL gives 5 mL.
            case AmountPerMass: {
                // Since volume is in the base unit, convert only the doses and concentration.
                if (dose1 != 0)
                    normalizedTargetDose1 = TVUnitConverter.convertValueFromUnitToUnit(dose1, doseUnits, String.format("%s/kg", doseUnits.get(0)));
                if (dose2 != 0)
                    normalizedTargetDose2 = TVUnitConverter.convertValueFromUnitToUnit(dose2, doseUnits, String.format("%s/kg", doseUnits.get(0)));
                // Target units are built from the first dose unit so that dose and concentration
                // share one amount unit. A zero concentration stays 0, and the volumes below then
                // become NaN or Infinity, because double division does not throw.
                if (concentration != 0)
                    normalizedConcentration = TVUnitConverter.convertValueFromUnitToUnit(concentration, concentrationUnits, String.format("%s/mL", doseUnits.get(0)));

                // Calculate!
                normalizedOutputVolume1 = normalizedWeight * normalizedTargetDose1 / normalizedConcentration;
                normalizedOutputVolume2 = normalizedWeight * normalizedTargetDose2 / normalizedConcentration;
                break;
            }

            // Volume = hours × amount per hour ÷ amount per mL; weight is not used.
            case AmountPerTime: {
                // Since volume is in the base unit, convert only the doses and concentration.
                if (dose1 != 0)
                    normalizedTargetDose1 = TVUnitConverter.convertValueFromUnitToUnit(dose1, doseUnits, String.format("%s/h", doseUnits.get(0)));
                if (dose2 != 0)
                    normalizedTargetDose2 = TVUnitConverter.convertValueFromUnitToUnit(dose2, doseUnits, String.format("%s/h", doseUnits.get(0)));
                if (concentration != 0)
                    normalizedConcentration = TVUnitConverter.convertValueFromUnitToUnit(concentration, concentrationUnits, String.format("%s/mL", doseUnits.get(0)));

                // Calculate!
                normalizedOutputVolume1 = normalizedDuration * normalizedTargetDose1 / normalizedConcentration;
                normalizedOutputVolume2 = normalizedDuration * normalizedTargetDose2 / normalizedConcentration;
                break;
            }

            // Volume = kg × hours × amount per kg per hour ÷ amount per mL.
            case AmountPerMassPerTime: {
                // Since volume is in the base unit, convert only the doses and concentration.
                if (dose1 != 0)
                    normalizedTargetDose1 = TVUnitConverter.convertValueFromUnitToUnit(dose1, doseUnits, String.format("%s/kg/h", doseUnits.get(0)));
                if (dose2 != 0)
                    normalizedTargetDose2 = TVUnitConverter.convertValueFromUnitToUnit(dose2, doseUnits, String.format("%s/kg/h", doseUnits.get(0)));
                if (concentration != 0)
                    normalizedConcentration = TVUnitConverter.convertValueFromUnitToUnit(concentration, concentrationUnits, String.format("%s/mL", doseUnits.get(0)));

                // Calculate!
                normalizedOutputVolume1 = (normalizedWeight * normalizedDuration * normalizedTargetDose1) / normalizedConcentration;
                normalizedOutputVolume2 = (normalizedWeight * normalizedDuration * normalizedTargetDose2) / normalizedConcentration;
                break;
            }

            // The dose is converted from its first unit straight to mL and used as the volume,
            // without concentration, weight or duration.
            case Volume: {
                if (dose1 != 0)
                    normalizedTargetDose1 = TVUnitConverter.convertValueFromUnitToUnit(dose1, doseUnits.get(0), "mL");
                if (dose2 != 0)
                    normalizedTargetDose2 = TVUnitConverter.convertValueFromUnitToUnit(dose2, doseUnits.get(0), "mL");
        
                // Calculate!
                normalizedOutputVolume1 = normalizedTargetDose1;
                normalizedOutputVolume2 = normalizedTargetDose2;
                break;
            }

            // Volume = hours × mL per hour; concentration and weight are not used.
            case VolumePerTime: {
                if (dose1 != 0)
                    normalizedTargetDose1 = TVUnitConverter.convertValueFromUnitToUnit(dose1, doseUnits, "mL/h");
                if (dose2 != 0)
                    normalizedTargetDose2 = TVUnitConverter.convertValueFromUnitToUnit(dose2, doseUnits, "mL/h");

                // Calculate!
                normalizedOutputVolume1 = normalizedDuration * normalizedTargetDose1;
                normalizedOutputVolume2 = normalizedDuration * normalizedTargetDose2;
                break;
            }

            // Unlike the amount cases, dose and concentration are converted to the fixed units
            // mg/kg and mg/mL.
            case MassPerMass: {
                if (dose1 != 0)
                    normalizedTargetDose1 = TVUnitConverter.convertValueFromUnitToUnit(dose1, doseUnits, "mg/kg");
                if (dose2 != 0)
                    normalizedTargetDose2 = TVUnitConverter.convertValueFromUnitToUnit(dose2, doseUnits, "mg/kg");
                if (concentration != 0)
                    normalizedConcentration = TVUnitConverter.convertValueFromUnitToUnit(concentration, concentrationUnits, "mg/mL");

                // Calculate!
                normalizedOutputVolume1 = normalizedWeight * normalizedTargetDose1 / normalizedConcentration;
                normalizedOutputVolume2 = normalizedWeight * normalizedTargetDose2 / normalizedConcentration;
                break;
            }

            // Every dose type without its own case lands here, including MassPerMassPerTime, and
            // is converted as mg/kg/h; for example, 12.75 kg × 26.05 h × 1 mg/kg/h ÷ 25.8 mg/mL ≈
            // 12.87 mL.
            default: {
                // mg/kg/h
                if (dose1 != 0)
                    normalizedTargetDose1 = TVUnitConverter.convertValueFromUnitToUnit(dose1, doseUnits, "mg/kg/h");
                if (dose2 != 0)
                    normalizedTargetDose2 = TVUnitConverter.convertValueFromUnitToUnit(dose2, doseUnits, "mg/kg/h");
                if (concentration != 0)
                    normalizedConcentration = TVUnitConverter.convertValueFromUnitToUnit(concentration, concentrationUnits, "mg/mL");

                // Calculate!
                normalizedOutputVolume1 = (normalizedWeight * normalizedDuration * normalizedTargetDose1) / normalizedConcentration;
                normalizedOutputVolume2 = (normalizedWeight * normalizedDuration * normalizedTargetDose2) / normalizedConcentration;
                break;
            }
        }

        // Convert the output to the IV volume units and work out the IV rate.
        if (useFluids) {
            // Volumes are reported in the IV volume units; rates are computed in mL/h and then
            // converted to those units per hour.
            switch (ivIntroductionMethod) {
                case AddToBag: {
                    outputVolume1 = TVUnitConverter.convertValueFromUnitToUnit(normalizedOutputVolume1, "mL", ivVolumeUnits);
                    outputVolume2 = TVUnitConverter.convertValueFromUnitToUnit(normalizedOutputVolume2, "mL", ivVolumeUnits);
                    outputVolumeUnits = ivVolumeUnits;

                    // A rate is computed only when both the drug volume and the duration are
                    // nonzero, avoiding a division by zero hours. AddToBag counts bag plus drug:
                    // (1000 + 12.87) mL ÷ 26.05 h ≈ 38.88 mL/h.
                    if (normalizedOutputVolume1 != 0 && normalizedDuration != 0) {
                        normalizedOutputRate1 = (normalizedIVVolume + normalizedOutputVolume1) / normalizedDuration;
                        outputRate1 = TVUnitConverter.convertValueFromUnitToUnit(normalizedOutputRate1, "mL/h", String.format("%s/h", ivVolumeUnits));
                    } else {
                        outputRate1 = 0;
                        normalizedOutputRate1 = 0;
                    }
                    if (normalizedOutputVolume2 != 0 && normalizedDuration != 0) {
                        // The second rate uses dose2's volume the same way, so the pair gives the
                        // rate range.
                        normalizedOutputRate2 = (normalizedIVVolume + normalizedOutputVolume2) / normalizedDuration;
                        outputRate2 = TVUnitConverter.convertValueFromUnitToUnit(normalizedOutputRate2, "mL/h", String.format("%s/h", ivVolumeUnits));
                    } else {
                        normalizedOutputRate2 = 0;
                        outputRate2 = 0;
                    }
                    
                    // The rate units become the list [IV volume unit, h]; an existing list is
                    // cleared and reused.
                    if (outputRateUnits == null)
                        outputRateUnits = new ArrayList<String>();
                    else outputRateUnits.clear();
                    outputRateUnits.add(ivVolumeUnits);
                    outputRateUnits.add("h");
                    break;
                }
                // Any other method is treated as ReplaceInBag
                case ReplaceInBag:
                default: {
                    outputVolume1 = TVUnitConverter.convertValueFromUnitToUnit(normalizedOutputVolume1, "mL", ivVolumeUnits);
                    outputVolume2 = TVUnitConverter.convertValueFromUnitToUnit(normalizedOutputVolume2, "mL", ivVolumeUnits);
                    outputVolumeUnits = ivVolumeUnits;

                    // Continue to calculate IV rate
                    if (normalizedOutputVolume1 != 0 && normalizedDuration != 0) {
                        // Only the bag volume counts here: 1000 mL ÷ 26.05 h ≈ 38.39 mL/h. A zero
                        // first drug volume still forces the rate to 0.
                        normalizedOutputRate1 = normalizedIVVolume / normalizedDuration;
                        outputRate1 = TVUnitConverter.convertValueFromUnitToUnit(normalizedOutputRate1, "mL/h", String.format("%s/h", ivVolumeUnits));
                    } else {
                        normalizedOutputRate1 = 0;
                        outputRate1 = 0;
                    }

                    // Do not calculate rate output 2 for replacing bags.
                    normalizedOutputRate2 = 0;
                    outputRate2 = 0;

                    if (outputRateUnits == null)
                        outputRateUnits = new ArrayList<String>();
                    else outputRateUnits.clear();
                    outputRateUnits.add(ivVolumeUnits);
                    outputRateUnits.add("h");
                    break;
                }
            }
        } else {
            // Does NOT use fluids, assumes ReplaceInBag
            outputVolume1 = TVUnitConverter.convertValueFromUnitToUnit(normalizedOutputVolume1, "mL", ivVolumeUnits);
            outputVolume2 = TVUnitConverter.convertValueFromUnitToUnit(normalizedOutputVolume2, "mL", ivVolumeUnits);
            outputVolumeUnits = ivVolumeUnits;
            normalizedOutputRate1 = 0;
            normalizedOutputRate2 = 0;
            outputRate1 = 0;
            outputRate2 = 0;

            // IV rate calculation is N/A.
            if (outputRateUnits == null)
                outputRateUnits = new ArrayList<String>();
            else outputRateUnits.clear();
            // No rate is computed without fluids; the units fall back to mL/h and both rates are
            // 0, so both maintenance factors are 0 for a nonzero weight.
            outputRateUnits.add("mL");
            outputRateUnits.add("h");
        }

        // Calculate maintenance.
        maintenanceFactor1 = normalizedOutputRate1 / normalizedWeight / MAINTENANCE_RATE;
        maintenanceFactor2 = normalizedOutputRate2 / normalizedWeight / MAINTENANCE_RATE;
        // The flag is set if either end of the range is above 1.04, which 1.107 is.
        if (normalizedWeight != 0 && (maintenanceFactor1 > 1.04 || maintenanceFactor2 > 1.04)) {
            doesRateExceedMaintenance = true;
        } else {
            doesRateExceedMaintenance = false;
        }
    }

    /**
     * Runs one sample calculation with the fields assigned directly. ivIntroductionMethod keeps
     * the ReplaceInBag value that the reset() run in the constructor gave it.
     */
    public static void main(String[] args) {
        // Sample calculation.
        TVCRICalculator calculator = new TVCRICalculator(1.0, 2.5, "mg/m\u00b2/h");
        calculator.weight = 12.75;
        calculator.weightUnits = "kg";
        calculator.concentration = 25.8;
        // Assigned explicitly because the constructor leaves concentrationUnits empty.
        calculator.concentrationUnits = TVUnitConverter.doseUnitStringToArray("mg/mL");
        calculator.useFluids = true;
        calculator.ivVolume = 1000;
        calculator.ivVolumeUnits = "mL";
        calculator.durationDays = 1;
        calculator.durationHours = 2;
        calculator.durationMins = 3;
        calculator.calculateResults();

        // main reads the private result fields directly because it is inside the class.
        System.out.println(String.format("Volume: %s-%s %s", calculator.outputVolume1, calculator.outputVolume2, calculator.outputVolumeUnits));
        System.out.println(String.format("Rate: %s-%s %s", calculator.outputRate1, calculator.outputRate2, calculator.outputRateUnits));
        System.out.println(String.format("M-Factor: %s-%s", calculator.maintenanceFactor1, calculator.maintenanceFactor2));
    }
}
