package vdi.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;

import vdi.app.activity.LoginActivity;

/** Job 1: the app starts as Android starts it and shows the login screen. */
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
        assertEquals(8, drugCount());
        String id = Installation.id(app);
        assertEquals(36, id.length());
        assertEquals(id, Installation.id(app));
        assertEquals(Installation.InstallationType.CURRENT, new Installation(app).getInstalledType());
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_form).getVisibility());
        assertEquals("Log in", ((TextView) login.findViewById(R.id.log_in)).getText().toString());
        assertTrue(app.getLoadDrugsTask().getDrugSynonymsAdapter().getCount() > 0);
        System.out.println("Launcher screen: " + rowText(new android.widget.ArrayAdapter<String>(app, 0) {
            @Override public int getCount() { return 1; }
            @Override public View getView(int p, View c, android.view.ViewGroup g) { return login.getWindow().getDecorView(); }
        }, 0));
    }
}
