/*
 * Holds the names the app uses to address its SQLite schema. Each nested abstract class gathers
 * string constants for one table (TABLE_NAME) or one view (VIEW_NAME) together with its column
 * names, and the static tables array collects every TABLE_NAME. Nothing here runs queries or keeps
 * state beyond these constants and that array. Every nested class is abstract and declares only
 * static members, so each one serves as a namespace, as in Contract.Drug.COLUMN_NAME_ID. A few
 * constants hold values rather than column names, and a few constant names differ from the column
 * string they hold.
 */
package vdi.app.db;

import java.util.List;

// The database schema (table, view and column names) is defined via a contract class.
public final class Contract {

  /**
   * Holds all 24 TABLE_NAME constants, one for each table class below. The view classes and
   * Feedback declare no TABLE_NAME, so they are absent. The order follows the class names
   * alphabetically, except that TreatmentSpeciesMap comes before TreatmentReference. A table class
   * added later appears here only if it is added by hand.
   */
  public static String[] tables = {
		  AuthorizedDevice.TABLE_NAME,
		  AvailableFormulation.TABLE_NAME,
		  Brand.TABLE_NAME,
		  Calculator.TABLE_NAME,
		  Category.TABLE_NAME,
		  Dosage.TABLE_NAME,
		  DosageCalculatorMap.TABLE_NAME,
		  Drug.TABLE_NAME,
		  DrugBrandMap.TABLE_NAME,
		  DrugCategoryMap.TABLE_NAME,
		  DrugSynonym.TABLE_NAME,
		  Format.TABLE_NAME,
		  Meta.TABLE_NAME,
		  Pearl.TABLE_NAME,
		  PearlReference.TABLE_NAME,
		  PrecautionReference.TABLE_NAME,
		  Soundalike.TABLE_NAME,
		  Species.TABLE_NAME,
		  TherapeuticReference.TABLE_NAME,
		  Treatment.TABLE_NAME,
		  TreatmentSpeciesMap.TABLE_NAME,
		  TreatmentReference.TABLE_NAME,
		  Unit.TABLE_NAME,
		  User.TABLE_NAME };
  
  /**
   * Instances carry no state, since every member of the class is static.
   */
  public Contract() { }

  /**
   * Interface fields are implicitly public static final, so INSERT_SQL and UPDATE_SQL are fixed at
   * null for any access through TableDefinition. getColumns is the only member an implementing
   * class supplies. An implementer can only hide the two fields with static fields of its own.
   */
  public static interface TableDefinition {
	  public String INSERT_SQL = null;
	  public String UPDATE_SQL = null;
	  public List<String> getColumns();
  }

  /**
   * COLUMN_NAME_USERID holds userID, the same string as AuthorizedDevice.COLUMN_NAME_USERID.
   */
  public static abstract class Meta {
	  public static final String
	  		TABLE_NAME = "meta",
		    COLUMN_NAME_STATUS = "status",
		    COLUMN_NAME_USERID = "userID",
		    COLUMN_NAME_EPOCH = "epoch",
		    COLUMN_NAME_VERSION = "version";
  }

  public static abstract class User {
	  public static final String
	  		TABLE_NAME = "user",
	  		COLUMN_NAME_ID = "id",
	  		COLUMN_NAME_USERNAME = "username",
	  		COLUMN_NAME_EMAIL = "email",
	  		COLUMN_NAME_FIRSTNAME = "firstName",
	  		COLUMN_NAME_LASTNAME = "lastName",
	  		COLUMN_NAME_PHONE = "phone",
	  		COLUMN_NAME_JOINED = "joined",
		    COLUMN_NAME_ISACTIVE = "isActive";
  }

  public static abstract class AuthorizedDevice {
	  /**
	   * These are int codes, unlike the String constants everywhere else in the contract, so they
	   * compare with == rather than equals.
	   */
	  public static final int
	      SYNC_CHANGES = 1,
	      SYNC_NOCHANGES = 0,
	      SYNC_TEMP = 2;
	
	  /**
	   * COLUMN_NAME_ISSYNCHRONIZED holds the string syncStatus, so the constant's name and the
	   * actual column name differ. Queries must go through the constant rather than a column name
	   * spelled out from it.
	   */
	  public static final String
	  		TABLE_NAME = "authorized_device",
	  		COLUMN_NAME_UDID = "udid",
		    COLUMN_NAME_MODEL = "model",
		    COLUMN_NAME_NAME = "name",
		    COLUMN_NAME_SOFTWAREVERSION = "softwareVersion",
		    COLUMN_NAME_VDIVERSION = "vdiVersion",
		    COLUMN_NAME_LASTMODIFIED = "lastModified",
		    COLUMN_NAME_ISAUTHORIZED = "isAuthorized",
		    COLUMN_NAME_ISDELETED = "isDeleted",
		    COLUMN_NAME_USERID = "userID",
		    COLUMN_NAME_ISSYNCHRONIZED = "syncStatus";
	}

  /**
   * The drug table's own key is the id column. Other classes, such as DrugSynonym,
   * AvailableFormulation, Pearl and Treatment, declare a column named drugID.
   */
  public static abstract class Drug {
	  public static final String
	        TABLE_NAME = "drug",
	  		COLUMN_NAME_ID = "id",
		    COLUMN_NAME_NAME = "name",
		    COLUMN_NAME_TARGETSERUMLEVELS = "targetSerumLevels",
		    COLUMN_NAME_ADVERSEEFFECTS = "adverseEffects",
		    COLUMN_NAME_INTERACTIONS = "interactions",
		    COLUMN_NAME_CONTRAINDICATIONS = "contraindications",
		    COLUMN_NAME_REVERSALAGENT = "reversalAgent",
		    COLUMN_NAME_TERATOGENICITY = "teratogenicity",
		    COLUMN_NAME_NOTES = "notes",
		    COLUMN_NAME_FORMULATIONSPECIES = "formulationSpecies";
  }

  /**
   * Declares no members, so it names no table and does not appear in tables.
   */
  public static abstract class Feedback {
  }

  public static abstract class Brand {
	  /**
	   * Besides id and name, holds seven column names that start with is. Six of them pair vet or
	   * human with US, UK or CA, and the seventh is isRegisteredTrademark.
	   */
	  public static final String
		    TABLE_NAME = "brand",
		    COLUMN_NAME_ID = "id",
		    COLUMN_NAME_NAME = "name",
		    COLUMN_NAME_ISVETUSBRAND = "isVetUSBrand",
		    COLUMN_NAME_ISVETUKBRAND = "isVetUKBrand",
		    COLUMN_NAME_ISVETCABRAND = "isVetCABrand",
		    COLUMN_NAME_ISHUMANUSBRAND = "isHumanUSBrand",
		    COLUMN_NAME_ISHUMANUKBRAND = "isHumanUKBrand",
		    COLUMN_NAME_ISHUMANCABRAND = "isHumanCABrand",
		    COLUMN_NAME_ISREGISTEREDTRADEMARK = "isRegisteredTrademark";
  }

  /**
   * Holds a drugID column next to the row's own id, the same layout used by Soundalike, Pearl and
   * Treatment.
   */
  public static abstract class DrugSynonym {
	  public final static String
		    TABLE_NAME = "drug_synonym",
		    COLUMN_NAME_DRUGID = "drugID",
		    COLUMN_NAME_ID = "id",
		    COLUMN_NAME_NAME = "name";
  }
	
  /**
   * Unlike most lookup tables here, species has two descriptive columns besides name: adjective
   * and latinName.
   */
  public static abstract class Species {
	    public static final String
	    	TABLE_NAME = "species",
	    	COLUMN_NAME_ID = "id",
	    	COLUMN_NAME_ADJECTIVE = "adjective",
	    	COLUMN_NAME_LATINNAME = "latinName",
	    	COLUMN_NAME_NAME = "name";
  }
	
  /**
   * Format carries an abbreviation column, which ViewAvailableFormulation also lists by the same
   * name.
   */
  public static abstract class Format {
	  public final static String
		    TABLE_NAME = "format",
		    COLUMN_NAME_ABBREVIATION = "abbreviation",
		    COLUMN_NAME_ID = "id",
		    COLUMN_NAME_NAME = "name";
  }

  public static abstract class Unit {
	  public final static String
		    TABLE_NAME = "unit",
		    COLUMN_NAME_ID = "id",
		    COLUMN_NAME_NAME = "name";
  }

  /**
   * Holds columns named drugID, formatID and unitID next to the row's own id.
   * ViewAvailableFormulation's constants list formatName, abbreviation and unitName in place of
   * formatID and unitID.
   */
  public static abstract class AvailableFormulation {
	  public final static String
		    TABLE_NAME = "available_formulation",
		    COLUMN_NAME_DRUGID = "drugID",
		    COLUMN_NAME_ID = "id",
		    COLUMN_NAME_FORMATID = "formatID",
		    COLUMN_NAME_CONCENTRATIONS = "concentrations",
		    COLUMN_NAME_UNITID = "unitID",
		    COLUMN_NAME_NOTES = "notes";
  }

  /**
   * Declares two quantity columns, quantity1 and quantity2, plus a displayOrder column. ViewDosage
   * repeats every one of these column names and adds unitName and calcTypes.
   */
  public static abstract class Dosage {
	  public final static String
		    TABLE_NAME = "dosage",
		    COLUMN_NAME_TREATMENTID = "treatmentID",
		    COLUMN_NAME_ID = "id",
		    COLUMN_NAME_ROUTE = "route",
		    COLUMN_NAME_LABEL = "label",
		    COLUMN_NAME_PRETREATMENT = "pretreatment",
		    COLUMN_NAME_QUANTITY1 = "quantity1",
		    COLUMN_NAME_QUANTITY2 = "quantity2",
		    COLUMN_NAME_UNITID = "unitID",
		    COLUMN_NAME_INTERVAL = "interval",
		    COLUMN_NAME_DURATION = "duration",
		    COLUMN_NAME_ADMINISTRATIONNOTES = "administrationNotes",
		    COLUMN_NAME_DISPLAYORDER = "displayOrder";
  }
  
  /**
   * PrecautionReference, TherapeuticReference and TreatmentReference share the columns title,
   * pubMedID, url and ebm. They differ only in their parent column, which is drugID or
   * treatmentID.
   */
  public static abstract class PrecautionReference {
	  public final static String
		    TABLE_NAME = "precaution_reference",
		    COLUMN_NAME_DRUGID = "drugID",
		    COLUMN_NAME_ID = "id",
		    COLUMN_NAME_TITLE = "title",
		    COLUMN_NAME_PUBMEDID = "pubMedID",
		    COLUMN_NAME_URL = "url",
		    COLUMN_NAME_EBM = "ebm";
  }

  /**
   * Pearl, PearlReference, Dosage and Treatment each declare a displayOrder column under the same
   * string.
   */
  public static abstract class Pearl {
	  public final static String
		    TABLE_NAME = "pearl",
		    COLUMN_NAME_DRUGID = "drugID",
		    COLUMN_NAME_ID = "id",
		    COLUMN_NAME_NOTES = "notes",
		    COLUMN_NAME_DISPLAYORDER = "displayOrder";
  }

  /**
   * Uses pearlID as its parent column and, unlike the other reference classes, adds displayOrder.
   */
  public static abstract class PearlReference {
	  public final static String
		    TABLE_NAME = "pearl_reference",
		    COLUMN_NAME_PEARLID = "pearlID",
		    COLUMN_NAME_ID = "id",
		    COLUMN_NAME_TITLE = "title",
		    COLUMN_NAME_PUBMEDID = "pubMedID",
		    COLUMN_NAME_URL = "url",
		    COLUMN_NAME_EBM = "ebm",
		    COLUMN_NAME_DISPLAYORDER = "displayOrder";
  }
	
  /**
   * Stores a word and notes for a drugID.
   */
  public static abstract class Soundalike {
	  public final static String
		    TABLE_NAME = "soundalike",
		    COLUMN_NAME_DRUGID = "drugID",
		    COLUMN_NAME_ID = "id",
		    COLUMN_NAME_WORD = "word",
		    COLUMN_NAME_NOTES = "notes";
  }

  public static abstract class TherapeuticReference {
	  public final static String
		    TABLE_NAME = "therapeutic_reference",
		    COLUMN_NAME_DRUGID = "drugID",
		    COLUMN_NAME_ID = "id",
		    COLUMN_NAME_TITLE = "title",
		    COLUMN_NAME_PUBMEDID = "pubMedID",
		    COLUMN_NAME_URL = "url",
		    COLUMN_NAME_EBM = "ebm";
  }

  public static abstract class Treatment {
	  public final static String
		    TABLE_NAME = "treatment",
		    COLUMN_NAME_DRUGID = "drugID",
		    COLUMN_NAME_ID = "id",
		    COLUMN_NAME_INDICATION = "indication",
		    COLUMN_NAME_ISCONTRAINDICATED = "isContraindicated",
		    COLUMN_NAME_EXPECTEDEFFECTS = "expectedEffects",
		    COLUMN_NAME_COMMONCOMBINATIONS = "commonCombinations",
		    COLUMN_NAME_DISPLAYORDER = "displayOrder";
  }
  
  /**
   * The table name is treatment_species, with no Map in it. Like the other Map classes, this one
   * declares no id column, only the two ID column names.
   */
  public static abstract class TreatmentSpeciesMap {
	  public final static String
		    TABLE_NAME = "treatment_species",
		    COLUMN_NAME_TREATMENTID = "treatmentID",
		    COLUMN_NAME_SPECIESID = "speciesID";
  }

  public static abstract class TreatmentReference {
	  public final static String
		    TABLE_NAME = "treatment_reference",
		    COLUMN_NAME_TREATMENTID = "treatmentID",
		    COLUMN_NAME_ID = "id",
		    COLUMN_NAME_TITLE = "title",
		    COLUMN_NAME_PUBMEDID = "pubMedID",
		    COLUMN_NAME_URL = "url",
		    COLUMN_NAME_EBM = "ebm";
  }
	
  public static abstract class Category {
	  public final static String
		    TABLE_NAME = "category",
		    COLUMN_NAME_ID = "id",
		    COLUMN_NAME_NAME = "name";
  }

  /**
   * Holds only the two ID column names, brandID and drugID, and no id of its own.
   */
  public static abstract class DrugBrandMap {
	  public final static String
		    TABLE_NAME = "drug_brand",
		    COLUMN_NAME_BRANDID = "brandID",
		    COLUMN_NAME_DRUGID = "drugID";
  }

  public static abstract class DrugCategoryMap {
	  public final static String
		    TABLE_NAME = "drug_category",
		    COLUMN_NAME_CATEGORYID = "categoryID",
		    COLUMN_NAME_DRUGID = "drugID";
  }

  public static abstract class Calculator {
	  /**
	   * TYPE_BASIC_CALCULATOR and TYPE_CRI_CALCULATOR are text values, not column names, even
	   * though they are declared in the same list as the column constants.
	   */
	  public final static String
		    TABLE_NAME = "calculator",
		    COLUMN_NAME_ID = "id",
		    TYPE_BASIC_CALCULATOR = "Basic Calculator",
		    TYPE_CRI_CALCULATOR = "CRI Calculator",
		    COLUMN_NAME_NAME = "name";
  }

  /**
   * Holds only dosageID and calculatorID. ViewDosage exposes a calcTypes column instead.
   */
  public static abstract class DosageCalculatorMap {
	  public final static String
		    TABLE_NAME = "dosage_calculator",
		    COLUMN_NAME_DOSAGEID = "dosageID",
		    COLUMN_NAME_CALCULATORID = "calculatorID";
  }

  public static abstract class ViewDrugList {
	  /**
	   * VIEW_NAME is used in place of TABLE_NAME, so this view is not in tables. TYPE_BRAND,
	   * TYPE_DRUG and TYPE_SYNONYM are the String values "0", "1" and "2", not column names.
	   * Comparing one of them with a value read as text therefore needs equals.
	   */
	  public final static String
		    VIEW_NAME = "view_drug_list",
		    COLUMN_NAME_DRUG_ID = "drugID",
		    COLUMN_NAME_DRUG_NAME = "drugName",
		    COLUMN_NAME_SYNONYM_ID = "synonymID",
		    COLUMN_NAME_SYNONYM_NAME = "synonymName",
		    COLUMN_NAME_BRAND_ID = "brandID",
		    COLUMN_NAME_BRAND_NAME = "brandName",
		    COLUMN_NAME_DISPLAY_NAME = "displayName",
		    COLUMN_NAME_BRAND_DRUG_IDS = "brandDrugIDs",
		    COLUMN_NAME_IS_VISIBLE = "isVisible",
		    COLUMN_NAME_TYPE = "type",
		    TYPE_DRUG = "1",
		    TYPE_SYNONYM = "2",
		    TYPE_BRAND = "0";
  }
  
  public static abstract class ViewTreatment {
	  /**
	   * COLUMN_NAME_TREATMENTID holds id, not treatmentID, so the constant name and the column
	   * string differ here.
	   */
	  public final static String
		    VIEW_NAME = "view_treatment",
		    COLUMN_NAME_TREATMENTID = "id",
		    COLUMN_NAME_INDICATION = "indication",
		    COLUMN_NAME_SPECIESNAME = "speciesName",
		    COLUMN_NAME_ISCONTRAINDICATED = "isContraindicated",
		    COLUMN_NAME_EXPECTEDEFFECTS = "expectedEffects",
		    COLUMN_NAME_COMMONCOMBINATIONS = "commonCombinations",
		    COLUMN_NAME_DRUGID = "drugID",
		    COLUMN_NAME_DISPLAYORDER = "displayOrder";
  }
  
  /**
   * Exposes only a name column and a drugID column.
   */
  public static abstract class ViewDrugBrandSynonym {
	  public final static String
		    VIEW_NAME = "view_drug_brand_synonym",
		    COLUMN_NAME_NAME = "name",
		    COLUMN_NAME_DRUGID = "drugID";
  }

  /**
   * Exposes categoryName for a drugID rather than the category's id.
   */
  public static abstract class ViewDrugCategory {
	  public final static String
		    VIEW_NAME = "view_drug_category",
		    COLUMN_NAME_DRUGID = "drugID",
		    COLUMN_NAME_CATEGORYNAME = "categoryName";
  }

  public static abstract class ViewAvailableFormulation {
	  /**
	   * COLUMN_NAME_NOTES holds availableFormulationNotes rather than notes. The view also carries
	   * formulationSpecies, a column name that Drug declares as well.
	   */
	  public final static String
		    VIEW_NAME = "view_available_formulation",
		    COLUMN_NAME_NOTES = "availableFormulationNotes",
		    COLUMN_NAME_DRUGID = "drugID",
		    COLUMN_NAME_FORMULATIONSPECIES = "formulationSpecies",
		    COLUMN_NAME_FORMATNAME = "formatName",
		    COLUMN_NAME_ABBREVIATION = "abbreviation",
		    COLUMN_NAME_CONCENTRATIONS = "concentrations",
		    COLUMN_NAME_UNITNAME = "unitName";
  }
  
  public static abstract class ViewPrecaution {
	  /**
	   * Combines column names that Drug also declares (contraindications, adverseEffects,
	   * teratogenicity) with the reference columns title, url and pubMedID. No ebm constant is
	   * declared here.
	   */
	  public final static String
		    VIEW_NAME = "view_precaution",
		    COLUMN_NAME_DRUGID = "drugID",
		    COLUMN_NAME_CONTRAINDICATIONS = "contraindications",
		    COLUMN_NAME_ADVERSEEFFECTS = "adverseEffects",
		    COLUMN_NAME_TERATOGENICITY = "teratogenicity",
		    COLUMN_NAME_TITLE = "title",
		    COLUMN_NAME_URL = "url",
		    COLUMN_NAME_PUBMEDID = "pubMedID";
  }

  public static abstract class ViewPearl {
	  /**
	   * Places Pearl's notes and displayOrder next to the reference columns title, url and
	   * pubMedID, all keyed by drugID.
	   */
	  public final static String
		    VIEW_NAME = "view_pearl",
		    COLUMN_NAME_DRUGID = "drugID",
		    COLUMN_NAME_NOTES = "notes",
		    COLUMN_NAME_PUBMEDID = "pubMedID",
		    COLUMN_NAME_TITLE = "title",
		    COLUMN_NAME_URL = "url",
		    COLUMN_NAME_DISPLAYORDER = "displayOrder";
  }
  
  public static abstract class ViewDosage {
	  /**
	   * Repeats Dosage's column names and adds unitName and calcTypes.
	   */
	  public final static String
	    	VIEW_NAME = "view_dosage",
	    	COLUMN_NAME_ID = "id",
		    COLUMN_NAME_TREATMENTID = "treatmentID",
		    COLUMN_NAME_ROUTE = "route",
		    COLUMN_NAME_LABEL = "label",
		    COLUMN_NAME_PRETREATMENT = "pretreatment",
		    COLUMN_NAME_QUANTITY1 = "quantity1",
		    COLUMN_NAME_QUANTITY2 = "quantity2",
		    COLUMN_NAME_UNITID = "unitID",
		    COLUMN_NAME_UNITNAME = "unitName",
		    COLUMN_NAME_INTERVAL = "interval",
		    COLUMN_NAME_DURATION = "duration",
		    COLUMN_NAME_ADMINISTRATIONNOTES = "administrationNotes",
		    COLUMN_NAME_CALCTYPES = "calcTypes",
		    COLUMN_NAME_DISPLAYORDER = "displayOrder";
  }
}
