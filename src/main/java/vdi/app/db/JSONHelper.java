/*
 * Copies JSON feeds into local SQLite tables, with one static method per top-level array name.
 * Each insert method begins a transaction on the caller's database, parses the string, walks its
 * array, and builds each row in one reused ContentValues that is cleared after every insert. Some
 * methods also write link rows that pair the parent element's id with each id in a nested array. A
 * JSONException is swallowed, and setTransactionSuccessful runs after the catch, so rows inserted
 * before the failure are still committed. The methods share no state with each other; each call
 * stands alone with the database it is given.
 */
package vdi.app.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declared abstract with only static members, so it serves as a holder of helpers and is never
 * instantiated directly.
 */
public abstract class JSONHelper{
   /**
    * Evaluates to the simple class name "JSONHelper".
    */
   public static final String TAG = JSONHelper.class.getSimpleName();
   /**
    * Fixed message texts for checks on user account fields; none of them are read by the insert
    * methods below.
    */
   public static final String E_USER_REFERRER = "Missing Required Information";
   public static final String E_USER_AGREE = "You Must Agree to the Terms";
   public static final String E_USER_EMAIL_ALREADYINUSE = "Email Address in Use";
   public static final String E_USER_EMAIL_INVALID = "Invalid Email Address";
   public static final String E_USER_EMAIL = "Email Address is Required";
   public static final String E_USER_LASTNAME = "Last Name is Required";
   public static final String E_USER_FIRSTNAME = "First Name is Required";
   public static final String E_USER_COUNTRY = "Country is Required";
   public static final String E_USER_PHONE = "Phone Number is Required";
   public static final String E_USER_PASSWORD = "Invalid Password";
   public static final String E_USER_ORGANIZATION = "Organization is Required";

   /**
    * Writes one authorized_device row per element of "authorizedDevices". Every row gets the same
    * userID, taken from the top-level "user" object rather than from the device element.
    */
   public static void insertAuthorizedDevice(SQLiteDatabase database, String jsonData) {
      database.beginTransaction();
      try {
         // A string that is not a JSON object throws here, so nothing is inserted, yet the
         // transaction is still marked successful and ended below.
         JSONObject jsonObject = new JSONObject(jsonData);
         // optJSONArray returns null when the key is missing or is not an array, which the null
         // check below turns into a no-op.
         JSONArray jsonArray = jsonObject.optJSONArray("authorizedDevices");
         ContentValues values = new ContentValues();
         if(jsonArray != null) {
            for(int i = 0; i < jsonArray.length(); i++) {
               // Unlike the other methods, this uses getJSONObject, which throws for an element
               // that is not an object. That ends the whole loop, so later devices are skipped
               // while earlier ones stay committed.
               JSONObject item = jsonArray.getJSONObject(i);
               if(item != null) {
                  // isNull is true both for a missing key and for an explicit JSON null. Either
                  // case stores SQL NULL, whereas optString alone would give "" or the text
                  // "null".
                  values.put("udid", (item.isNull("udid")) ? null : item.optString("udid"));
                  values.put("name", (item.isNull("name")) ? null : item.optString("name"));
                  values.put("model", (item.isNull("model")) ? null : item.optString("model"));
                  values.put("softwareVersion", (item.isNull("softwareVersion")) ? null : item.optString("softwareVersion"));
                  // The JSON keys here are lower case ("isauthorized", "lastmodified") while the
                  // columns are camel case. Values that are neither a boolean nor the text "true"
                  // or "false" fall back to false, and ContentValues stores the Boolean as 1 or 0.
                  values.put("isAuthorized", item.optBoolean("isauthorized", false));
                  values.put("lastModified", item.optLong("lastmodified"));
                  // Looks up "user" on the outer object, not on item. For
                  // {"user":{"id":5},"authorizedDevices":[a,b]}, both rows get userID 5, and if
                  // "user" is absent the column is simply left out of the row.
                  JSONObject user = jsonObject.optJSONObject("user");
                  if(user != null) { values.put("userID", user.optLong("id")); }
                  database.insert("authorized_device", null, values);
                  // Clearing matters because the same ContentValues is reused. Without it, a
                  // userID or other key from one element would carry into the next row whenever
                  // that element lacked the key.
                  values.clear();
               }
            }
         }
      } catch (JSONException e) {}
      // This runs whether or not parsing failed, so every row inserted so far is committed by
      // endTransaction.
      database.setTransactionSuccessful();
      database.endTransaction();
   }

   /**
    * Writes available_formulation rows whose drug, format and unit references come from the "id"
    * of nested objects. A missing nested object leaves that column out of the row entirely.
    */
   public static void insertAvailableFormulation(SQLiteDatabase database, String jsonData) {
      database.beginTransaction();
      try {
         JSONObject jsonObject = new JSONObject(jsonData);
         JSONArray jsonArray = jsonObject.optJSONArray("availableFormulations");
         ContentValues values = new ContentValues();
         if(jsonArray != null) {
            for(int i = 0; i < jsonArray.length(); i++) {
               JSONObject item = jsonArray.getJSONObject(i);
               if(item != null) {
                  // optLong also accepts a numeric string, so "12" becomes 12; any other value, or
                  // a missing key, gives 0.
                  values.put("id", item.optLong("id", 0L));
                  values.put("concentrations", (item.isNull("concentrations")) ? null : item.optString("concentrations"));
                  values.put("notes", (item.isNull("notes")) ? null : item.optString("notes"));
                  // Each reference column is set only when its nested object exists. The clear
                  // after insert is what stops a drugID from the previous element leaking into
                  // this row.
                  JSONObject drug = item.optJSONObject("drug");
                  if(drug != null) { values.put("drugID", drug.optLong("id")); }
                  JSONObject format = item.optJSONObject("format");
                  if(format != null) { values.put("formatID", format.optLong("id")); }
                  JSONObject unit = item.optJSONObject("unit");
                  if(unit != null) { values.put("unitID", unit.optLong("id")); }
                  // SQLiteDatabase.insert reports a rejected row by returning -1 rather than
                  // throwing, so the loop carries on with the next element.
                  database.insert("available_formulation", null, values);
                  values.clear();
               }
            }
         }
      } catch (JSONException e) {}
      database.setTransactionSuccessful();
      database.endTransaction();
   }

   /**
    * Writes one brand row per element, then one drug_brand row per entry in its nested "drugs"
    * array. For {"id":7,"drugs":[{"id":3},{"id":9}]}, this yields brand 7 and the link rows (7,3)
    * and (7,9).
    */
   public static void insertBrand(SQLiteDatabase database, String jsonData) {
      database.beginTransaction();
      try {
         JSONObject jsonObject = new JSONObject(jsonData);
         JSONArray jsonArray = jsonObject.optJSONArray("brands");
         ContentValues values = new ContentValues();
         if(jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
               JSONObject item = jsonArray.optJSONObject(i);
               if(item != null) {
                  values.put("id", item.optLong("id"));
                  values.put("name", (item.isNull("name")) ? null : item.optString("name"));
                  // The six market flags are stored as text. A missing key gives "0", while a JSON
                  // null gives the text "null" because there is no isNull check here.
                  values.put("isHumanCABrand", item.optString("isHumanCABrand", "0"));
                  values.put("isHumanUSBrand", item.optString("isHumanUSBrand", "0"));
                  values.put("isHumanUKBrand", item.optString("isHumanUKBrand", "0"));
                  values.put("isVetCABrand", item.optString("isVetCABrand", "0"));
                  values.put("isVetUSBrand", item.optString("isVetUSBrand", "0"));
                  values.put("isVetUKBrand", item.optString("isVetUKBrand", "0"));
                  database.insert("brand", null, values);
                  values.clear();
                  // The nested array is read only after the brand row is inserted and values
                  // cleared, so link rows hold only brandID and drugID.
                  JSONArray drugs = item.optJSONArray("drugs");
                  if(drugs != null) {
                     for (int k = 0; k < drugs.length(); k++) {
                        JSONObject junction = drugs.optJSONObject(k);
                        if(junction != null) {
                           // The brand id is read again from item for every link row because
                           // values was cleared; a brand with no "id" links as 0.
                           values.put("brandID", item.optLong("id"));
                           values.put("drugID", junction.optLong("id"));
                           database.insert("drug_brand", null, values);
                           values.clear();
                        }
                     }
                  }
               }
            }
         }
      } catch (JSONException e) {}
      database.setTransactionSuccessful();
      database.endTransaction();
   }

   /**
    * Writes one calculator row (id, name) per element of "calculators". Elements that are not
    * objects are skipped, because optJSONObject returns null for them.
    */
   public static void insertCalculator(SQLiteDatabase database, String jsonData) {
      database.beginTransaction();
      try {
         JSONObject jsonObject = new JSONObject(jsonData);
         JSONArray jsonArray = jsonObject.optJSONArray("calculators");
         ContentValues values = new ContentValues();
         if(jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
               JSONObject item = jsonArray.optJSONObject(i);
               if(item != null) {
                  values.put("id", item.optLong("id", 0L));
                  values.put("name", (item.isNull("name")) ? null : item.optString("name"));
                  database.insert("calculator", null, values);
                  values.clear();
               }
            }
         }
      } catch (JSONException e) {}
      database.setTransactionSuccessful();
      database.endTransaction();
   }

   /**
    * Writes category rows and, for each category, a drug_category row per entry in its nested
    * "drugs" array. This follows the same two-level pattern as insertBrand.
    */
   public static void insertCategory(SQLiteDatabase database, String jsonData) {
      database.beginTransaction();
      try {
         JSONObject jsonObject = new JSONObject(jsonData);
         JSONArray jsonArray = jsonObject.optJSONArray("categories");
         ContentValues values = new ContentValues();
         if(jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
               JSONObject item = jsonArray.optJSONObject(i);
               if(item != null) {
                  values.put("id", item.optLong("id", 0L));
                  values.put("name", (item.isNull("name")) ? null : item.optString("name"));
                  database.insert("category", null, values);
                  values.clear();
                  // The parent category row is inserted before its links, and values is cleared in
                  // between so the link row carries only the two id columns.
                  JSONArray drugs = item.optJSONArray("drugs");
                  if(drugs != null) {
                     for(int k = 0; k < drugs.length(); k++) {
                        JSONObject junction = drugs.optJSONObject(k);
                        if(junction != null) {
                           values.put("categoryID", item.optLong("id", 0L));
                           values.put("drugID", junction.optLong("id", 0L));
                           database.insert("drug_category", null, values);
                           values.clear();
                        }
                     }
                  }
               }
            }
         }
      } catch (JSONException e) {}
      database.setTransactionSuccessful();
      database.endTransaction();
   }

   /**
    * Writes dosage rows with optional treatment and unit references, then a dosage_calculator row
    * per entry in the nested "calculators" array.
    */
   public static void insertDosage(SQLiteDatabase database, String jsonData) {
      database.beginTransaction();
      try {
         JSONObject jsonObject = new JSONObject(jsonData);
         JSONArray jsonArray = jsonObject.optJSONArray("dosages");
         ContentValues values = new ContentValues();
         if(jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
               JSONObject item = jsonArray.optJSONObject(i);
               if(item != null) {
                  values.put("id", item.optLong("id", 0L));
                  values.put("label", (item.isNull("label")) ? null : item.optString("label"));
                  values.put("pretreatment", (item.isNull("pretreatment")) ? null : item.optString("pretreatment"));
                  values.put("quantity1", (item.isNull("quantity1")) ? null : item.optString("quantity1"));
                  values.put("quantity2", (item.isNull("quantity2")) ? null : item.optString("quantity2"));
                  values.put("route", (item.isNull("route")) ? null : item.optString("route"));
                  values.put("interval", (item.isNull("interval")) ? null : item.optString("interval"));
                  values.put("duration", (item.isNull("duration")) ? null : item.optString("duration"));
                  values.put("administrationNotes", (item.isNull("administrationNotes")) ? null : item.optString("administrationNotes"));
                  // A missing displayOrder becomes 0. A value such as 2.7 is truncated to 2 by
                  // optLong.
                  values.put("displayOrder", item.optLong("displayOrder", 0L));
                  JSONObject treatment = item.optJSONObject("treatment");
                  if(treatment != null) { values.put("treatmentID", treatment.optLong("id", 0L)); }
                  JSONObject unit = item.optJSONObject("unit");
                  if(unit != null) { values.put("unitID", unit.optLong("id", 0L)); }
                  database.insert("dosage", null, values);
                  values.clear();
                  // For {"id":4,"calculators":[{"id":1}]}, this adds the dosage_calculator row
                  // (4,1). Elements that are not objects in the nested array are skipped.
                  JSONArray calculators = item.optJSONArray("calculators");
                  if(calculators != null) {
                     for(int k = 0; k < calculators.length(); k++) {
                        JSONObject junction = calculators.optJSONObject(k);
                        if(junction != null) {
                           values.put("dosageID", item.optLong("id", 0L));
                           values.put("calculatorID", junction.optLong("id"));
                           database.insert("dosage_calculator", null, values);
                           values.clear();
                        }
                     }
                  }
               }
            }
         }
      } catch (JSONException e) {}
      database.setTransactionSuccessful();
      database.endTransaction();
   }

   /**
    * Writes drug_synonym rows. drugID comes from the nested "drug" object and is left out when
    * that object is missing.
    */
   public static void insertDrugSynonym(SQLiteDatabase database, String jsonData) {
      database.beginTransaction();
      try {
         JSONObject jsonObject = new JSONObject(jsonData);
         JSONArray jsonArray = jsonObject.optJSONArray("drugSynonyms");
         ContentValues values = new ContentValues();
         if(jsonArray != null) {
            for(int i = 0; i < jsonArray.length(); i++) {
               JSONObject item = jsonArray.optJSONObject(i);
               if(item != null) {
                  values.put("id", item.optLong("id", 0L));
                  values.put("name", (item.isNull("name")) ? null : item.optString("name"));
                  JSONObject drug = item.optJSONObject("drug");
                  if(drug != null) { values.put("drugID", drug.optLong("id", 0L)); }
                  database.insert("drug_synonym", null, values);
                  values.clear();
               }
            }
         }
      } catch (JSONException e) {}
      database.setTransactionSuccessful();
      database.endTransaction();
   }

   /**
    * Writes format rows holding an id, an abbreviation and a name. Missing or null text fields
    * become SQL NULL.
    */
   public static void insertFormat(SQLiteDatabase database, String jsonData) {
      database.beginTransaction();
      try {
         JSONObject jsonObject = new JSONObject(jsonData);
         JSONArray jsonArray = jsonObject.optJSONArray("formats");
         ContentValues values = new ContentValues();
         if(jsonArray != null) {
            for(int i = 0; i < jsonArray.length(); i++) {
               JSONObject item = jsonArray.optJSONObject(i);
               if(item != null) {
                  values.put("id", item.optLong("id", 0L));
                  values.put("abbreviation", (item.isNull("abbreviation")) ? null : item.optString("abbreviation"));
                  values.put("name", (item.isNull("name")) ? null : item.optString("name"));
                  database.insert("format", null, values);
                  values.clear();
               }
            }
         }
      } catch (JSONException e) {}
      database.setTransactionSuccessful();
      database.endTransaction();
   }

   /**
    * Writes exactly one meta row, built from the top-level "database" and "user" objects rather
    * than from an array. No loop or clear is needed here.
    */
   public static void insertMeta(SQLiteDatabase database, String jsonData) {
      database.beginTransaction();
      try {
         JSONObject jsonObject = new JSONObject(jsonData);
         JSONObject item = null;
         // One ContentValues collects columns from both objects, so a missing object simply leaves
         // its columns out of the single row.
         ContentValues values = new ContentValues();
         //database statistics
         item = jsonObject.optJSONObject("database");
         if(item != null) {
            values.put("version", (item.isNull("version")) ? null : item.optString("version"));
            values.put("epoch", (item.isNull("epoch")) ? null : item.optString("epoch"));
            values.put("status", (item.isNull("status")) ? null : item.optString("status"));
         }
         //user statistics
         item = jsonObject.optJSONObject("user");
         if(item != null) {
            // Reads the lower-case key "userid", unlike the "id" key used by
            // insertAuthorizedDevice for the same "user" object; a missing key stores 0.
            values.put("userID", item.optLong("userid", 0L));
         }
         // A malformed jsonData throws before this line, so no meta row is written, yet the empty
         // transaction is still committed.
         database.insert("meta", null, values);
      } catch (JSONException e) {}
      database.setTransactionSuccessful();
      database.endTransaction();
   }

   /**
    * Writes pearl rows with optional notes, a display order and a drug reference.
    */
   public static void insertPearl(SQLiteDatabase database, String jsonData) {
      database.beginTransaction();
      try {
         JSONObject jsonObject = new JSONObject(jsonData);
         JSONArray jsonArray = jsonObject.optJSONArray("pearls");
         ContentValues values = new ContentValues();
         if(jsonArray != null) {
            for(int i = 0; i < jsonArray.length(); i++) {
               JSONObject item = jsonArray.optJSONObject(i);
               if(item != null) {
                  values.put("id", item.optLong("id", 0L));
                  // When notes is missing or null, the column is left out instead of being set to
                  // NULL, so the insert uses whatever default the table defines. The inner isNull
                  // check is therefore always false at this point.
                  if(!item.isNull("notes")) { values.put("notes", (item.isNull("notes")) ? null : item.optString("notes")); }
                  values.put("displayOrder", item.optLong("displayOrder", 0L));
                  JSONObject drug = item.optJSONObject("drug");
                  if(drug != null) { values.put("drugID", drug.optLong("id", 0L)); }
                  database.insert("pearl", null, values);
                  values.clear();
               }
            }
         }
      } catch (JSONException e) {}
      database.setTransactionSuccessful();
      database.endTransaction();
   }

   /**
    * Writes pearl_reference rows: title, PubMed id, url, ebm level, display order, and the owning
    * pearl's id taken from a nested "pearl" object.
    */
   public static void insertPearlReference(SQLiteDatabase database, String jsonData) {
      database.beginTransaction();
      try {
         JSONObject jsonObject = new JSONObject(jsonData);
         JSONArray jsonArray = jsonObject.optJSONArray("pearlReferences");
         ContentValues values = new ContentValues();
         if(jsonArray != null) {
            for(int i = 0; i < jsonArray.length(); i++) {
               JSONObject item = jsonArray.optJSONObject(i);
               if(item != null) {
                  values.put("id", item.optLong("id", 0L));
                  values.put("title", (item.isNull("title")) ? null : item.optString("title"));
                  // A pubMedID or ebm that is missing or not numeric is stored as 0, not NULL, so
                  // 0 stands for "none" in these columns.
                  values.put("pubMedID", item.optLong("pubMedID", 0L));
                  values.put("url", (item.isNull("url")) ? null : item.optString("url"));
                  values.put("ebm", item.optLong("ebm", 0L));
                  values.put("displayOrder", item.optLong("displayOrder", 0L));
                  JSONObject pearl = item.optJSONObject("pearl");
                  if(pearl != null) { values.put("pearlID", pearl.optLong("id", 0L)); }
                  database.insert("pearl_reference", null, values);
                  values.clear();
               }
            }
         }
      } catch (JSONException e) {}
      database.setTransactionSuccessful();
      database.endTransaction();
   }

   /**
    * Writes precaution_reference rows with the same field mapping as the other reference tables,
    * tied to a drug.
    */
   public static void insertPrecautionReference(SQLiteDatabase database, String jsonData) {
      database.beginTransaction();
      try {
         JSONObject jsonObject = new JSONObject(jsonData);
         JSONArray jsonArray = jsonObject.optJSONArray("precautionReferences");
         ContentValues values = new ContentValues();
         if(jsonArray != null) {
            for(int i = 0; i < jsonArray.length(); i++) {
               JSONObject item = jsonArray.optJSONObject(i);
               if(item != null) {
                  values.put("id", item.optLong("id", 0L));
                  values.put("title", (item.isNull("title")) ? null : item.optString("title"));
                  values.put("pubMedID", item.optLong("pubMedID", 0L));
                  values.put("url", (item.isNull("url")) ? null : item.optString("url"));
                  values.put("ebm", item.optLong("ebm", 0L));
                  JSONObject drug = item.optJSONObject("drug");
                  // optLong without a fallback still defaults to 0 when the nested object has no
                  // "id".
                  if(drug != null) { values.put("drugID", drug.optLong("id")); }
                  database.insert("precaution_reference", null, values);
                  values.clear();
               }
            }
         }
      } catch (JSONException e) {}
      database.setTransactionSuccessful();
      database.endTransaction();
   }

   /**
    * Writes soundalike rows holding a word, notes, and the drug it is confused with, taken from
    * the nested "drug".
    */
   public static void insertSoundalike(SQLiteDatabase database, String jsonData) {
      database.beginTransaction();
      try {
         JSONObject jsonObject = new JSONObject(jsonData);
         JSONArray jsonArray = jsonObject.optJSONArray("soundalikes");
         ContentValues values = new ContentValues();
         if(jsonArray != null) {
            for(int i = 0; i < jsonArray.length(); i++) {
               JSONObject item = jsonArray.optJSONObject(i);
               if(item != null) {
                  values.put("id", item.optLong("id", 0L));
                  values.put("notes", (item.isNull("notes")) ? null : item.optString("notes"));
                  values.put("word", (item.isNull("word")) ? null : item.optString("word"));
                  JSONObject drug = item.optJSONObject("drug");
                  if(drug != null) { values.put("drugID", drug.optLong("id", 0L)); }
                  database.insert("soundalike", null, values);
                  values.clear();
               }
            }
         }
      } catch (JSONException e) {}
      database.setTransactionSuccessful();
      database.endTransaction();
   }

   /**
    * Writes species rows holding a name, a Latin name and an adjective form. Missing or null text
    * fields become SQL NULL.
    */
   public static void insertSpecies(SQLiteDatabase database, String jsonData) {
      database.beginTransaction();
      try {
         JSONObject jsonObject = new JSONObject(jsonData);
         JSONArray jsonArray = jsonObject.optJSONArray("species");
         ContentValues values = new ContentValues();
         if(jsonArray != null) {
            for(int i = 0; i < jsonArray.length(); i++) {
               JSONObject item = jsonArray.optJSONObject(i);
               if(item != null) {
                  values.put("id", item.optLong("id", 0L));
                  values.put("name", (item.isNull("name")) ? null : item.optString("name"));
                  values.put("latinName", (item.isNull("latinName")) ? null : item.optString("latinName"));
                  values.put("adjective", (item.isNull("adjective")) ? null : item.optString("adjective"));
                  database.insert("species", null, values);
                  values.clear();
               }
            }
         }
      } catch (JSONException e) {}
      database.setTransactionSuccessful();
      database.endTransaction();
   }

   /**
    * Writes therapeutic_reference rows, mapping fields the same way as insertPrecautionReference.
    */
   public static void insertTherapeuticReference(SQLiteDatabase database, String jsonData) {
      database.beginTransaction();
      try {
         JSONObject jsonObject = new JSONObject(jsonData);
         JSONArray jsonArray = jsonObject.optJSONArray("therapeuticReferences");
         ContentValues values = new ContentValues();
         if(jsonArray != null) {
            for(int i = 0; i < jsonArray.length(); i++) {
               JSONObject item = jsonArray.optJSONObject(i);
               if(item != null) {
                  values.put("id", item.optLong("id", 0L));
                  values.put("title", (item.isNull("title")) ? null : item.optString("title"));
                  values.put("pubMedID", item.optLong("pubMedID", 0L));
                  values.put("url", (item.isNull("url")) ? null : item.optString("url"));
                  values.put("ebm", item.optLong("ebm", 0L));
                  JSONObject drug = item.optJSONObject("drug");
                  if(drug != null) { values.put("drugID", drug.optLong("id", 0L)); }
                  database.insert("therapeutic_reference", null, values);
                  values.clear();
               }
            }
         }
      } catch (JSONException e) {}
      database.setTransactionSuccessful();
      database.endTransaction();
   }

   /**
    * Writes treatment rows and, per treatment, a treatment_species link row for each entry of its
    * nested "species" array.
    */
   public static void insertTreatment(SQLiteDatabase database, String jsonData) {
      database.beginTransaction();
      try {
         JSONObject jsonObject = new JSONObject(jsonData);
         JSONArray jsonArray = jsonObject.optJSONArray("treatments");
         ContentValues values = new ContentValues();
         if(jsonArray != null) {
            for(int i = 0; i < jsonArray.length(); i++) {
               JSONObject item = jsonArray.optJSONObject(i);
               if(item != null) {
                  values.put("id", item.optLong("id", 0L));
                  values.put("indication", (item.isNull("indication")) ? null : item.optString("indication"));
                  values.put("commonCombinations", (item.isNull("commonCombinations")) ? null : item.optString("commonCombinations"));
                  values.put("expectedEffects", (item.isNull("expectedEffects")) ? null : item.optString("expectedEffects"));
                  // The "0" fallback is never used, because isNull has already excluded missing
                  // and null keys. A missing or null value therefore stores SQL NULL rather than
                  // "0", and any present value is stored as its text, e.g. true becomes "true".
                  values.put("isContraindicated", (item.isNull("isContraindicated")) ? null : item.optString("isContraindicated", "0"));
                  values.put("displayOrder", item.optLong("displayOrder", 0L));
                  JSONObject drug = item.optJSONObject("drug");
                  if(drug != null) { values.put("drugID", drug.optLong("id", 0L)); }
                  database.insert("treatment", null, values);
                  values.clear();
                  // The nested array shares the key name "species" with the feed read by
                  // insertSpecies, but here each element contributes only its "id". For
                  // {"id":2,"species":[{"id":5}]}, this writes the link row (2,5).
                  JSONArray items = item.optJSONArray("species");
                  if(items != null) {
                     for(int k = 0; k < items.length(); k++) {
                        JSONObject junction = items.optJSONObject(k);
                        if(junction != null) {
                           values.put("treatmentID", item.optLong("id", 0L));
                           values.put("speciesID", junction.optLong("id", 0L));
                           database.insert("treatment_species", null, values);
                           values.clear();
                        }
                     }
                  }
               }
            }
         }
      } catch (JSONException e) {}
      database.setTransactionSuccessful();
      database.endTransaction();
   }

   /**
    * Writes treatment_reference rows, mapping fields like the other reference tables but tied to a
    * nested "treatment" object instead of a drug.
    */
   public static void insertTreatmentReference(SQLiteDatabase database, String jsonData) {
      database.beginTransaction();
      try {
         JSONObject jsonObject = new JSONObject(jsonData);
         JSONArray jsonArray = jsonObject.optJSONArray("treatmentReferences");
         ContentValues values = new ContentValues();
         if(jsonArray != null) {
            for(int i = 0; i < jsonArray.length(); i++) {
               JSONObject item = jsonArray.optJSONObject(i);
               if(item != null) {
                  values.put("id", item.optLong("id", 0L));
                  values.put("title", (item.isNull("title")) ? null : item.optString("title"));
                  values.put("pubMedID", item.optLong("pubMedID", 0L));
                  values.put("url", (item.isNull("url")) ? null : item.optString("url"));
                  values.put("ebm", item.optLong("ebm", 0L));
                  JSONObject treatment = item.optJSONObject("treatment");
                  if(treatment != null) { values.put("treatmentID", treatment.optLong("id", 0L)); }
                  database.insert("treatment_reference", null, values);
                  values.clear();
               }
            }
         }
      } catch (JSONException e) {}
      database.setTransactionSuccessful();
      database.endTransaction();
   }

   /**
    * Writes unit rows holding an id and a name from the "units" array.
    */
   public static void insertUnit(SQLiteDatabase database, String jsonData) {
      database.beginTransaction();
      try {
         JSONObject jsonObject = new JSONObject(jsonData);
         JSONArray jsonArray = jsonObject.optJSONArray("units");
         ContentValues values = new ContentValues();
         if(jsonArray != null) {
            for(int i = 0; i < jsonArray.length(); i++) {
               JSONObject item = jsonArray.optJSONObject(i);
               if(item != null) {
                  values.put("id", item.optLong("id", 0L));
                  values.put("name", (item.isNull("name")) ? null : item.optString("name"));
                  database.insert("unit", null, values);
                  values.clear();
               }
            }
         }
      } catch (JSONException e) {}
      database.setTransactionSuccessful();
      database.endTransaction();
   }

   /**
    * Writes user rows from the "users" array: identity and contact fields as text, an active flag,
    * and the join value as text.
    */
   public static void insertUser(SQLiteDatabase database, String jsonData) {
      database.beginTransaction();
      try {
         JSONObject jsonObject = new JSONObject(jsonData);
         JSONArray jsonArray = jsonObject.optJSONArray("users");
         ContentValues values = new ContentValues();
         if(jsonArray != null) {
            for(int i = 0; i < jsonArray.length(); i++) {
               JSONObject item = jsonArray.optJSONObject(i);
               if(item != null) {
                  values.put("id", item.optLong("id", 0L));
                  values.put("username", (item.isNull("username")) ? null : item.optString("username"));
                  values.put("email", (item.isNull("email")) ? null : item.optString("email"));
                  values.put("firstName", (item.isNull("firstName")) ? null : item.optString("firstName"));
                  values.put("lastName", (item.isNull("lastName")) ? null : item.optString("lastName"));
                  values.put("phone", (item.isNull("phone")) ? null : item.optString("phone"));
                  // Only a boolean or the text "true"/"false" counts as a flag here, so a number
                  // such as 1 falls back to false.
                  values.put("isActive", item.optBoolean("isActive", false));
                  values.put("joined", (item.isNull("joined")) ? null : item.optString("joined"));
                  database.insert("user", null, values);
                  values.clear();
               }
            }
         }
      } catch (JSONException e) {}
      database.setTransactionSuccessful();
      database.endTransaction();
   }

}
