/*
 * Converts dose quantities between the mass units listed in MASS_SYMBOLS, using MASS_RATIO (grams
 * per unit) as a common base, with index BSA_INDEX (m²) handled as body surface area instead of a
 * ratio. convert routes each call to bsa, wbsa or a plain ratio conversion, and dosage and
 * concentration build on convert.
 */
package vdi.app.util;

public class Calculator {
	
	public static final String[] CONCENTRATION_SYMBOLS = {"µL", "mL", "L", "cc", "cm3", "fl oz", "cap(s)", "tab(s)", "vials(s)", "patch(es)"};
	public static final String[] MASS_SYMBOLS = {"pg", "ng", "µg", "mg", "g", "kg", "oz", "lb", "m\u00B2" };
	public static final String[] MASS_SYMBOLS_FILTERED = {"pg", "ng", "µg", "mg", "g", "kg", "oz", "lb" };
	
//	grams per unit of mass
    public static final Double[] MASS_RATIO = new Double[]{
            Math.pow(10.0, -12.0),   // pg (picogram)
            Math.pow(10.0, -9.0),    // ng (nanogram)
            Math.pow(10.0, -6.0),    // ug (microgram)
            Math.pow(10.0, -3.0),    // mg (milligram)
            1.0,                     // g
            Math.pow(10.0, 3.0),     // kg (kilogram)
            28.3495,                 // oz (ounce)
            453.592,                 // lb (pound)
    };
    /**
     * Matches the position of "m²" in MASS_SYMBOLS; MASS_RATIO has entries only for indices 0 to
     * 7, so this index must never be looked up there.
     */
    public static final int BSA_INDEX = 8;

    /**
     * Takes a weight in grams; for example, 1000 g gives 0.00101 * 100 = 0.101 m².
     */
    public static double bsa(final double weight) {
        return 0.00101 * Math.pow(weight, 2.0 / 3.0);
    }

    /**
     * Inverse of bsa, giving grams: 0.101 m² gives 100^1.5 = 1000 g.
     */
    public static double wbsa(final double bsa) {
        return Math.pow(bsa / 0.00101, 3.0 / 2.0);
    }

    public static double convert(final double quantity, final int fromUnit, final int toUnit) {
        // False only when both units are BSA_INDEX; then the quantity is returned unchanged.
        if ((fromUnit != toUnit) || ((fromUnit != BSA_INDEX) || (toUnit != BSA_INDEX))) {
            if (fromUnit == BSA_INDEX && toUnit != BSA_INDEX) {
                return wbsa(quantity) / MASS_RATIO[toUnit];
            } else if (fromUnit != BSA_INDEX && toUnit == BSA_INDEX) {
                // Converts to grams first so bsa receives grams.
                return bsa(MASS_RATIO[fromUnit] * quantity);
            } else {
                // For example, 5 mg to g is 5 * 1e-3 / 1.0 = 0.005.
                return quantity * MASS_RATIO[fromUnit] / MASS_RATIO[toUnit];
            }
        }
        return quantity;
    }

    public static double dosage(final double amount, final int amountUnit, final int targetUnit, final double weight, final int weightUnit) {
        // Scales the converted weight by amount.
        return (amount * convert(weight, weightUnit, targetUnit));
    }

    public static double concentration(final double quantity, final int quantityUnit, final double volume, final int targetUnit, final int volumeUnit) {
        return (convert(quantity, quantityUnit, targetUnit) / volume);
    }
}
