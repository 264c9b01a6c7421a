/*
 * Dose unit kinds; TVCRICalculator handles six explicitly and routes all others through its
 * default branch.
 */
package vdi.app.calculator;

public enum TVDoseType {
    Mass,
    MassPerMass,
    MassPerVolume,
    MassPerMassPerTime,
    Amount,
    AmountPerMass,
    AmountPerVolume,
    AmountPerTime,
    AmountPerMassPerTime,
    Volume,
    VolumePerMass,
    VolumePerTime,
    Unknown
}
