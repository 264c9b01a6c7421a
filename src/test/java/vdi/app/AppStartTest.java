/*
 * Tests what a start of the app leaves behind: the installed database with its 8 drugs, a stable
 * installation id, a CURRENT install type and the login screen. Further tests empty the drug
 * table, then change the stored version code, call copyDatabase or delete the database, and start
 * the app again to show when the bundled copy is installed again. drugCount reads the table
 * through the app's shared connection, tamper empties it, and restart waits for the earlier drug
 * load before onCreate runs again.
 */
package vdi.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

import vdi.app.activity.LoginActivity;

/** The app starts as Android starts it and shows the login screen. */
public class AppStartTest extends AppTestCase {

    private int drugCount() {
        Cursor c = app.getDbHelper().getSharedConnection().rawQuery("SELECT COUNT(*) FROM drug", null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    @Test
    public void startShowsLoginScreenOverInstalledDatabase() throws Exception {
        LoginActivity login = launch(LoginActivity.class, null);

        assertTrue(app.getDatabasePath("VetDrugIndex.sqlite").exists());
        // 8 is the number of drugs in the bundled database.
        assertEquals(8, drugCount());
        String id = Installation.id(app);
        // A UUID string is 36 characters: 32 hex digits and 4 hyphens.
        assertEquals(36, id.length());
        // The second call reads back the file that the first call wrote, so the ids match.
        assertEquals(id, Installation.id(app));
        assertEquals(Installation.InstallationType.CURRENT, new Installation(app).getInstalledType());
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_form).getVisibility());
        assertEquals("Log in", ((TextView) login.findViewById(R.id.log_in)).getText().toString());
        assertTrue(app.getLoadDrugsTask().getDrugSynonymsAdapter().getCount() > 0);
    }

    private void tamper() throws Exception {
        // An empty table makes a reinstall visible, because the count then goes back to 8.
        app.getDbHelper().getSharedConnection().execSQL("DELETE FROM drug");
    }

    /** Starts the app again once the drug list of the last start has loaded. */
    private void restart() throws Exception {
        // get blocks until the previous start's load task finishes before onCreate starts
        // everything again in the same process.
        app.getLoadDrugsTask().get();
        app.onCreate();
    }

    @Test
    public void upgradeReinstallsTheBundledDatabase() throws Exception {
        tamper();
        FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "VERSION_CODE"));
        // A stored "0" differs from the package version code, which makes the install an UPGRADE.
        out.write("0".getBytes());
        out.close();
        assertEquals(Installation.InstallationType.UPGRADE, new Installation(app).getInstalledType());
        restart();
        assertEquals(8, drugCount());
        // The restart installed the database again and wrote the current version code.
        assertEquals(Installation.InstallationType.CURRENT, new Installation(app).getInstalledType());
    }

    @Test
    public void copyReopensTheSharedConnectionAndAFailedCopyThrows() throws Exception {
        app.getLoadDrugsTask().get();
        tamper();
        app.getDbHelper().copyDatabase();
        // The count goes back to 8 through the same shared connection, so the connection is now on
        // the copied file.
        assertEquals(8, drugCount());

        app.getDbHelper().close();
        File databases = app.getDatabasePath("VetDrugIndex.sqlite").getParentFile();
        for (File file : databases.listFiles()) {
            assertTrue(file.delete());
        }
        // A plain file put where the databases folder was makes the copy impossible, and the copy
        // must then throw.
        assertTrue(databases.delete() && databases.createNewFile());
        try {
            app.getDbHelper().copyDatabase();
            org.junit.Assert.fail("a copy into a file instead of a folder went on silently");
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void currentInstallKeepsItsDatabaseUnlessItIsGone() throws Exception {
        tamper();
        restart();
        // With a CURRENT install the restart keeps the emptied table as it is.
        assertEquals(0, drugCount());

        app.getLoadDrugsTask().get();
        app.getDbHelper().close();
        assertTrue(app.deleteDatabase("VetDrugIndex.sqlite"));
        restart();
        // With the file gone, the restart installs the bundled database again.
        assertEquals(8, drugCount());
    }
}
