/*
 * Dose and volume calculator built on TVCalculator. The caller sets the public weight,
 * concentration and volume inputs with their units, then calls calculateResults. That method picks
 * a formula from the inherited doseType and fills the output fields that the getters return. dose1
 * and dose2 go through the same steps independently, and a zero dose gives zero outputs. Unit
 * conversions go through TVUnitConverter static methods. The per-weight branches pass a weight
 * ratio to that converter before converting doses, so that call has to come first. reset restores
 * default inputs and reads doseUnits.get(0), so the inherited doseUnits must be filled before it
 * runs.
 */
package vdi.app.calculator;

import java.util.ArrayList;

public class TVBasicCalculator extends TVCalculator
{
    public double weight;
    public String weightUnits;

    public double concentration;
    /**
     * Two entries, numerator then denominator, e.g. ["mg","mL"]. Entry 0 is converted to the dose
     * unit; entry 1 becomes the output volume unit.
     */
    public ArrayList<String> concentrationUnits = new ArrayList<>();

    public double volume;
    public String volumeUnits;

    /**
     * Outputs are not cleared by reset. calculateResults zeroes the doses and volumes first, so
     * branches skipped for a zero input give 0, not values from an earlier run.
     */
    private double outputDose1;
    private double outputDose2;
    private String outputDoseUnits;

    private double outputVolume1;
    private double outputVolume2;
    private String outputVolumeUnits;

    public TVBasicCalculator(double dose1, double dose2, String doseUnits)
    {
        super(dose1, dose2, doseUnits);
    }

    public double getOutputVolume1()
    {
        return outputVolume1;
    }

    public double getOutputVolume2()
    {
        return outputVolume2;
    }

    public String getOutputVolumeUnits()
    {
        return outputVolumeUnits;
    }

    public double getOutputDose1()
    {
        return outputDose1;
    }

    public double getOutputDose2()
    {
        return outputDose2;
    }

    public String getOutputDoseUnits()
    {
        return outputDoseUnits;
    }

    @Override
    public void reset()
    {
        super.reset();

        this.weight = 0.0;
        this.weightUnits = "kg";

        this.concentration = 0.0;
        if(concentrationUnits == null)
            this.concentrationUnits = new ArrayList<>();
        else
            this.concentrationUnits.clear();
        // The default concentration uses the dose's first unit over mL, so the concentration
        // numerator matches the dose and needs no scaling.
        this.concentrationUnits.add(this.doseUnits.get(0));
        this.concentrationUnits.add("mL");

        this.volume = 0.0;
        this.volumeUnits = "mL";
    }

    @Override
    public void calculateResults()
    {
        this.outputDose1 = this.outputDose2 = this.outputVolume1 = this.outputVolume2 = 0.0;
        // Mass/Amount treat the dose as a fixed amount. The per-mass types scale by weight, and
        // the per-volume types scale by volume. VolumePerMass yields volumes directly. Any other
        // type goes through mg/kg.
        switch(doseType)
        {
            case Mass:
            case Amount:
                // volumes
                this.outputVolumeUnits = this.concentrationUnits.get(1);
                // Example: dose1 100 mg, concentration 2 mg/mL, convertedValue 2, so outputVolume1
                // = 50 mL. A zero concentration skips the division and leaves the volumes at 0.
                if(this.concentration != 0.0)
                {
                    // convert concentration units to dose units
                    double convertedValue = TVUnitConverter.convertValueFromUnitToUnit(this.concentration,
                            this.concentrationUnits.get(0),
                            this.doseUnits.get(0));

                    if(this.dose1 != 0.0)
                    {
                        this.outputVolume1 = this.dose1 / convertedValue;
                    }
                    if(this.dose2 != 0.0)
                    {
                        this.outputVolume2 = this.dose2 / convertedValue;
                    }
                }
                else
                {
                    this.outputVolume1 = this.outputVolume2 = 0.0;
                }
                break;

            case AmountPerMass:
                this.outputDoseUnits = this.doseUnits.get(0);

                // convert units to kg
                double kg_weight = 0.0;
                double weight_ratio = 0.0; // necessary for converting BSA metric to mass and back again

                // A weight given in m² is taken as body surface area: mass comes from massFromBSA,
                // and the ratio is kg per m². Any other unit is converted to kg.
                if (this.weightUnits.equalsIgnoreCase("m\u00B2"))
                {
                    kg_weight = TVUnitConverter.massFromBSA(this.weight);
                    weight_ratio = kg_weight / this.weight;
                } else
                {
                    kg_weight = TVUnitConverter.convertValueFromUnitToUnit(this.weight, this.weightUnits, "kg");
                    weight_ratio = TVUnitConverter.weightRatioFromWeight(kg_weight, "kg");
                }

                // Called before any dose conversion in this branch, so those conversions run after
                // the converter has this call's ratio.
                TVUnitConverter.letBSAConvertToUnitByMultiplying("kg", weight_ratio);

                // actual dose amounts based on weight * (dose / weight)
                if(this.dose1 != 0.0)
                {
                    // The dose is converted into "<unit>/kg" and multiplied by the weight in kg;
                    // e.g. 2 mg/kg at 10 kg gives 20 mg.
                    this.outputDose1 = kg_weight * (TVUnitConverter.convertValueFromUnitToUnit(this.dose1, this.doseUnits, String.format("%s/kg", this.doseUnits.get(0))));
                }
                if(this.dose2 != 0.0)
                {
                    this.outputDose2 = kg_weight * (TVUnitConverter.convertValueFromUnitToUnit(this.dose2, this.doseUnits, String.format("%s/kg", this.doseUnits.get(0))));
                }

                // volumes
                this.outputVolumeUnits = this.concentrationUnits.get(1);
                if(this.concentration != 0.0)
                {
                    // convert concentration to dose units
                    double convertedValue = TVUnitConverter.convertValueFromUnitToUnit(this.concentration,
                            this.concentrationUnits.get(0),
                            this.doseUnits.get(0));

                    // Volumes here come from the computed outputDose values, not from dose1 and
                    // dose2, because the doses are per weight.
                    if(this.outputDose1 != 0.0)
                    {
                        this.outputVolume1 = this.outputDose1 / convertedValue;
                    }
                    if(this.outputDose2 != 0.0)
                    {
                        this.outputVolume2 = this.outputDose2 / convertedValue;
                    }
                }
                else
                {
                    this.outputVolume1 = this.outputVolume2 = 0.0;
                }
                break;

            case MassPerVolume:
            case AmountPerVolume:
                // This branch sets no volume unit; outputVolumeUnits keeps whatever an earlier run
                // set.
                this.outputDoseUnits = this.doseUnits.get(0);

                // convert volume unit to mL (pretty much always)
                if(this.volume != 0.0)
                {
                    // Example: dose1 0.5 mg/mL with a volume of 1 L gives 1000 mL × 0.5 = 500 mg.
                    double volume_mL = TVUnitConverter.convertValueFromUnitToUnit(this.volume, this.volumeUnits, "mL");

                    if(this.dose1 != 0.0)
                    {
                        this.outputDose1 = volume_mL * (TVUnitConverter.convertValueFromUnitToUnit(this.dose1, this.doseUnits, String.format("%s/mL",this.doseUnits.get(0))));
                    }
                    if(this.dose2 != 0.0)
                    {
                        this.outputDose2 = volume_mL * (TVUnitConverter.convertValueFromUnitToUnit(this.dose2, this.doseUnits, String.format("%s/mL",this.doseUnits.get(0))));
                    }
                }
                else
                {
                    // A zero volume gives zero doses instead of converting 0.
                    this.outputDose1 = this.outputDose2 = 0.0;
                }
                break;

            case VolumePerMass:
                // The dose is a volume per weight, so the result goes into the volume outputs;
                // outputDoseUnits is not set here.
                this.outputVolumeUnits = this.doseUnits.get(0);

                // convert units to kg
                kg_weight = 0.0;
                weight_ratio = 0.0; // necessary for converting BSA metric to mass and back again

                if (this.weightUnits.equalsIgnoreCase("m\u00B2"))
                {
                    kg_weight = TVUnitConverter.massFromBSA(this.weight);
                    weight_ratio = kg_weight / this.weight;
                } else
                {
                    kg_weight = TVUnitConverter.convertValueFromUnitToUnit(this.weight, this.weightUnits, "kg");
                    weight_ratio = TVUnitConverter.weightRatioFromWeight(kg_weight, "kg");
                }

                TVUnitConverter.letBSAConvertToUnitByMultiplying("kg", weight_ratio);

                // actual dose amounts based on weight * (dose / weight)
                if(this.dose1 != 0.0)
                {
                    // Example: 0.1 mL/kg at 20 kg gives outputVolume1 = 2 mL.
                    this.outputVolume1 = kg_weight * (TVUnitConverter.convertValueFromUnitToUnit(this.dose1, this.doseUnits, String.format("%s/kg", this.doseUnits.get(0))));
                }
                if(this.dose2 != 0.0)
                {
                    this.outputVolume2 = kg_weight * (TVUnitConverter.convertValueFromUnitToUnit(this.dose2, this.doseUnits, String.format("%s/kg", this.doseUnits.get(0))));
                }
                break;

            default:
                // Every other dose type is normalised through mg/kg: convert the dose to mg/kg,
                // multiply by the weight, then convert mg back to the dose's first unit.
                this.outputDoseUnits = this.doseUnits.get(0);

                // convert units to kg
                kg_weight = 0.0;
                weight_ratio = 0.0; // necessary for converting BSA metric to mass and back again

                if (this.weightUnits.equalsIgnoreCase("m\u00B2"))
                {
                    kg_weight = TVUnitConverter.massFromBSA(this.weight);
                    weight_ratio = kg_weight / this.weight;
                } else
                {
                    kg_weight = TVUnitConverter.convertValueFromUnitToUnit(this.weight, this.weightUnits, "kg");
                    weight_ratio = TVUnitConverter.weightRatioFromWeight(kg_weight, "kg");
                }

                TVUnitConverter.letBSAConvertToUnitByMultiplying("kg", weight_ratio);

                // actual dose amounts based on dose * weight
                if(this.dose1 != 0.0)
                {
                    double convertedDose = TVUnitConverter.convertValueFromUnitToUnit(this.dose1, this.doseUnits, "mg/kg");
                    // A zero weight or a dose that converts to 0 yields 0. Example: 2 mg/kg at 10
                    // kg gives 20 mg, then mg to mg stays 20.
                    if(kg_weight != 0.0 && convertedDose != 0.0)
                    {
                        convertedDose = kg_weight * convertedDose;
                        convertedDose = TVUnitConverter.convertValueFromUnitToUnit(convertedDose, "mg", outputDoseUnits);
                        this.outputDose1 = convertedDose;
                    }
                    else
                    {
                        this.outputDose1 = 0.0;
                    }
                }
                if(this.dose2 != 0.0)
                {
                    double convertedDose = TVUnitConverter.convertValueFromUnitToUnit(this.dose2, this.doseUnits, "mg/kg");
                    if(kg_weight != 0.0 && convertedDose != 0.0)
                    {
                        convertedDose = kg_weight * convertedDose;
                        convertedDose = TVUnitConverter.convertValueFromUnitToUnit(convertedDose, "mg", outputDoseUnits);
                        this.outputDose2 = convertedDose;
                    }
                    else
                    {
                        this.outputDose2 = 0.0;
                    }
                }

                // volumes
                this.outputVolumeUnits = this.concentrationUnits.get(1);
                if(this.concentration != 0.0)
                {
                    // convert concentration to dose units
                    double convertedValue = TVUnitConverter.convertValueFromUnitToUnit(this.concentration,
                            this.concentrationUnits.get(0),
                            this.doseUnits.get(0));

                    if(this.outputDose1 != 0.0)
                    {
                        this.outputVolume1 = this.outputDose1 / convertedValue;
                    }
                    if(this.outputDose2 != 0.0)
                    {
                        this.outputVolume2 = this.outputDose2 / convertedValue;
                    }
                }
                else
                {
                    this.outputVolume1 = this.outputVolume2 = 0.0;
                }
                break;
        }
    }

    /**
     * Demo run: dose 100 in mg/m², weight 5 kg, concentration 2 mg/mL. dose2 is 0, so both second
     * outputs print as 0.0. Here concentrationUnits is filled from "mg/mL" without calling reset.
     */
    public static void main(String[] args)
    {
        TVBasicCalculator calc = new TVBasicCalculator(100.0, 0.0, "mg/m\u00B2");
        calc.weight = 5.0;
        calc.weightUnits = "kg";
        calc.concentration = 2.0;
        calc.concentrationUnits = TVUnitConverter.doseUnitStringToArray("mg/mL");
        calc.calculateResults();
        System.out.println(String.format("Dose: %s-%s %s", calc.outputDose1, calc.outputDose2, calc.outputDoseUnits));
        System.out.println(String.format("Volume: %s-%s %s", calc.outputVolume1, calc.outputVolume2, calc.outputVolumeUnits));
    }
}
