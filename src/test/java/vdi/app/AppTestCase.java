/*
 * Base for the app tests: before each test it starts an account server built from the app's API
 * version, API key and the accounts in stubs/accounts.json, and points the app's endpoint port at
 * it; after each test it stops the server. The helpers drive the app as a user would: waitFor and
 * idle run queued main-looper work, launch starts an activity through its lifecycle, typeAndLogIn
 * and logIn go through the login screen, postDevices changes the user's devices on the server, and
 * rowText, rows and menu read what the screens show.
 */
package vdi.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

import vdi.app.api.EndpointFactory;
import vdi.app.api.TVDefaultAsyncHttpResponseHandler;
import vdi.app.api.TVHttpClient;
import vdi.stub.AccountServer;

/**
 * Runs each test in the app as Robolectric starts it (VDIApplication from the manifest), with the
 * account server stand-in from stubs/ on a free loopback port that vdi.properties is pointed at.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    public static final String EMAIL = "vet@example.com", PASSWORD = "samplepass";

    protected AccountServer server;
    protected VDIApplication app;

    @Before
    public void startServer() throws Exception {
        app = VDIApplication.getInstance();
        server = new AccountServer(0, app.getProperties().getProperty("endpoint.factory.version"),
                app.getProperties().getProperty("vdi.apikey"), "stubs/accounts.json");
        // EndpointFactory reads the port from these same properties, so every request built after
        // this step reaches the test server.
        app.getProperties().setProperty("endpoint.factory.port", Integer.toString(server.getPort()));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Idles the main looper until the condition holds, as the user would wait for the screen. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls for up to 30 seconds. Each round runs queued main-thread work and then checks the
        // condition; the 20 ms sleep gives background threads time to progress.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting");
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static <T extends Activity> T launch(Class<T> type, Intent intent) throws Exception {
        // A null intent lets Robolectric build its default launch intent.
        ActivityController<T> controller = intent == null ? Robolectric.buildActivity(type) : Robolectric.buildActivity(type, intent);
        // setup takes the activity through create, start and resume, and idling then runs whatever
        // those steps posted.
        T activity = controller.setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Types the credentials into the launcher screen and taps Log in. */
    protected static vdi.app.activity.LoginActivity typeAndLogIn(String email, String password) throws Exception {
        vdi.app.activity.LoginActivity login = launch(vdi.app.activity.LoginActivity.class, null);
        ((TextView) login.findViewById(R.id.email)).setText(email);
        ((TextView) login.findViewById(R.id.password)).setText(password);
        // The click runs attemptLogin; the sign-in goes on in the background, and this method does
        // not wait for it.
        login.findViewById(R.id.log_in).performClick();
        return login;
    }

    /** Logs the sample user in from the launcher screen and waits until MainActivity is opened. */
    protected Intent logIn() throws Exception {
        final vdi.app.activity.LoginActivity login = typeAndLogIn(EMAIL, PASSWORD);
        // The login screen finishes only in the success callback, right after it starts
        // MainActivity, so the next started activity is that intent.
        waitFor(() -> login.isFinishing());
        return shadowOf(login).getNextStartedActivity();
    }

    public static JSONObject device(String udid) throws Exception {
        // The udid also serves as the device name; every other field is fixed and marks the device
        // authorized.
        return new JSONObject().put("udid", udid).put("name", udid).put("model", "Tablet")
                .put("softwareVersion", "30").put("vdiVersion", "1.0").put("isAuthorized", "1").put("lastModified", 1);
    }

    /** Uploads devices of the sample user as another device of the user would; answers the user's devices. */
    protected JSONArray postDevices(JSONObject... devices) throws Exception {
        // The body has the form {"authorizedDevices": [...]} with the given devices in order.
        final String body = new JSONObject().put("authorizedDevices", new JSONArray(java.util.Arrays.asList(devices))).toString();
        // A one-element array lets the lambda hand the handler back to this thread.
        final TVDefaultAsyncHttpResponseHandler[] handler = new TVDefaultAsyncHttpResponseHandler[1];
        // Made off the main thread, as the app's tasks make their requests.
        Thread post = new Thread(() -> {
            try {
                handler[0] = new TVDefaultAsyncHttpResponseHandler();
                TVHttpClient client = new TVHttpClient();
                // The basic-auth password is the user's password followed by the API key.
                client.setBasicAuth(EMAIL, PASSWORD + app.getProperties().getProperty("vdi.apikey"));
                client.blockPost(app, new EndpointFactory(app.getProperties()).getURL("authorizeddevice").toString(), null,
                        new StringEntity(body), "application/json", handler[0]);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        post.start();
        // join waits until the blocking post has finished, so the handler holds the response when
        // it is read.
        post.join();
        // Parses the response body and returns its authorizedDevices array.
        return new JSONObject(new String(handler[0].getHttpResponseBody())).getJSONArray("authorizedDevices");
    }

    /** The texts that a row of the adapter shows, joined with "|". */
    public static String rowText(ListAdapter adapter, int position) {
        // A null convertView and parent make the adapter build a fresh view for the row.
        View view = adapter.getView(position, null, null);
        List<String> texts = new ArrayList<String>();
        collect(view, texts);
        return String.join("|", texts);
    }

    public static List<String> rows(ListAdapter adapter) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add(rowText(adapter, i));
        }
        return rows;
    }

    private static void collect(View view, List<String> texts) {
        // Views that are not visible are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out, so a row with the label "Weight" and a field holding "12"
        // gives "Weight|12".
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    public static Menu menu(Activity activity) {
        // Idling first lets any pending menu creation run before the menu is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getOptionsMenu();
    }
}
