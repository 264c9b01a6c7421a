/*
 * Feeds server-style JSON strings to the JSONHelper insert methods on the app's shared database,
 * then reads the stored values back with row(), which flattens a query result into one string. The
 * expected strings show how absent, null and boolean JSON values end up in each column. The views
 * show that rows written by separate inserts are linked by id. The second test checks that badly
 * formed JSON leaves no rows behind.
 */
package vdi.app;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vdi.app.db.JSONHelper;

/** Each JSONHelper.insert* writes the server's JSON into the bundled schema. */
@RunWith(RobolectricTestRunner.class)
public class JSONHelperTest {
    /**
     * Uses the shared connection of the app's database helper, so writes land in the same database
     * that the app's views read.
     */
    private final SQLiteDatabase db = VDIApplication.getInstance().getDbHelper().getSharedConnection();

    /**
     * Joins columns with '|' and rows with ';', with no separator after the last row; two
     * one-column rows 3 and 9 give "3;9". A null column appears as "null", because StringBuilder
     * appends a null String that way, and an empty result gives "".
     */
    private String row(String sql) {
        Cursor c = db.rawQuery(sql, null);
        StringBuilder sb = new StringBuilder();
        while (c.moveToNext()) {
            for (int i = 0; i < c.getColumnCount(); i++) {
                sb.append(i == 0 ? "" : "|").append(c.getString(i));
            }
            sb.append(c.isLast() ? "" : ";");
        }
        c.close();
        return sb.toString();
    }

    @Test
    public void eachInsertWritesItsRows() {
        // The second device lacks most fields. Its name, model and version come back as null, and
        // its missing boolean and timestamp as 0. Both rows take the user id from the top-level
        // user object.
        JSONHelper.insertAuthorizedDevice(db, "{\"user\":{\"id\":9},\"authorizedDevices\":[{\"udid\":\"u1\",\"name\":\"n\",\"model\":\"Pixel\","
                + "\"softwareVersion\":\"34\",\"isauthorized\":true,\"lastmodified\":77},{\"udid\":\"u2\",\"model\":null}]}");
        assertEquals("u1|n|Pixel|34|1|77|9;u2|null|null|null|0|0|9",
                row("SELECT udid, name, model, softwareVersion, isAuthorized, lastModified, userID FROM authorized_device ORDER BY udid"));

        // An absent brand flag is stored as 0, and each drug in the brand's list gets one link
        // row.
        JSONHelper.insertBrand(db, "{\"brands\":[{\"id\":70,\"name\":\"B\",\"isVetUSBrand\":1,\"drugs\":[{\"id\":3},{\"id\":9}]}]}");
        assertEquals("B|1|0", row("SELECT name, isVetUSBrand, isHumanUKBrand FROM brand WHERE id = 70"));
        assertEquals("3;9", row("SELECT drugID FROM drug_brand WHERE brandID = 70 ORDER BY drugID"));

        JSONHelper.insertCategory(db, "{\"categories\":[{\"id\":70,\"name\":\"C\",\"drugs\":[{\"id\":4}]}]}");
        assertEquals("C|4", row("SELECT c.name, dc.drugID FROM category c JOIN drug_category dc ON dc.categoryID = c.id WHERE c.id = 70"));

        // The four lookup rows are checked with one cross join, which returns nothing if any of
        // them was not written.
        JSONHelper.insertCalculator(db, "{\"calculators\":[{\"id\":70,\"name\":\"K\"}]}");
        JSONHelper.insertUnit(db, "{\"units\":[{\"id\":70,\"name\":\"mg/m²\"}]}");
        JSONHelper.insertFormat(db, "{\"formats\":[{\"id\":70,\"abbreviation\":\"cap\",\"name\":\"Capsule\"}]}");
        JSONHelper.insertSpecies(db, "{\"species\":[{\"id\":70,\"name\":\"Ferret\",\"latinName\":\"Mustela furo\",\"adjective\":\"musteline\"}]}");
        assertEquals("K|mg/m²|cap|Capsule|Ferret|Mustela furo", row("SELECT k.name, u.name, f.abbreviation, f.name, s.name, s.latinName "
                + "FROM calculator k, unit u, format f, species s WHERE k.id = 70 AND u.id = 70 AND f.id = 70 AND s.id = 70"));

        // The treatment is linked to a species and a drug by id. The dosage is linked to that
        // treatment and to the unit and calculator inserted above.
        JSONHelper.insertTreatment(db, "{\"treatments\":[{\"id\":70,\"indication\":\"I\",\"isContraindicated\":\"1\",\"displayOrder\":2,"
                + "\"drug\":{\"id\":6},\"species\":[{\"id\":70}]}]}");
        JSONHelper.insertDosage(db, "{\"dosages\":[{\"id\":70,\"label\":\"L\",\"quantity1\":\"1\",\"route\":\"PO\",\"interval\":\"q8h\","
                + "\"treatment\":{\"id\":70},\"unit\":{\"id\":70},\"calculators\":[{\"id\":70}]}]}");
        JSONHelper.insertTreatmentReference(db, "{\"treatmentReferences\":[{\"id\":70,\"title\":\"T\",\"ebm\":3,\"treatment\":{\"id\":70}}]}");
        // The string "1" for the contraindicated flag reads back as 1, and the view shows the
        // species name in place of its id.
        assertEquals("I|Ferret|1|6", row("SELECT indication, speciesName, isContraindicated, drugID FROM view_treatment WHERE id = 70"));
        // The view resolves the unit and calculator ids to their names.
        assertEquals("L|1|mg/m²|K", row("SELECT label, quantity1, unitName, calcTypes FROM view_dosage WHERE id = 70"));
        // A reference without a PubMed id stores 0.
        assertEquals("T|0|3", row("SELECT title, pubMedID, ebm FROM treatment_reference WHERE treatmentID = 70"));

        JSONHelper.insertAvailableFormulation(db, "{\"availableFormulations\":[{\"id\":70,\"concentrations\":\"10\",\"drug\":{\"id\":6},"
                + "\"format\":{\"id\":70},\"unit\":{\"id\":70}}]}");
        assertEquals("Capsule|10|mg/m²", row("SELECT formatName, concentrations, unitName FROM view_available_formulation WHERE formatName = 'Capsule'"));

        JSONHelper.insertDrugSynonym(db, "{\"drugSynonyms\":[{\"id\":70,\"name\":\"S\",\"drug\":{\"id\":6}}]}");
        // A JSON null note comes back as null.
        JSONHelper.insertSoundalike(db, "{\"soundalikes\":[{\"id\":70,\"word\":\"W\",\"notes\":null,\"drug\":{\"id\":6}}]}");
        JSONHelper.insertTherapeuticReference(db, "{\"therapeuticReferences\":[{\"id\":70,\"pubMedID\":123,\"url\":\"u\",\"drug\":{\"id\":6}}]}");
        JSONHelper.insertPrecautionReference(db, "{\"precautionReferences\":[{\"id\":70,\"title\":\"P\",\"drug\":{\"id\":6}}]}");
        assertEquals("S|W|null|123|u|P", row("SELECT s.name, w.word, w.notes, t.pubMedID, t.url, p.title FROM drug_synonym s, soundalike w, "
                + "therapeutic_reference t, precaution_reference p WHERE s.id = 70 AND w.id = 70 AND t.id = 70 AND p.id = 70"));

        JSONHelper.insertPearl(db, "{\"pearls\":[{\"id\":70,\"notes\":\"N\",\"displayOrder\":1,\"drug\":{\"id\":6}}]}");
        JSONHelper.insertPearlReference(db, "{\"pearlReferences\":[{\"id\":70,\"title\":\"R\",\"displayOrder\":2,\"pearl\":{\"id\":70}}]}");
        assertEquals("N|R|2", row("SELECT p.notes, r.title, r.displayOrder FROM pearl p JOIN pearl_reference r ON r.pearlID = p.id WHERE p.id = 70"));

        // The meta row takes its values from the nested database object, and its user id from the
        // user object.
        JSONHelper.insertMeta(db, "{\"database\":{\"version\":\"2\",\"epoch\":\"5\",\"status\":\"new\"},\"user\":{\"userid\":9}}");
        assertEquals("new|9|5|2", row("SELECT status, userID, epoch, version FROM meta WHERE version = '2'"));

        JSONHelper.insertUser(db, "{\"users\":[{\"id\":9,\"username\":\"a@b.c\",\"email\":\"a@b.c\",\"firstName\":\"A\",\"isActive\":true,\"joined\":\"1\"}]}");
        // A true isActive is stored as 1.
        assertEquals("a@b.c|A|1|1", row("SELECT username, firstName, isActive, joined FROM user WHERE id = 9"));
    }

    @Test
    public void malformedJsonWritesNothing() {
        // First cut-off JSON, then a units value that is an object instead of an array. Neither
        // call may throw, since the test goes on after them, and neither may write a row, so the
        // summed count is "0".
        JSONHelper.insertBrand(db, "{\"brands\":[{\"id\":71,\"name\":\"X\"");
        JSONHelper.insertUnit(db, "{\"units\":{\"id\":71}}");
        assertEquals("0", row("SELECT (SELECT COUNT(*) FROM brand WHERE id = 71) + (SELECT COUNT(*) FROM unit WHERE id = 71)"));
    }
}
