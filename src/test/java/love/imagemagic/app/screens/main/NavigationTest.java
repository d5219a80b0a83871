/*
 * Walks MainActivity's items with the arrow buttons against the backend stub, stopping and
 * restarting the stub to reach both retry views. After item4 and item5 have loaded the stub is
 * stopped, and the walk on to item6 ends at the item retry view. The stub is restarted on the same
 * port and the retry button clears that view. A next click from item5 ends in the well-done
 * dialog, and a fresh launch with the stub down shows the list retry view until a retry loads the
 * list.
 */
package love.imagemagic.app.screens.main;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import love.imagemagic.app.AppHost;
import love.imagemagic.app.R;
import love.imagemagic.app.stubs.backend.BackendStub;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NavigationTest {

    @BeforeClass
    public static void backend() throws Exception {
        AppHost.startBackend();
    }

    private static void go(MainActivity a, View button, String id, int index) {
        // Clicks only when the wanted item isn't current and no progress is showing, so no click
        // lands during a load. It returns once the item is current and loaded, and the index after
        // it is zero-based (item2 is 1).
        AppHost.idleUntil(() -> {
            boolean there = a.controller.currentItem().getId().equals(id);
            if (!there && a.progress.getVisibility() != View.VISIBLE)
                button.performClick();
            return there && a.progress.getVisibility() != View.VISIBLE;
        });
        assertEquals(index, a.controller.getStats().getIndex());
    }

    static boolean loaded(String id) {
        // Items are known to be loaded only from the "ItemPager" log messages that ShadowLog
        // keeps.
        return ShadowLog.getLogsForTag("ItemPager").stream().anyMatch(l -> l.msg.startsWith("onSuccess. Item id: " + id));
    }

    @Test
    public void nextPrevPagesFinishAndRetries() throws Exception {
        MainActivity a = AppHost.launchUntilShown();
        assertEquals(0, a.controller.getStats().getIndex());
        go(a, a.buttonNext, "item2", 1);
        AppHost.idleUntil(() -> loaded("item4") && loaded("item5"));
        // The port is kept so the restarted stub answers at the same base URL the app was given.
        int port = AppHost.backend.getPort();
        AppHost.backend.stop();
        for (int i = 3; i <= 6; i++)
            go(a, a.buttonNext, "item" + i, i - 1);
        assertEquals(View.VISIBLE, a.tapToRetryItem.getVisibility());
        AppHost.backend = BackendStub.start(port);
        a.findViewById(R.id.button_retry_item).performClick();
        AppHost.idleUntil(() -> a.tapToRetryItem.getVisibility() == View.GONE && a.getCurrentView().isReady()
                && a.getCurrentView().getScratchBackgroundBitmap().getPixel(150, 200) == 0xff00acc1);
        // The last item has no next button.
        assertEquals(View.GONE, a.buttonNext.getVisibility());
        go(a, a.buttonPrev, "item5", 4);
        a.buttonNext.performClick();
        AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog done = ShadowDialog.getLatestDialog();
        assertTrue(done.isShowing());
        assertEquals(a.getString(R.string.well_done_message), ((TextView) done.findViewById(android.R.id.message)).getText().toString());
        done.dismiss();

        AppHost.backend.stop();
        MainActivity b = AppHost.launch().get();
        AppHost.idleUntil(() -> b.tapToRetryList.getVisibility() == View.VISIBLE);
        // While the list has failed, there is no current item.
        assertNull(b.controller.currentItem());
        AppHost.backend = BackendStub.start(port);
        b.findViewById(R.id.button_retry_list).performClick();
        // The retry hides the list retry view at once, before the list has loaded.
        assertEquals(View.GONE, b.tapToRetryList.getVisibility());
        AppHost.idleUntil(() -> b.bottomButtonWrapper.getVisibility() == View.VISIBLE);
        assertEquals("item1", b.controller.currentItem().getId());
        AppHost.backend.stop();
    }
}
