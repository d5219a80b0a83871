/*
 * Checks the two share paths after scratching rows 100 and 200. The share-to-app button first
 * toasts that the target app is missing. Once the package manager resolves a video send intent to
 * that app, the button starts the app with a content URI for the cached temp.mp4. The general
 * share button starts a chooser whose send intent carries a media-store video URI, and the temp
 * file's path is handed to the media scanner.
 */
package love.imagemagic.app.screens.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.io.File;

import love.imagemagic.app.AppHost;
import love.imagemagic.app.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest {

    @BeforeClass
    public static void backend() throws Exception {
        AppHost.startBackend();
    }

    @Test
    public void sharesToInstagramAndChooser() throws Exception {
        MainActivity a = SaveVideoTest.scratched(100, 200);
        ShadowActivity sa = shadowOf(a);
        a.buttonInsta.performClick();
        String missing = a.getString(R.string.error_instragram_not_installed);
        AppHost.idleUntil(() -> missing.equals(ShadowToast.getTextOfLatestToast()));
        // Because the target is missing, no activity was started.
        assertNull(sa.getNextStartedActivity());

        ResolveInfo insta = new ResolveInfo();
        insta.activityInfo = new ActivityInfo();
        insta.activityInfo.packageName = "com.instagram.android";
        insta.activityInfo.name = "com.instagram.share.ShareHandler";
        Intent send = new Intent(Intent.ACTION_SEND).setType("video/*").setPackage("com.instagram.android");
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(send, insta);
        AppHost.idleUntil(() -> true);
        a.buttonInsta.performClick();
        AppHost.idleUntil(() -> sa.peekNextStartedActivity() != null);
        Intent started = sa.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, started.getAction());
        assertEquals("com.instagram.share.ShareHandler", started.getComponent().getClassName());
        Uri uri = started.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is exposed through the app's provider under the external_cache path rather
        // than as a file URI.
        assertEquals("content://love.imagemagic.app.provider/external_cache/temp.mp4", uri.toString());
        File temp = new File(a.getExternalCacheDir(), "temp.mp4");
        // The shared file must exist and be non-empty.
        assertTrue(temp.length() > 0);

        AppHost.idleUntil(() -> true);
        a.buttonShare.performClick();
        AppHost.idleUntil(() -> sa.peekNextStartedActivity() != null);
        Intent chooser = sa.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("video/*", shared.getType());
        // The chooser's stream is a media-store video URI, and the temp path must be among the
        // scanned paths.
        assertTrue(shared.getParcelableExtra(Intent.EXTRA_STREAM).toString().startsWith("content://media/external/video/media/"));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(temp.getAbsolutePath()));
    }
}
