/*
 * Reaches the sign-up form through the login screen's button, fills every field and checks the
 * outcome. A valid form creates an account that can then log in, failed attempts leave only the
 * progress dialog behind, local field checks stop before any request, and the server refuses a
 * taken email. fill sets all nine inputs to passable values, so each test changes only what it
 * means to break.
 */
package vdi.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import vdi.app.activity.LoginActivity;
import vdi.app.activity.MainActivity;
import vdi.app.activity.SignUpActivity;

/** Sign up from the login screen, then log in with the new account. */
public class SignUpTest extends AppTestCase {

    private SignUpActivity openSignUp() throws Exception {
        LoginActivity login = launch(LoginActivity.class, null);
        login.findViewById(R.id.sign_up).performClick();
        return launch(SignUpActivity.class, shadowOf(login).getNextStartedActivity());
    }

    private void fill(SignUpActivity signUp, String email, String password, String confirm) {
        ((EditText) signUp.findViewById(R.id.first_name)).setText("Ada");
        ((EditText) signUp.findViewById(R.id.last_name)).setText("Vet");
        ((EditText) signUp.findViewById(R.id.email)).setText(email);
        ((EditText) signUp.findViewById(R.id.phone)).setText("555-0199");
        ((EditText) signUp.findViewById(R.id.organization)).setText("Clinic");
        ((EditText) signUp.findViewById(R.id.password)).setText(password);
        ((EditText) signUp.findViewById(R.id.password_confirm)).setText(confirm);
        ((EditText) signUp.findViewById(R.id.referrer)).setText("A colleague");
        ((CheckBox) signUp.findViewById(R.id.agree_to_terms)).setChecked(true);
    }

    /**
     * Returns null when the field carries no error, so assertNull can show a field was not
     * flagged.
     */
    private String error(SignUpActivity signUp, int field) {
        CharSequence error = ((EditText) signUp.findViewById(field)).getError();
        return error == null ? null : error.toString();
    }

    @Test
    public void newAccountIsCreatedAndCanLogIn() throws Exception {
        SignUpActivity signUp = openSignUp();
        Spinner country = (Spinner) signUp.findViewById(R.id.country);
        // United States is the default choice. Index 1 is the entry the test expects to be stored
        // as country code CA after login.
        assertEquals("United States", country.getSelectedItem());
        country.setSelection(1);
        fill(signUp, "ada@example.com", "longenough", "longenough");
        signUp.findViewById(R.id.signup).performClick();
        // The result dialog replaces the progress dialog, so waiting for the latest dialog to stop
        // being a ProgressDialog waits for the answer.
        waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
        assertTrue(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().startsWith("Congratulations!"));

        // The new user is read back through the app's shared database connection. It is expected
        // at id 2, after the existing user with id 1.
        Cursor user = app.getDbHelper().getSharedConnection().rawQuery("SELECT email, firstName FROM user WHERE id = 2", null);
        assertTrue(user.moveToFirst());
        assertEquals("ada@example.com", user.getString(0));

        LoginActivity login = typeAndLogIn("ada@example.com", "longenough");
        waitFor(() -> login.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals("CA", app.getCurrentUser().getCountry());
    }

    @Test
    public void failedSignUpIsNotShownAsSuccess() throws Exception {
        SignUpActivity signUp = openSignUp();
        fill(signUp, "ada@example.com", "longenough", "longenough");
        ((Spinner) signUp.findViewById(R.id.country)).setAdapter(new android.widget.ArrayAdapter<String>(signUp, android.R.layout.simple_list_item_1));
        signUp.findViewById(R.id.signup).performClick();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog);

        signUp = openSignUp();
        fill(signUp, "ada@example.com", "longenough", "longenough");
        // Switching endpoint.factory.version to v9 moves the request path away from /v1. Again the
        // attempt must end with only the closed progress dialog.
        app.getProperties().setProperty("endpoint.factory.version", "v9");
        signUp.findViewById(R.id.signup).performClick();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog);
    }

    @Test
    public void localChecksFlagTheFirstBadField() throws Exception {
        SignUpActivity signUp = openSignUp();
        // With both email and password bad, only email is flagged: the checks stop at the first
        // bad field.
        fill(signUp, "not-an-email", "short", "short");
        signUp.findViewById(R.id.signup).performClick();
        assertEquals("Please enter a valid email address", error(signUp, R.id.email));
        assertNull(error(signUp, R.id.password));

        ((EditText) signUp.findViewById(R.id.email)).setText("ada@example.com");
        ((EditText) signUp.findViewById(R.id.password_confirm)).setText("shorter");
        signUp.findViewById(R.id.signup).performClick();
        assertEquals("Passwords do not match", error(signUp, R.id.password_confirm));

        ((EditText) signUp.findViewById(R.id.password_confirm)).setText("short");
        signUp.findViewById(R.id.signup).performClick();
        assertEquals("Passwords must be at least 8 characters in length", error(signUp, R.id.password));
        assertTrue(server.resetRequests.isEmpty());
    }

    @Test
    public void takenEmailIsFlaggedFromTheServer() throws Exception {
        SignUpActivity signUp = openSignUp();
        // EMAIL belongs to the existing account, so the field error comes from the server's answer
        // and is waited for rather than read at once.
        fill(signUp, EMAIL, "longenough", "longenough");
        signUp.findViewById(R.id.signup).performClick();
        waitFor(() -> error(signUp, R.id.email) != null);
        assertEquals("An account with this email address already exists", error(signUp, R.id.email));
    }
}
