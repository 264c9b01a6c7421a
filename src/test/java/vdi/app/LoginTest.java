/*
 * Drives the login screen, the forgot-password dialog and the session refresh against the test
 * server that AppTestCase exposes as server, checking what each step leaves in the current user,
 * on screen and at the server. Most tests type into the real views and click, then wait for the
 * asynchronous answer before asserting. restartAfterTimeoutAuthenticatesAgain reads a private
 * VDIApplication field by reflection to watch the refresh start and finish.
 */
package vdi.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.InputType;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import vdi.app.activity.LoginActivity;
import vdi.app.activity.MainActivity;

/** Log in, forgot password and the session refresh. */
public class LoginTest extends AppTestCase {

    /**
     * Reads the error line only after waitFor sees non-empty text, so the asynchronous login
     * answer has arrived before the message is compared.
     */
    private String errorText(final LoginActivity login) throws Exception {
        final TextView error = (TextView) login.findViewById(R.id.error_text);
        waitFor(() -> error.getText().length() > 0);
        return error.getText().toString();
    }

    @Test
    public void logInStoresUserAndOpensMain() throws Exception {
        Intent next = logIn();

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        CurrentUser user = app.getCurrentUser();
        assertEquals(1, user.getID());
        assertEquals("Sample Animal Clinic", user.getOrganization());
        assertEquals(2, user.getMaxDevices());
        assertFalse(user.subscriptionIsValid());
        assertTrue(app.isDeviceAuthorized());
        assertEquals("/v1/meta", new vdi.app.api.EndpointFactory(app.getProperties()).getURL("meta").getPath());
    }

    @Test
    public void answerWithoutBodyStillReachesTheCallbacks() {
        vdi.app.api.TVDefaultAsyncHttpResponseHandler handler = new vdi.app.api.TVDefaultAsyncHttpResponseHandler();
        final int[] calls = {0};
        handler.setCallbackOnSuccess((flag, params) -> ++calls[0]);
        // A 204 answer with a null body must still run the success callback exactly once. calls
        // counts the runs through a one-element array because the lambda cannot assign a captured
        // local.
        handler.onSuccess(204, new org.apache.http.Header[0], (byte[]) null);
        assertEquals(1, calls[0]);
    }

    @Test
    public void emptyFieldsAreFlaggedAndNothingIsSent() throws Exception {
        // An empty email is flagged on the field itself. The later password check and
        // hasCredentials being false show that neither attempt stored credentials.
        LoginActivity login = typeAndLogIn("", "x");
        assertEquals("This field is required", ((EditText) login.findViewById(R.id.email)).getError().toString());

        ((EditText) login.findViewById(R.id.email)).setText(EMAIL);
        ((EditText) login.findViewById(R.id.password)).setText("");
        login.findViewById(R.id.log_in).performClick();
        assertEquals("This field is required", ((EditText) login.findViewById(R.id.password)).getError().toString());
        assertFalse(app.getCurrentUser().hasCredentials());
    }

    @Test
    public void wrongPasswordSaysSoAndDropsCredentials() throws Exception {
        // A refused login shows the server's message, forgets the stored credentials and keeps the
        // login screen open.
        LoginActivity login = typeAndLogIn(EMAIL, "wrongpass");
        assertEquals("The email or password is not correct.", errorText(login));
        assertFalse(app.getCurrentUser().hasCredentials());
        assertFalse(login.isFinishing());
    }

    @Test
    public void accountOnTooManyDevicesIsRefused() throws Exception {
        // Two other devices already fill the account's limit of two, so logging in from this one
        // is refused with the device message.
        postDevices(device("other-1"), device("other-2"));
        LoginActivity login = typeAndLogIn(EMAIL, PASSWORD);
        assertTrue(errorText(login).startsWith("This account is already in use on as many devices"));
        assertFalse(login.isFinishing());
    }

    @Test
    public void storedUserIsSignedInWithoutTyping() throws Exception {
        // With credentials already stored, creating the activity alone signs in and moves to
        // MainActivity; no field is typed and no button is pressed.
        app.getCurrentUser().storeCredentials(EMAIL, PASSWORD);
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitFor(() -> login.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void showPasswordTogglesTheInputType() throws Exception {
        LoginActivity login = launch(LoginActivity.class, null);
        EditText password = (EditText) login.findViewById(R.id.password);
        login.findViewById(R.id.show_password).performClick();
        // Masking with TYPE_MASK_VARIATION drops the text class bits, so only the password
        // variation is compared. Two clicks go from hidden to visible and back.
        assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType() & InputType.TYPE_MASK_VARIATION);
        login.findViewById(R.id.show_password).performClick();
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType() & InputType.TYPE_MASK_VARIATION);
    }

    /**
     * Opens the forgot-password dialog through the options menu, submits the username and returns
     * the message of the dialog that replaces it.
     */
    private String resetPassword(String username) throws Exception {
        LoginActivity login = launch(LoginActivity.class, null);
        assertTrue(menu(login).performIdentifierAction(R.id.action_forgot_password, 0));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.username)).setText(username);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The answer arrives as a new dialog, so the wait is for the latest dialog to differ from
        // the input one.
        waitFor(() -> ShadowDialog.getLatestDialog() != dialog);
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    @Test
    public void forgotPasswordPostsTheUsername() throws Exception {
        assertEquals("Password reset instructions were sent to " + EMAIL + ".", resetPassword(EMAIL));
        assertEquals(EMAIL, server.resetRequests.get(0));
    }

    @Test
    public void forgotPasswordForUnknownUserSaysSo() throws Exception {
        assertEquals("No account was found for nobody@example.com.", resetPassword("nobody@example.com"));
    }

    @Test
    public void restartAfterTimeoutAuthenticatesAgain() throws Exception {
        logIn();
        // A timeout of 0 makes the last authentication count as expired at once. The 5 ms sleep
        // ensures a new authentication time is strictly later than before.
        app.getProperties().setProperty("auth.timeout", "0");
        long before = app.getCurrentUser().getLastAuthentication();
        Thread.sleep(5);
        // isAuthenticating is private to VDIApplication, so it is read by reflection to see the
        // refresh start and finish.
        final Field authenticating = VDIApplication.class.getDeclaredField("isAuthenticating");
        authenticating.setAccessible(true);

        Robolectric.buildActivity(MainActivity.class).setup().stop().restart();
        // The flag must already be set when restart returns, which shows the restart itself
        // started the refresh. The wait then lets the refresh finish before the timestamp is
        // compared.
        assertTrue((Boolean) authenticating.get(app));
        waitFor(() -> !(Boolean) authenticating.get(app));
        assertTrue(app.getCurrentUser().getLastAuthentication() > before);
    }
}
