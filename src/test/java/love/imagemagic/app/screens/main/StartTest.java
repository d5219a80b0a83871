/*
 * Checks app start against the backend. The application singleton stores an account JSON with a
 * non-empty bearer in the Account preferences, is both the Robolectric application and the static
 * context, and exposes billing. The launched main screen shares the app's stats object, hides the
 * system bars in sticky immersive mode, binds all the listed views, and holds one ScratchView in
 * each of two wrappers, with exactly one of them current.
 */
package love.imagemagic.app.screens.main;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.google.gson.JsonParser;

import love.imagemagic.app.AppHost;
import love.imagemagic.app.core.AppInitializer;
import love.imagemagic.app.views.ScratchView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @BeforeClass
    public static void backend() throws Exception {
        AppHost.startBackend();
    }

    @Test
    public void startFetchesAccountAndBuildsScreen() {
        AppInitializer app = AppInitializer.getInstance();
        SharedPreferences account = app.getSharedPreferences("Account", Context.MODE_PRIVATE);
        // The json key appears only after start-up work has run, so the test waits for it before
        // parsing.
        AppHost.idleUntil(() -> account.contains("json"));
        assertFalse(JsonParser.parseString(account.getString("json", "")).getAsJsonObject().get("bearer").getAsString().isEmpty());
        assertSame(RuntimeEnvironment.getApplication(), app);
        assertSame(app, AppInitializer.getContext());
        assertNotNull(app.getBilling());

        MainActivity a = AppHost.launchUntilShown();
        assertSame(app.getStats(), a.controller.getStats());
        int ui = a.getWindow().getDecorView().getSystemUiVisibility();
        int full = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        // Only these three flags are checked; other bits of the visibility may also be set.
        assertEquals(full, ui & full);
        for (View v : new View[]{a.root, a.buttonNext, a.buttonPrev, a.buttonSave, a.buttonInsta, a.buttonShare,
                a.paid, a.progress, a.lock, a.inAppOverlay, a.tapToRetryItem, a.tapToRetryList})
            assertNotNull(v);
        assertEquals(1, a.firstWrapper.getChildCount());
        assertEquals(1, a.secondWrapper.getChildCount());
        View first = a.firstWrapper.getChildAt(0), second = a.secondWrapper.getChildAt(0);
        assertTrue(first instanceof ScratchView && second instanceof ScratchView);
        // XOR: the current view is exactly one wrapper's child, never both and never neither.
        assertTrue(a.getCurrentView() == first ^ a.getCurrentView() == second);
    }
}
