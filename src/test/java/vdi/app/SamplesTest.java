/*
 * Runs the calculator and unit converter mains with System.out captured and matches their printed
 * lines. It then drives the calculators and NumberUtils directly to check reuse, unit families and
 * the plain-decimal rules.
 */
package vdi.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import vdi.app.calculator.TVBasicCalculator;
import vdi.app.calculator.TVCRICalculator;
import vdi.app.calculator.TVUnitConverter;
import vdi.app.util.NumberUtils;

/** The command-line worked examples, and the number rules the calculators rest on. */
public class SamplesTest {

    private interface Main {
        void run() throws Exception;
    }

    /**
     * Swaps System.out for a UTF-8 buffer while main runs and restores it in finally even if main
     * throws. UTF-8 keeps µ and ² intact, and the captured text is split into lines.
     */
    private static String[] output(Main main) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true, "UTF-8"));
        try {
            main.run();
        } finally {
            System.setOut(out);
        }
        return captured.toString("UTF-8").split("\n");
    }

    @Test
    public void mainsPrintTheirWorkedExamples() throws Exception {
        String[] converter = output(() -> TVUnitConverter.main(new String[0]));
        assertTrue(converter[0], converter[0].startsWith("1mg/kg/h == 0.01666"));
        assertTrue(converter[0].endsWith("µg/g/min"));

        String[] basic = output(() -> TVBasicCalculator.main(new String[0]));
        // The regexes pin only the leading digits of each value, so later digits of the
        // floating-point result cannot break the match.
        assertTrue(basic[0], basic[0].matches("Dose: 29\\.53\\d*-0\\.0 mg"));
        assertTrue(basic[1], basic[1].matches("Volume: 14\\.76\\d*-0\\.0 mL"));

        String[] cri = output(() -> TVCRICalculator.main(new String[0]));
        assertTrue(cri[0], cri[0].matches("Volume: 0\\.556\\d*-1\\.391\\d* mL"));
        assertTrue(cri[1], cri[1].matches("Rate: 38\\.38\\d*-0\\.0 \\[mL, h\\]"));
        assertTrue(cri[2], cri[2].startsWith("M-Factor: 1.09"));
    }

    @Test
    public void calculatorsRunAgainCarryNothingOver() {
        // 0.2 mg/kg × 12 kg = 2.4 mg, and 2.4 mg at 5 mg/mL is 0.48 mL. Setting weight to 0 and
        // recalculating must give 0, not the previous 0.48.
        TVBasicCalculator basic = new TVBasicCalculator(0.2, 0.0, "mg/kg");
        basic.weight = 12;
        basic.concentration = 5;
        basic.concentrationUnits = TVUnitConverter.doseUnitStringToArray("mg/mL");
        basic.calculateResults();
        assertEquals(0.48, basic.getOutputVolume1(), 1e-9);
        basic.weight = 0;
        basic.calculateResults();
        assertEquals(0.0, basic.getOutputVolume1(), 0);

        TVCRICalculator cri = new TVCRICalculator(10, 0, "µg/kg/min");
        cri.weight = 10;
        cri.weightUnits = "kg";
        cri.concentration = 100;
        cri.concentrationUnits = TVUnitConverter.doseUnitStringToArray("mg/mL");
        // 500 mL of fluid over 10 hours is a rate of 50 mL/h. After useFluids is turned off, the
        // recalculated rate must drop to 0.
        cri.ivVolume = 500;
        cri.durationHours = 10;
        cri.calculateResults();
        assertEquals(50.0, cri.getOutputRate1(), 1e-9);
        cri.useFluids = false;
        cri.calculateResults();
        assertEquals(0.0, cri.getOutputRate1(), 0);
    }

    @Test
    public void unitsConvertOnlyWithinTheirFamily() {
        TVUnitConverter.letBSAConvertToUnitByMultiplying("kg", 40);
        assertEquals(2.0, TVUnitConverter.convertValueFromUnitToUnit(2, "mg/m²", "mg/m²"), 1e-9);
        assertEquals(2000.0, TVUnitConverter.convertValueFromUnitToUnit(2, "mg/kg", "µg/kg"), 1e-9);
        // IU and mmol belong to different families, so the conversion yields 0 instead of a scaled
        // value.
        assertEquals(0.0, TVUnitConverter.convertValueFromUnitToUnit(5, "IU/kg", "mmol/kg"), 0);
    }

    @Test
    public void numberRulesKeepOnlyPlainDecimals() {
        for (String number : new String[] {"2", "0.25", "-1.5", ".5", "10."}) {
            assertTrue(number, NumberUtils.isNumber(number));
        }
        // Exponents, hex, commas, surrounding spaces, a lone sign or point, null and empty text
        // are all rejected.
        for (String notNumber : new String[] {null, "", "-", ".", "1e5", "0x10", "1,5", " 2", "abc", "1.2.3"}) {
            assertFalse(notNumber, NumberUtils.isNumber(notNumber));
        }
        StringBuilder huge = new StringBuilder("1");
        for (int i = 0; i < 400; i++) {
            huge.append('0');
        }
        // A 1 followed by 400 zeros is 10^400, beyond the largest double, so it parses to infinity
        // (checked below) and counts as too big. "1" plus the first 300 characters gives 11
        // followed by 299 zeros, about 1.1e300, which fits.
        assertTrue(NumberUtils.tooBig(huge.toString()));
        assertFalse(NumberUtils.tooBig("1" + huge.substring(0, 300)));
        assertFalse(NumberUtils.tooBig(null));
        assertFalse(NumberUtils.tooBig("big"));
        assertEquals(Double.POSITIVE_INFINITY, Double.parseDouble(huge.toString()), 0);
    }
}
