/*
 * Opens settings from a logged-in main screen and checks where each row leads. It then exercises
 * the account screen's device list, logout, feedback, referral and the reference lists against the
 * test server. list waits for a screen's adapter, rows turns that adapter into row strings, and
 * tap clicks a row by its text and returns the intent the click started. Most tests chain
 * openSettings, tap and launch to move from screen to screen.
 */
package vdi.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import vdi.app.activity.FeedbackActivity;
import vdi.app.activity.LoginActivity;
import vdi.app.activity.MainActivity;
import vdi.app.activity.ReferralActivity;
import vdi.app.activity.SettingsAbbreviationsActivity;
import vdi.app.activity.SettingsAccountActivity;
import vdi.app.activity.SettingsActivity;
import vdi.app.activity.SettingsAdditionalResourcesActivity;
import vdi.app.activity.SettingsExplanatoryNotesActivity;
import vdi.app.activity.SettingsHelpfulLinksActivity;
import vdi.app.activity.SettingsRankingSystemActivity;

/** Settings, account, feedback, referral and the reference screens. */
public class SettingsTest extends AppTestCase {

    /**
     * Waits for the list view to get an adapter before returning it, so rows are read only once
     * the screen has filled them in.
     */
    private static ListAdapter list(Activity activity) throws Exception {
        ListView list = (ListView) activity.findViewById(R.id.list_view);
        waitFor(() -> list.getAdapter() != null);
        return list.getAdapter();
    }

    /** Taps the row with this text and answers what it started. */
    private static Intent tap(Activity activity, String text) throws Exception {
        // Fails with the visible rows in the message when the text is missing. The click goes to a
        // fresh row view from the adapter, and the answer is the next activity the screen started,
        // or null if the click started none.
        List<String> rows = rows(list(activity));
        assertTrue(text + " in " + rows, rows.contains(text));
        list(activity).getView(rows.indexOf(text), null, null).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Logs in, launches MainActivity with the login's follow-up intent, chooses Settings from its
     * menu and launches the settings screen it asked for.
     */
    private SettingsActivity openSettings() throws Exception {
        MainActivity main = launch(MainActivity.class, logIn());
        assertTrue(menu(main).performIdentifierAction(R.id.action_settings, 0));
        return launch(SettingsActivity.class, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void everySettingsRowOpensItsScreenOrLink() throws Exception {
        SettingsActivity settings = openSettings();
        List<String> rows = rows(list(settings));
        assertEquals("\u00A9" + Calendar.getInstance().get(Calendar.YEAR) + " Example Labs Inc.|v1.0", rows.get(rows.size() - 1));

        assertEquals(SettingsAccountActivity.class.getName(), tap(settings, "Account").getComponent().getClassName());
        assertEquals("http://app.example/about/company", tap(settings, "Example Labs").getDataString());
        assertEquals("http://app.example/about/authors", tap(settings, "The Authors").getDataString());
        assertEquals(FeedbackActivity.class.getName(), tap(settings, "Send Feedback").getComponent().getClassName());
        assertEquals(ReferralActivity.class.getName(), tap(settings, "Refer a Friend").getComponent().getClassName());
        assertEquals(SettingsAdditionalResourcesActivity.class.getName(), tap(settings, "Additional Resources").getComponent().getClassName());
        assertEquals("http://app.example/legal/eula", tap(settings, "End-User License Agreement").getDataString());
        assertEquals("http://app.example/legal/privacypolicy", tap(settings, "Privacy Policy").getDataString());
        // By default, Rate opens a market: URI for the app's package.
        assertEquals("market://details?id=vdi.app", tap(settings, "Rate this App").getDataString());
    }

    @Test
    public void rateFallsBackToTheWebListingWithoutAStore() throws Exception {
        SettingsActivity settings = openSettings();
        // checkActivities(true) makes starting an unresolvable intent fail, so the market: link
        // cannot open here. Only the play.google.com web link is given a browser to resolve it,
        // and the test expects Rate to fall back to that link.
        shadowOf(app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=vdi.app"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        assertEquals(web.getDataString(), tap(settings, "Rate this App").getDataString());
    }

    @Test
    public void logoutClearsTheUserAndReturnsToLogin() throws Exception {
        SettingsActivity settings = openSettings();
        Intent login = tap(settings, "Logout");
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The flags must be exactly NEW_TASK and CLEAR_TASK, so the login screen starts a fresh
        // task with nothing from the session behind it.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
        assertFalse(app.getCurrentUser().hasCredentials());
        assertTrue(settings.isFinishing());
    }

    private SettingsAccountActivity openAccount() throws Exception {
        return launch(SettingsAccountActivity.class, tap(openSettings(), "Account"));
    }

    @Test
    public void accountListsUserSubscriptionAndDevicesAndRemovesOne() throws Exception {
        postDevices(device("clinic-tablet"));
        SettingsAccountActivity account = openAccount();
        List<String> rows = rows(list(account));
        // With one posted device plus this one, the count reads 2/2, the account's limit. The rest
        // of the list is not checked here.
        assertEquals(java.util.Arrays.asList("General", "Name|Sam Ple", "Email|" + EMAIL, "Subscription", "None. Subscribe now.",
                "Authorized Devices (2/2)", "clinic-tablet|Tablet"), rows.subList(0, 7));

        tap(account, "clinic-tablet|Tablet");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Do you want to remove this device from your list of authorized devices?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The removal is checked in two places. The header drops to 1/2, and the server's device
        // list keeps clinic-tablet with isAuthorized set to 0, so a removed device is marked
        // rather than deleted.
        waitFor(() -> rows(list(account)).contains("Authorized Devices (1/2)"));
        waitFor(() -> {
            JSONArray devices = postDevices();
            for (int i = 0; i < devices.length(); i++) {
                if (devices.getJSONObject(i).getString("udid").equals("clinic-tablet")) {
                    return devices.getJSONObject(i).getInt("isAuthorized") == 0;
                }
            }
            return false;
        });
        // Removing another device leaves this device's session logged in.
        assertTrue(app.getCurrentUser().hasCredentials());
    }

    @Test
    public void removingThisDeviceLogsOut() throws Exception {
        SettingsAccountActivity account = openAccount();
        List<String> rows = rows(list(account));
        // With no other device posted, the only row after the 1/2 header is this device. Removing
        // it warns that the user will be logged out.
        tap(account, rows.get(rows.indexOf("Authorized Devices (1/2)") + 1));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().endsWith("will be logged out."));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // idle lets the removal and the move to the login screen run before the started activity
        // and the credentials are checked.
        idle();
        assertEquals(LoginActivity.class.getName(), shadowOf(account).getNextStartedActivity().getComponent().getClassName());
        assertFalse(app.getCurrentUser().hasCredentials());
    }

    @Test
    public void accountShowsAValidSubscription() throws Exception {
        SettingsAccountActivity account = openAccount();
        // Start and end are seconds since the epoch. 86400 is one day, giving January 2, 1970, and
        // 31622400 is 366 days, giving January 2, 1971, since 1970 has 365 days. The screen is
        // launched again with its own intent because its rows were built before the subscription
        // was set.
        app.getCurrentUser().setSubscription("Annual", "active", "86400", "31622400", true, false);
        account = launch(SettingsAccountActivity.class, account.getIntent());
        assertTrue(rows(list(account)).contains("Annual (active, no auto-renew)|January 2, 1970 - January 2, 1971"));
    }

    @Test
    public void feedbackIsPostedAndEmptyFeedbackIsNot() throws Exception {
        FeedbackActivity feedback = launch(FeedbackActivity.class, tap(openSettings(), "Send Feedback"));
        // Sending an empty text opens no dialog: the latest dialog is still the one from before.
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        menu(feedback).performIdentifierAction(R.id.send, 0);
        assertEquals(before, ShadowDialog.getLatestDialog());

        ((EditText) feedback.findViewById(R.id.feedback)).setText("More cat doses, please");
        // A wrong stored password makes the server refuse the send. The progress dialog closes,
        // but the screen and its text stay and nothing is recorded.
        app.getCurrentUser().storeCredentials(EMAIL, "wrongpass");
        menu(feedback).performIdentifierAction(R.id.send, 0);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse("a refused send keeps the screen and its text", feedback.isFinishing());
        assertTrue(server.feedback.isEmpty());

        app.getCurrentUser().storeCredentials(EMAIL, PASSWORD);
        menu(feedback).performIdentifierAction(R.id.send, 0);
        // With the right password, the same text is sent once and the screen finishes. The post
        // carries the comment and this installation's id as device.
        waitFor(() -> server.feedback.size() == 1 && feedback.isFinishing());
        assertEquals("More cat doses, please", server.feedback.get(0).getString("comment"));
        assertEquals(Installation.id(app), server.feedback.get(0).getString("device"));
    }

    @Test
    public void referralChecksNameAndEmailThenPosts() throws Exception {
        ReferralActivity referral = launch(ReferralActivity.class, tap(openSettings(), "Refer a Friend"));
        EditText name = (EditText) referral.findViewById(R.id.name);
        EditText email = (EditText) referral.findViewById(R.id.emailaddress);
        // Checks run before any request. An empty name is flagged first, and the incomplete
        // address jo@ is flagged with the required message; nothing reaches the server.
        menu(referral).performIdentifierAction(R.id.send, 0);
        assertEquals("Name is required", name.getError().toString());
        name.setText("Jo");
        email.setText("jo@");
        menu(referral).performIdentifierAction(R.id.send, 0);
        assertEquals("Email address is required", email.getError().toString());
        assertTrue(server.referrals.isEmpty());

        email.setText("jo@example.com");
        ((EditText) referral.findViewById(R.id.message)).setText("Try it");
        menu(referral).performIdentifierAction(R.id.send, 0);
        // A complete form is posted once with the recipient's name and address, and the screen
        // closes.
        waitFor(() -> server.referrals.size() == 1 && referral.isFinishing());
        assertEquals("jo@example.com", server.referrals.get(0).getString("recipientEmail"));
        assertEquals("Jo", server.referrals.get(0).getString("recipientName"));
    }

    @Test
    public void referenceScreensListTheirSections() throws Exception {
        SettingsAdditionalResourcesActivity resources = launch(SettingsAdditionalResourcesActivity.class,
                tap(openSettings(), "Additional Resources"));
        // The first row is the section title, followed by the four reference screens.
        assertEquals(java.util.Arrays.asList("Additional Resources", "Abbreviations", "Helpful Links", "EBVM Ranking System",
                "Explanatory Notes"), rows(list(resources)));

        Activity abbreviations = launch(SettingsAbbreviationsActivity.class, tap(resources, "Abbreviations"));
        assertEquals("Abbreviations", rows(list(abbreviations)).get(0));
        // Requiring more than 10 rows shows the abbreviations list is filled, without pinning its
        // exact entries.
        assertTrue(list(abbreviations).getCount() > 10);

        Activity links = launch(SettingsHelpfulLinksActivity.class, tap(resources, "Helpful Links"));
        List<String> linkRows = rows(list(links));
        assertEquals("Evidence Assessment Guidelines", linkRows.get(0));
        // Row 0 is a heading, so row 1 is the first link; tapping it starts a view intent for its
        // address.
        assertEquals("https://pubmed.ncbi.nlm.nih.gov/21620746/", tap(links, linkRows.get(1)).getDataString());
        assertTrue(tap(links, "Canada (human/vet)").getDataString().startsWith("http"));

        Activity ranking = launch(SettingsRankingSystemActivity.class, tap(resources, "EBVM Ranking System"));
        List<String> rankingRows = rows(list(ranking));
        assertEquals("Level 1", rankingRows.get(0));
        // In the expected layout each level takes a title row and a description row, so level n's
        // description sits at index 2n-1: level 5's is at 9.
        assertEquals(app.getString(R.string.ebvm_level5_description), rankingRows.get(9));

        Activity notes = launch(SettingsExplanatoryNotesActivity.class, tap(resources, "Explanatory Notes"));
        assertEquals("Statement of Objectivity", rows(list(notes)).get(0));
        // One note ends with the body-weight formula on its own line after a newline.
        assertTrue(rows(list(notes)).stream().anyMatch(row -> row.endsWith("\nBW = (BSA/0.101)^(3/2)")));
    }
}
