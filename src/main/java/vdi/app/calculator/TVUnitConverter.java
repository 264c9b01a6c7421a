/*
 * Converts numeric values between compound unit strings such as mg/kg/h and classifies such
 * strings into TVDoseType values. A string is split on "/" into parts, and words on the ignore
 * list are dropped. Conversion requires both sides to have the same dose type and the same number
 * of parts. Each part then takes a factor from a static table: the first part multiplies the value
 * and every later part divides it. The m² row of CONVERSION_MASS is shared mutable state set by
 * letBSAConvertToUnitByMultiplying, so later conversions involving m² depend on that call. The
 * class also holds body-surface-area formulas and builds unit lists from a unit and a hint.
 */
package vdi.app.calculator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class TVUnitConverter {

    /**
     * Codes returned by getUnitType, one for each unit family it recognises.
     */
    public static final int TYPE_UNKNOWN = 7;
    public static final int TYPE_PACKAGING = 6;
    public static final int TYPE_VOLUME = 5;
    public static final int TYPE_BSA = 4;
    public static final int TYPE_MASS = 3;
    public static final int TYPE_MOLS = 2;
    public static final int TYPE_EQUIVALENTS = 1;
    public static final int TYPE_INTERNATIONAL_UNITS = 0;

    /**
     * Codes passed as the hint to determineListForUnit; each selects one branch there, and any
     * other value yields an empty list.
     */
    public static final int HINT_DOSAGE_UNIT_BSA = 4;
    public static final int HINT_WEIGHT = 3;
    public static final int HINT_NONE = 2;
    public static final int HINT_DOSAGE_UNIT = 1;
    public static final int HINT_CONCENTRATION_LIST = 0;

    /**
     * Tests the unit against the families in a fixed order. Time units match none of the tests and
     * return TYPE_UNKNOWN. A null unit also returns TYPE_UNKNOWN, because no list holds null and
     * UNIT_BSA.equals(null) is false. Matching is case-sensitive, so "MG" is unknown.
     */
    public static int getUnitType(String unit)
    {
        if (UNITS_OF_INTERNATIONAL_UNITS.contains(unit)) {
            return TYPE_INTERNATIONAL_UNITS;
        } else if (UNITS_OF_EQUIVALENTS.contains(unit)) {
            return TYPE_EQUIVALENTS;
        } else if (UNITS_OF_MOLS.contains(unit)) {
            return TYPE_MOLS;
        } else if (UNITS_OF_MASS.contains(unit)) {
            return TYPE_MASS;
        } else if (UNIT_BSA.equals(unit)) {
            return TYPE_BSA;
        } else if (UNITS_OF_VOLUME.contains(unit)) {
            return TYPE_VOLUME;
        } else if (UNITS_OF_PACKAGING.contains(unit)) {
            return TYPE_PACKAGING;
        } else {
            return TYPE_UNKNOWN;
        }
    }


    //---------------------------------------------------------------------------------------------
    // Hard Data
    //---------------------------------------------------------------------------------------------

    public static final String UNIT_BSA = "m²";

    // These numbers are row/column index positions in the conversion tables
    //     0  1  2  3  4  5  6  7  8
    // pg, ng, µg, mg, g, kg, oz, lb, m²
    public static final HashMap<String, Integer> UNIT_MAP_MASS                  	          = new HashMap<String, Integer>() {{ put("pg",0);  put("ng",1); put("µg",2); put("mg",3); put("g",4); put("kg",5); put("oz",6); put("lb",7); put(UNIT_BSA,8); }};
    /**
     * Indexes are only meaningful inside the unit's own 2×2 table, since each family reuses 0 and
     * 1. "U" shares index 0 with "IU", so converting U to IU uses factor 1.
     */
    public static final HashMap<String, Integer> UNIT_MAP_AMOUNT                                   = new HashMap<String, Integer>() {{ put("IU",0);  put("U",0); put("MIU",1); put("MU",1); put("mEq",0); put("Eq",1); put("mmol",0); put("mol",1); }};
    /**
     * "cc" and "cm³" share index 1 with mL, so conversions between these three units have factor
     * 1.
     */
    public static final HashMap<String, Integer> UNIT_MAP_VOLUME                                   = new HashMap<String, Integer>() {{ put("µL",0);  put("mL",1); put("cc", 1); put("cm³", 1); put("L",2); put("fl oz", 3); }};
    public static final HashMap<String, Integer> UNIT_MAP_TIME                              = new HashMap<String, Integer>() {{ put("s",0); put("min",1);  put("h", 2); put("day", 3); put("week", 4); }};
    public static final List<String> UNITS_OF_INTERNATIONAL_UNITS                       = Collections.unmodifiableList(new ArrayList<String>(Arrays.asList("IU", "MIU","U", "MU")));
    public static final List<String> UNITS_OF_EQUIVALENTS                       = Collections.unmodifiableList(new ArrayList<String>(Arrays.asList("mEq", "Eq")));
    public static final List<String> UNITS_OF_MOLS                       = Collections.unmodifiableList(new ArrayList<String>(Arrays.asList("mmol", "mol")));
    /**
     * Union of the three amount families. Conversions between parts from different families still
     * fail inside convertValueFromUnitToUnit.
     */
    public static final List<String> UNITS_OF_AMOUNT                                   = Collections.unmodifiableList(new ArrayList<String>(Arrays.asList("IU", "MIU", "U", "MU", "mEq", "Eq", "mmol", "mol")));
    public static final List<String> UNITS_OF_MASS                                     = Collections.unmodifiableList(new ArrayList<String>(Arrays.asList("pg", "ng", "µg", "mg", "g", "kg", "oz","lb")));
    /**
     * The list order differs from the UNIT_MAP_MASS indexes: m² is at position 6 here but maps to
     * 8. Table lookups therefore go through the map, never through the list position.
     */
    public static final List<String> UNITS_OF_MASS_WITH_BSA                                     = Collections.unmodifiableList(new ArrayList<String>(Arrays.asList("pg", "ng", "µg", "mg", "g", "kg", UNIT_BSA, "oz","lb")));

    public static final List<String> UNITS_OF_VOLUME                                     = Collections.unmodifiableList(new ArrayList<String>(Arrays.asList("µL", "mL", "L", "cc", "cm³", "fl oz")));
    public static final List<String> UNITS_OF_TIME                             = Collections.unmodifiableList(new ArrayList<String>(Arrays.asList("s","min", "h", "day", "week")));
    public static final List<String> UNITS_OF_PACKAGING                                   = Collections.unmodifiableList(new ArrayList<String>(Arrays.asList("cap(s)", "tab(s)", "vial(s)", "patch(es)")));
    /**
     * doseUnitStringToArray drops these words from parsed unit strings regardless of case, so
     * "mg/kg/dose" parses like "mg/kg".
     */
    public static final List<String> UNITS_TO_IGNORE                                   = Collections.unmodifiableList(new ArrayList<String>(Arrays.asList("CAT", "DOG", "DOSE", "EAR", "EYE", "Testicle", "Testis", "Nasal Passage")));


    /**
     * Entry [from][to] is how many "to" units make one "from" unit, with indexes from
     * UNIT_MAP_MASS. For example, row mg (3), column µg (2) gives 10^3, so 1 mg = 1000 µg. Row kg,
     * column lb gives 2.2046. The m² row and column start at 1. The array is neither final nor
     * copied, so letBSAConvertToUnitByMultiplying overwrites its m² row in place for every caller.
     */
    public static double[][] 							     CONVERSION_MASS                 = new double[][] {
            {1			                                ,	Math.pow(10,-3)		        ,	Math.pow(10,-6)        , 	Math.pow(10,-9)         ,	Math.pow(10,-12)         ,	Math.pow(10,-15)         ,   35.2736*Math.pow(10,-15)    , 2.2046*Math.pow(10,-15)       , 1 },//1 pg
            {Math.pow(10,3)                             ,	1			                ,	Math.pow(10,-3)        , 	Math.pow(10,-6)         ,	Math.pow(10,-9)          ,	Math.pow(10,-12)         ,   35.2736*Math.pow(10,-12)    , 2.2046*Math.pow(10,-12)       , 1 },//1 ng
            {Math.pow(10,6)                             ,	Math.pow(10,3)		        ,	1                      , 	Math.pow(10,-3)         ,	Math.pow(10,-6) 	     ,	Math.pow(10,-9)          ,   35.2736*Math.pow(10,-9)     , 2.2046*Math.pow(10,-9)        , 1 },//1 µg
            {Math.pow(10,9)                             ,	Math.pow(10,6)			    ,	Math.pow(10,3)         , 	1                       ,	Math.pow(10,-3)          ,	Math.pow(10,-6)          ,   35.2736*Math.pow(10,-6)     , 2.2046*Math.pow(10,-6)        , 1 },//1 mg
            {Math.pow(10,12)                            ,	Math.pow(10,9)		        ,	Math.pow(10,6)         , 	Math.pow(10,3)          ,	1                        ,	Math.pow(10,-3)          ,   35.2736*Math.pow(10,-3)     , 2.2046*Math.pow(10,-3)        , 1 },//1 g
            {Math.pow(10,15)                            ,	Math.pow(10,12)		        ,	Math.pow(10,9)         , 	Math.pow(10,6)          ,	Math.pow(10,3)           ,	1                        ,   35.2736                     , 2.2046                        , 1 },//1 kg
            {0.028349814025219994*Math.pow(10,15)                            ,	0.028349814025219994*Math.pow(10,12)		        ,	0.028349814025219994*Math.pow(10,9)         , 	0.028349814025219994*Math.pow(10,6)          ,	0.028349814025219994*Math.pow(10,3)           ,	0.028349814025219994                        , 1   , 0.0625    , 1 },//1 oz
            {0.4535970244035199*Math.pow(10,15)                            ,	0.4535970244035199*Math.pow(10,12)		        ,	0.4535970244035199*Math.pow(10,9)         , 	0.4535970244035199*Math.pow(10,6)          ,	0.4535970244035199*Math.pow(10,3)           ,	0.4535970244035199                        , 16   , 1    , 1 },//1 lb
            {1                        ,	1		        ,	1         , 	1          ,	1           ,	1                        , 1   , 1    , 1 },//1 m²
    };

    public static double[][]                              CONVERSION_BSA                     = new double[][] {
            {CONVERSION_MASS[0][0]    ,  1        , 1         , 1         ,   1       ,   1       , 1       ,   1   },//1 pg
    };


    /**
     * Read like the mass table, with UNIT_MAP_AMOUNT indexes. Entry [1][0] means 1 MIU = 10^6 IU.
     */
    public static final double[][]                            CONVERSION_AMOUNT_IU                     = new double[][] {
            {1,	                            Math.pow(10,-6)},  //IU
            {Math.pow(10,6),	            1       },  //MIU
    };

    public static final double[][]                            CONVERSION_AMOUNT_EQ                     = new double[][] {
            {1,	                            Math.pow(10,-3)},  //mEq
            {Math.pow(10,3),	            1       },  //Eq
    };
    public static final double[][]                            CONVERSION_AMOUNT_MOL                     = new double[][] {
            {1,	                            Math.pow(10,-3)},  //mmol
            {Math.pow(10,3),	            1       },  //mol
    };



    /**
     * Indexes come from UNIT_MAP_VOLUME. For example, row L, column fl oz gives 33.81, so 1 L
     * converts to 33.81 fl oz.
     */
    public static final double[][]                            CONVERSION_VOLUME                     = new double[][] {
            {1,	                            Math.pow(10,-3) ,       Math.pow(10,-6) ,    33.814*Math.pow(10,-6)},  //uL
            {Math.pow(10,3),	            1       ,               Math.pow(10,-3) ,    33.81*Math.pow(10,-3)},     //mL
            {Math.pow(10,6),                Math.pow(10,3),         1               ,              33.81},     //L
            {0.0295735296875*Math.pow(10,6),	    0.0295735296875*Math.pow(10,3)       ,  0.0295735296875    ,     1},  //fl oz
    };

    /**
     * Entry [from][to] as in the other tables. For example, row day, column h is 24. The
     * fractional entries are rounded reciprocals, such as 16.667e-3 for s to min.
     */
    public static final double[][] 							 CONVERSION_TIME                     = new double[][] {
            {1,                            			16.667*Math.pow(10,-3)         ,           277.778*Math.pow(10,-6)        ,  11.574*Math.pow(10,-6)           , 1.653*Math.pow(10,-6)},  //s
            {60.0,	                                             1       ,               16.667*Math.pow(10,-3)          ,  694.444*Math.pow(10,-6)            , 99.206*Math.pow(10,-6)  },  //min
            {3600.0,	                                    60.0     ,              1               ,  41.667*Math.pow(10,-3)              , 5.952*Math.pow(10,-3)  	}, //hr
            {86400.0,	                                    1440.0     ,           24               ,  1               , 142.857*Math.pow(10,-3)  	}, //day
            {604800.0,	                                    10080.0     ,         168.0            ,  7               , 1		}, // week
    };

    /**
     * Parses the string with doseUnitStringToArray before classifying it, so ignored words such as
     * DOSE do not change the part count.
     */
    public static TVDoseType determineDoseTypeFromString(String dosingUnits)
    {
        ArrayList<String> doseUnitsArray = doseUnitStringToArray(dosingUnits);
        return determineDoseTypeFromArray(doseUnitsArray);
    }

    /**
     * Classifies by part count and then by the family of each part, in order. One part gives Mass,
     * Amount or Volume. Two parts give numerator-per-denominator types, where the denominator may
     * be a mass unit or m². Three parts are recognised only for a mass or amount part, then a mass
     * or m² part, then a time part. Example: [mg, kg, h] is MassPerMassPerTime, and [mg, m²] is
     * MassPerMass. Combinations without a branch, such as [mg, h], and lists of 0 or 4 or more
     * parts return Unknown.
     */
    public static TVDoseType determineDoseTypeFromArray(ArrayList<String> doseUnitsArray) {
        return doseUnitsArray.size() == 1 ?
                        (UNITS_OF_MASS.contains(doseUnitsArray.get(0)) ?
                                TVDoseType.Mass :
                                (UNITS_OF_AMOUNT.contains(doseUnitsArray.get(0)) ? 
                                		TVDoseType.Amount :
	                        		(UNITS_OF_VOLUME.contains(doseUnitsArray.get(0)) ? 
	                        				TVDoseType.Volume :
	                        				TVDoseType.Unknown
	                        		)
                                )
                        )
                        :
		 doseUnitsArray.size() == 2 ?
		         (UNITS_OF_MASS.contains(doseUnitsArray.get(0)) ?
		         		(UNITS_OF_MASS_WITH_BSA.contains(doseUnitsArray.get(1)) ?
		         				TVDoseType.MassPerMass :
		         				(UNITS_OF_VOLUME.contains(doseUnitsArray.get(1)) ?
		         						TVDoseType.MassPerVolume :
		         						TVDoseType.Unknown		         						
		         				)
		         		) 
		 				:
		 				(UNITS_OF_AMOUNT.contains(doseUnitsArray.get(0)) ?
				 					(UNITS_OF_MASS_WITH_BSA.contains(doseUnitsArray.get(1)) ?
				 							TVDoseType.AmountPerMass :
				         					(UNITS_OF_VOLUME.contains(doseUnitsArray.get(1)) ?
				         							TVDoseType.AmountPerVolume :
				         							(UNITS_OF_TIME.contains(doseUnitsArray.get(1)) ?
				         									TVDoseType.AmountPerTime :
				                     					TVDoseType.Unknown
				         							)
				         					)
                         			) 
				 				:
				 				(UNITS_OF_VOLUME.contains(doseUnitsArray.get(0)) ?
				 						(UNITS_OF_MASS_WITH_BSA.contains(doseUnitsArray.get(1)) ?
                     						TVDoseType.VolumePerMass :
			         						(UNITS_OF_TIME.contains(doseUnitsArray.get(1)) ?
			         								TVDoseType.VolumePerTime :
			                 					TVDoseType.Unknown
			         						)
				         			)
		         				:
	         						TVDoseType.Unknown
				 				)
		 				)
		         )
		 				:
						(doseUnitsArray.size() == 3 ?
								(UNITS_OF_MASS.contains(doseUnitsArray.get(0)) ?
					         		(UNITS_OF_MASS_WITH_BSA.contains(doseUnitsArray.get(1)) ?
					         				(UNITS_OF_TIME.contains(doseUnitsArray.get(2)) ?
					         						TVDoseType.MassPerMassPerTime :
					         						TVDoseType.Unknown
					         				)
					         				:
					         				TVDoseType.Unknown		         						
					         		) 
				 				:
				 				(UNITS_OF_AMOUNT.contains(doseUnitsArray.get(0)) ?
					         		(UNITS_OF_MASS_WITH_BSA.contains(doseUnitsArray.get(1)) ?
					         				(UNITS_OF_TIME.contains(doseUnitsArray.get(2)) ?
					         						TVDoseType.AmountPerMassPerTime :
					         						TVDoseType.Unknown
					         				)
					         				:
					         				TVDoseType.Unknown		         						
					         		) 
				         				:
				         				TVDoseType.Unknown
				         		)
								)
								:
								TVDoseType.Unknown
						);
    }

    /**
     * String.split drops trailing empty parts, so "mg/" gives [mg]. Parts are not trimmed, so "mg
     * / kg" yields "mg " and " kg", which match no unit list. A null string throws
     * NullPointerException.
     */
    public static ArrayList<String> doseUnitStringToArray(String doseUnitsString) {
        String[] doseUnitsArray = doseUnitsString.split("/");
        ArrayList<String> doseUnitsList = new ArrayList<String>();
        for (int i = 0; i < doseUnitsArray.length; i++) {
            boolean only_if_useful = true;
            for (int j = 0; j < UNITS_TO_IGNORE.size(); j++) {
                // Case-insensitive, unlike the list lookups elsewhere, so "Dose" and "dog" are
                // also dropped.
                if (UNITS_TO_IGNORE.get(j).equalsIgnoreCase(doseUnitsArray[i])) {
                	only_if_useful = false; //do not count
                	break;
                }
            }
            if (only_if_useful) {
            		doseUnitsList.add(doseUnitsArray[i]);
            }
        }
        return doseUnitsList;
    }

    /**
     * Each overload parses any string argument into its part list and delegates to the
     * list-and-list version, so all four overloads follow the same rules.
     */
    public static double convertValueFromUnitToUnit(double value, ArrayList<String> fromUnits, String toUnits)
    {
        ArrayList<String> toUnitArray = TVUnitConverter.doseUnitStringToArray(toUnits);
        return convertValueFromUnitToUnit(value, fromUnits, toUnitArray);
    }

    public static double convertValueFromUnitToUnit(double value, String fromUnits, ArrayList<String> toUnits)
    {
    	ArrayList<String> fromUnitArray = TVUnitConverter.doseUnitStringToArray(fromUnits);
        return convertValueFromUnitToUnit(value, fromUnitArray, toUnits);
    }

    public static double convertValueFromUnitToUnit(double value, String fromUnits, String toUnits) {
        ArrayList<String> fromUnitArray = TVUnitConverter.doseUnitStringToArray(fromUnits);
        ArrayList<String> toUnitArray = TVUnitConverter.doseUnitStringToArray(toUnits);
        return convertValueFromUnitToUnit(value, fromUnitArray, toUnitArray);
    }

    /**
     * Returns 0 whenever the two dose types differ, the part counts differ, or any pair of parts
     * has no shared table. A zero result therefore means either a zero input or no conversion.
     */
    public static double convertValueFromUnitToUnit(double value, ArrayList<String> fromUnits, ArrayList<String> toUnits) {
    	final TVDoseType fromType = determineDoseTypeFromArray(fromUnits);
    	final TVDoseType toType = determineDoseTypeFromArray(toUnits);
        double converted_value = 0; //init failure (can't be converted)
        
        // Both sides Unknown also enters the loop when they have as many parts. For each index, an
        // entry is read from toUnits.
        if (fromType == toType && fromUnits.size() == toUnits.size()) {
        	converted_value = value; //initialise with given value
	        for (int index = 0; index < fromUnits.size(); index++) {
	
	            double conversion = 1;
	            String fromUnit = fromUnits.get(index);
	            String toUnit = toUnits.get(index);
	
	            // The table is chosen only when both units belong to the same family. "U" to "IU"
	            // uses factor [0][0] = 1, while "IU" to "mEq" reaches the final else and returns
	            // 0.
	            if (UNITS_OF_INTERNATIONAL_UNITS.contains(fromUnit) && UNITS_OF_INTERNATIONAL_UNITS.contains(toUnit)) {
	                conversion = CONVERSION_AMOUNT_IU[UNIT_MAP_AMOUNT.get(fromUnit)][UNIT_MAP_AMOUNT.get(toUnit)];
	            } else if (UNITS_OF_EQUIVALENTS.contains(fromUnit) && UNITS_OF_EQUIVALENTS.contains(toUnit)) {
	                conversion = CONVERSION_AMOUNT_EQ[UNIT_MAP_AMOUNT.get(fromUnit)][UNIT_MAP_AMOUNT.get(toUnit)];
	            } else if (UNITS_OF_MOLS.contains(fromUnit) && UNITS_OF_MOLS.contains(toUnit)) {
	                conversion = CONVERSION_AMOUNT_MOL[UNIT_MAP_AMOUNT.get(fromUnit)][UNIT_MAP_AMOUNT.get(toUnit)];
	            } else if (UNITS_OF_MASS_WITH_BSA.contains(fromUnit) && UNITS_OF_MASS_WITH_BSA.contains(toUnit)) {
	                conversion = CONVERSION_MASS[UNIT_MAP_MASS.get(fromUnit)][UNIT_MAP_MASS.get(toUnit)];
	            } else if (UNITS_OF_VOLUME.contains(fromUnit) && UNITS_OF_VOLUME.contains(toUnit)) {
	                conversion = CONVERSION_VOLUME[UNIT_MAP_VOLUME.get(fromUnit)][UNIT_MAP_VOLUME.get(toUnit)];
	            } else if (UNITS_OF_TIME.contains(fromUnit) && UNITS_OF_TIME.contains(toUnit)) {
	                conversion = CONVERSION_TIME[UNIT_MAP_TIME.get(fromUnit)][UNIT_MAP_TIME.get(toUnit)];
	            }
	            else if (fromUnit.equals(toUnit)) {
	                // The same unit in no table, such as packaging, gets factor 1.
	                conversion = 1;
	            }
	            else {
	                // Pairs from different families, such as mEq to mmol, can't be converted.
	                return 0;
	            }
	    
	            // The first part is a numerator, so it multiplies. Later parts are denominators,
	            // so they divide: 1 per kg equals 1/1000 per g. Trace of 1 mg/kg/h to µg/g/min: mg
	            // to µg gives ×1000 = 1000; kg to g gives ÷1000 = 1; h to min gives ÷60 =
	            // 0.016667.
	            if (index == 0) converted_value *= conversion; //"per"-dose unit (numerator: *)
	            else converted_value /= conversion; //unit (denominator: /)
	        }
        }
        return converted_value;
    }

    //
    // CONVERSION FROM BSA TO MASS AND VICE VERSA
    //

    public static double massFromBSA(double bsa)
    {
        // Equals (bsa / 0.101)^1.5, the inverse of bsaFromWeight, so the result is in kg. Example:
        // 0.909 m² gives 9^1.5 = 27 kg.
        return Math.pow(bsa, 0.5) * Math.pow(0.101, -1.5) * bsa;
    }

    /**
     * Converts the weight to kg first, then computes 0.101 × kg^(2/3). Example: 27 kg gives 0.101
     * × 9 = 0.909 m². A zero weight, or units that cannot convert to kg, gives 0 × Infinity, so
     * the result is NaN.
     */
    public static double bsaFromWeight(double weight, String units)
    {
    	double value = TVUnitConverter.convertValueFromUnitToUnit(weight, units, "kg");
        return 0.101 * Math.pow(value, -1.0 / 3.0) * value;
    }

    /**
     * Returns kg per m². The weight is converted to kg here and converted again inside
     * bsaFromWeight. Example: 27 kg gives 27 / 0.909 ≈ 29.7.
     */
    public static double weightRatioFromWeight(double weight, String units)
    {
        double value = TVUnitConverter.convertValueFromUnitToUnit(weight, units, "kg");
        double bsa = bsaFromWeight(weight, units);
        return value / bsa;
    }

    /**
     * Simplifies to bsa^0.5 / 0.101^1.5. Example: 0.909 m² gives 27 / 0.909 ≈ 29.7, the same as
     * weightRatioFromWeight for 27 kg. A zero bsa gives 0/0, which is NaN.
     */
    public static double weightRatioFromBSA(double bsa)
    {
        return massFromBSA(bsa) / bsa;
    }

    // Fills the m² row of the mass table so that 1 m² converts like the given multiplier of toUnit.
    public static void letBSAConvertToUnitByMultiplying(String toUnit, double multiplier)
    {
        // Each entry is multiplier converted from toUnit into that unit. For example, ("kg", 70)
        // sets m² to kg = 70 and m² to g = 70000, so a later "mg/m²" to "mg/kg" divides by 70. The
        // m² column and the m² to m² entry stay 1. toUnit must be a single mass unit; if it is m²
        // or a unit of another family, the dose-type check makes every entry 0. The change is
        // global and lasts until the next call.
        for (String s : UNITS_OF_MASS_WITH_BSA)
        {
            if (!UNIT_BSA.equals(s))
                CONVERSION_MASS[UNIT_MAP_MASS.get(UNIT_BSA)][UNIT_MAP_MASS.get(s)] = TVUnitConverter.convertValueFromUnitToUnit(multiplier, toUnit, s); // entry for 1 m² to s
        }
    }

    //
    // TESTING METHODS
    //
    private static void _test_mass_conversions() {
    	// Prints every ordered pair of mass units as a line such as "1mg == 1000.0µg". m² is left
    	// out because its row depends on letBSAConvertToUnitByMultiplying.
    	for (String s1 : UNITS_OF_MASS) {
    		for (String s2 : UNITS_OF_MASS) {
    	    	System.out.println(String.format("1%s == %s%s", s1, convertValueFromUnitToUnit(1, s1, s2), s2));
    		}
    	}
    }
    
    private static void _test_amount_conversions() {
    	// Each family is looped on its own, because pairs across families, such as IU and mEq,
    	// always convert to 0.
    	for (String s1 : UNITS_OF_INTERNATIONAL_UNITS) {
    		for (String s2 : UNITS_OF_INTERNATIONAL_UNITS) {
    	    	System.out.println(String.format("1%s == %s%s", s1, convertValueFromUnitToUnit(1, s1, s2), s2));
    		}
    	}  
    	for (String s1 : UNITS_OF_EQUIVALENTS) {
    		for (String s2 : UNITS_OF_EQUIVALENTS) {
    	    	System.out.println(String.format("1%s == %s%s", s1, convertValueFromUnitToUnit(1, s1, s2), s2));
    		}
    	}                 	
    	for (String s1 : UNITS_OF_MOLS) {
    		for (String s2 : UNITS_OF_MOLS) {
    	    	System.out.println(String.format("1%s == %s%s", s1, convertValueFromUnitToUnit(1, s1, s2), s2));
    		}
    	}                 	    	
    }

    private static void _test_volume_conversions() {
    	for (String s1 : UNITS_OF_VOLUME) {
    		for (String s2 : UNITS_OF_VOLUME) {
    	    	System.out.println(String.format("1%s == %s%s", s1, convertValueFromUnitToUnit(1, s1, s2), s2));
    		}
    	}
    }
    
    private static void _test_time_conversions() {
    	for (String s1 : UNITS_OF_TIME) {
    		for (String s2 : UNITS_OF_TIME) {
    	    	System.out.println(String.format("1%s == %s%s", s1, convertValueFromUnitToUnit(1, s1, s2), s2));
    		}
    	}
    }
    
    private static void _test_all_conversions() {
    	_test_mass_conversions();
    	_test_amount_conversions();
    	_test_volume_conversions();
    	_test_time_conversions();
    }
    
    
    public static void main(String[] args)
    {
    	// Prints about 0.016667, the result traced in the conversion loop.
    	System.out.println(String.format("1mg/kg/h == %sµg/g/min", convertValueFromUnitToUnit(1, "mg/kg/h", "µg/g/min")));
    }

    /**
     * Returns a new ArrayList copied from the constant lists, so callers may change it freely.
     * Unit matches here are case-sensitive. A unit in no list returns an empty list, except under
     * HINT_DOSAGE_UNIT and HINT_WEIGHT, which never return an empty list.
     */
    public static List<String> determineListForUnit(String unit, int hint)
    {
        ArrayList<String> listOfUnits = new ArrayList<String>();
        // Offers whole groups rather than single families: any amount unit gives all eight amount
        // units.
        if (hint == HINT_DOSAGE_UNIT)
        {
            if (UNITS_OF_AMOUNT.contains(unit)) {
                listOfUnits.addAll(UNITS_OF_AMOUNT);
            } else if (UNITS_OF_VOLUME.contains(unit)) {
                listOfUnits.addAll(UNITS_OF_VOLUME);
            } else {
                // Any other unit, including unknown, time and packaging units, falls back to the
                // mass list without m².
                listOfUnits.addAll(UNITS_OF_MASS);
            }
        }
        else if (hint == HINT_CONCENTRATION_LIST)
        {
            // The families are tested in order from narrowest to widest, and the first match
            // decides the list.
            if (UNITS_OF_INTERNATIONAL_UNITS.contains(unit))
            {
                listOfUnits.addAll(UNITS_OF_INTERNATIONAL_UNITS);
            }
            else if (UNITS_OF_EQUIVALENTS.contains(unit))
            {
                listOfUnits.addAll(UNITS_OF_EQUIVALENTS);
            }
            else if (UNITS_OF_MOLS.contains(unit))
            {
                listOfUnits.addAll(UNITS_OF_MOLS);
            }
            else if (UNITS_OF_AMOUNT.contains(unit))
            {
                listOfUnits.addAll(UNITS_OF_AMOUNT);
            }
            else if (UNITS_OF_MASS.contains(unit))
            {
                // For a mass unit the list includes m², which lets a concentration be expressed
                // per body surface area.
                listOfUnits.addAll(UNITS_OF_MASS_WITH_BSA);
            }
            else if (UNITS_OF_MASS_WITH_BSA.contains(unit))
            {
                // Only m² reaches this branch, because every other unit in this list matched the
                // branch above.
                listOfUnits.addAll(UNITS_OF_MASS_WITH_BSA);
            }
            else if (UNITS_OF_VOLUME.contains(unit))
            {
                listOfUnits.addAll(UNITS_OF_VOLUME);
                // Packaging units are offered next to volumes for concentrations, so a result can
                // be per cap(s) or vial(s).
                listOfUnits.addAll(UNITS_OF_PACKAGING);
            }
            else if (UNITS_OF_TIME.contains(unit))
            {
                listOfUnits.addAll(UNITS_OF_TIME);
            }
            else if (UNITS_OF_PACKAGING.contains(unit))
            {
                listOfUnits.addAll(UNITS_OF_PACKAGING);
            }
            else if (UNITS_TO_IGNORE.contains(unit))
            {
               listOfUnits.addAll(UNITS_TO_IGNORE);
            }
        }
        else if (hint == HINT_WEIGHT)
        {
            // The unit argument is ignored here, and the result is always the mass list with m².
            listOfUnits.addAll(UNITS_OF_MASS_WITH_BSA);
        }
        else if (hint == HINT_DOSAGE_UNIT_BSA)
        {
            // Same order as the concentration branch, except that volume units come without
            // packaging.
            if (UNITS_OF_INTERNATIONAL_UNITS.contains(unit))
            {
                listOfUnits.addAll(UNITS_OF_INTERNATIONAL_UNITS);
            }
            else if (UNITS_OF_EQUIVALENTS.contains(unit))
            {
                listOfUnits.addAll(UNITS_OF_EQUIVALENTS);
            }
            else if (UNITS_OF_MOLS.contains(unit))
            {
                listOfUnits.addAll(UNITS_OF_MOLS);
            }
            else if (UNITS_OF_AMOUNT.contains(unit))
            {
                listOfUnits.addAll(UNITS_OF_AMOUNT);
            }
            else if (UNITS_OF_MASS.contains(unit))
            {
                listOfUnits.addAll(UNITS_OF_MASS_WITH_BSA);
            }
            else if (UNITS_OF_MASS_WITH_BSA.contains(unit))
            {
                listOfUnits.addAll(UNITS_OF_MASS_WITH_BSA);
            }
            else if (UNITS_OF_VOLUME.contains(unit))
            {
                listOfUnits.addAll(UNITS_OF_VOLUME);
            }
            else if (UNITS_OF_TIME.contains(unit))
            {
                listOfUnits.addAll(UNITS_OF_TIME);
            }
            else if (UNITS_OF_PACKAGING.contains(unit))
            {
                listOfUnits.addAll(UNITS_OF_PACKAGING);
            }
            else if (UNITS_TO_IGNORE.contains(unit))
            {
                listOfUnits.addAll(UNITS_TO_IGNORE);
            }
        }
        else if (hint == HINT_NONE)
        {
            if (UNITS_OF_INTERNATIONAL_UNITS.contains(unit))
            {
                listOfUnits.addAll(UNITS_OF_INTERNATIONAL_UNITS);
            }
            else if (UNITS_OF_EQUIVALENTS.contains(unit))
            {
                listOfUnits.addAll(UNITS_OF_EQUIVALENTS);
            }
            else if (UNITS_OF_MOLS.contains(unit))
            {
                listOfUnits.addAll(UNITS_OF_MOLS);
            }
            else if (UNITS_OF_AMOUNT.contains(unit))
            {
                listOfUnits.addAll(UNITS_OF_AMOUNT);
            }
            else if (UNITS_OF_MASS.contains(unit))
            {
                // Unlike the other branches, a plain mass unit here gets the list without m².
                listOfUnits.addAll(UNITS_OF_MASS);
            }
            else if (UNITS_OF_MASS_WITH_BSA.contains(unit))
            {
                listOfUnits.addAll(UNITS_OF_MASS_WITH_BSA);
            }
            else if (UNITS_OF_VOLUME.contains(unit))
            {
                listOfUnits.addAll(UNITS_OF_VOLUME);
            }
            else if (UNITS_OF_TIME.contains(unit))
            {
                listOfUnits.addAll(UNITS_OF_TIME);
            }
            else if (UNITS_OF_PACKAGING.contains(unit))
            {
                listOfUnits.addAll(UNITS_OF_PACKAGING);
            }
            else if (UNITS_TO_IGNORE.contains(unit))
            {
                listOfUnits.addAll(UNITS_TO_IGNORE);
            }
        }
        return listOfUnits;
    }

	/**
	 * Removes ignored words, then joins the remaining parts with "/". Example: "mg/DOSE/kg"
	 * becomes "mg/kg". If every part is ignored, as in "DOSE", the result is empty.
	 */
	public static String filterUnits(String units) {
		ArrayList<String> unitsList = doseUnitStringToArray(units);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < unitsList.size(); i++) {
			if (!UNITS_TO_IGNORE.contains(unitsList.get(i))) {
				sb.append(unitsList.get(i));
				// A separator is written only when a kept part follows, so the result never ends
				// in "/".
				if (i+1 < unitsList.size() && !UNITS_TO_IGNORE.contains(unitsList.get(i+1))) {
					sb.append("/");
				}
			}
		}
		return sb.toString();
	}
}
