/*
 * Attaches the debug listeners to a list view and to a spinner, and checks that the list ends up
 * with item click, long-click and selection listeners.
 */
package vdi.app;

import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import vdi.app.debug.DebugAdapterViewListeners;
import vdi.app.debug.DebugSpinnerListeners;

/** The debug helpers attach what a view takes and leave the caller running. */
@RunWith(RobolectricTestRunner.class)
public class DebugListenersTest {

    @Test
    public void listenersAttachWithoutStoppingTheCaller() {
        Context context = RuntimeEnvironment.getApplication();
        ListView list = new ListView(context);
        DebugAdapterViewListeners.set(list, "list");
        assertNotNull(list.getOnItemClickListener());
        assertNotNull(list.getOnItemLongClickListener());
        assertNotNull(list.getOnItemSelectedListener());

        // No assertion follows, so the test only requires that attaching to a spinner returns
        // without throwing.
        DebugSpinnerListeners.set(new Spinner(context), "spinner");
    }
}
