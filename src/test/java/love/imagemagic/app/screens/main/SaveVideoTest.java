/*
 * Drives the save-video flow of the main screen from start to finish. A helper scratches rows of
 * the current view until saving is enabled. The test then goes through the permission request, an
 * unmounted-storage error, a cache path that blocks the save, and a successful save into the
 * public Movies directory followed by a media-scanner broadcast. frames() splits the saved file
 * back into PNG images, and their count and pixels are checked against the scratch replay and the
 * timed segments after it. A last save requires the leftover temp file's modification time to stay
 * as it was set.
 */
package love.imagemagic.app.screens.main;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import love.imagemagic.app.AppHost;
import love.imagemagic.app.R;
import love.imagemagic.app.views.ScratchView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveVideoTest {

    @BeforeClass
    public static void backend() throws Exception {
        AppHost.startBackend();
    }

    /** Strokes across the current view at the given rows, through the root layout. */
    static MainActivity scratched(int... rows) {
        MainActivity a = AppHost.launchUntilShown();
        // Events go to the root layout, so the view's top is added to each row to turn view rows
        // into root coordinates.
        int w = a.getCurrentView().getWidth(), top = a.getCurrentView().getTop();
        for (int y : rows)
            for (int x = 0; x <= w; x += 20) {
                long t = SystemClock.uptimeMillis();
                // x steps by 20 from 0. The first event is DOWN, the event whose next step would
                // pass the width is UP, and the rest are MOVE. For width 100 that gives DOWN at 0,
                // MOVE at 20 to 80 and UP at 100. For width 90 the UP comes at 80.
                int action = x == 0 ? MotionEvent.ACTION_DOWN : x + 20 > w ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
                a.root.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y + top, 0));
            }
        AppHost.idleUntil(() -> a.buttonSave.isEnabled());
        return a;
    }

    /** The PNG frames the encoder stand-in wrote one after another. */
    static List<Bitmap> frames(File f) throws Exception {
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(f.toPath()));
        List<Bitmap> out = new ArrayList<>();
        for (int start = 0, p; start < b.limit(); start = p) {
            int len;
            // The file holds PNG images back to back. Each image starts with the 8-byte PNG
            // signature, and each chunk after it is a 4-byte big-endian length, a 4-byte type, len
            // data bytes and a 4-byte CRC, so the next chunk lies 12 + len bytes further on.
            for (p = start + 8; ; p += 12 + len) {
                len = b.getInt(p);
                if (b.getInt(p + 4) == 0x49454e44) // IEND
                    break;
            }
            // Skipping the IEND chunk's own 12 bytes puts p at the image's end, which is also
            // where the next image starts.
            p += 12;
            // Only the byte range of this one image is decoded, taken from the shared backing
            // array.
            out.add(BitmapFactory.decodeByteArray(b.array(), start, p - start));
        }
        return out;
    }

    /**
     * The three channels are summed, giving 0 to 765, to compare brightness only; alpha is
     * ignored.
     */
    static int luma(int c) {
        return Color.red(c) + Color.green(c) + Color.blue(c);
    }

    @Test
    public void savesVideoToMovies() throws Exception {
        MainActivity a = scratched(80, 100, 120);
        ScratchView v = a.getCurrentView();
        int events = v.getTouchEvents().size();
        a.buttonSave.performClick();
        // Without the permission, a click only records a request with code 100.
        PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertEquals(100, asked.requestCode);
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);

        shadowOf(a.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // Granting the permission is not enough: with storage reported as unmounted, the result
        // handler shows the not-writable toast instead of saving.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        a.onRequestPermissionsResult(100, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(a.getString(R.string.error_external_storage_not_writable), ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        // a video file the cache can't free fails the save with an error
        File temp = new File(a.getExternalCacheDir(), "temp.mp4"), kept = new File(temp, "kept");
        // Making temp.mp4 a non-empty directory puts something at the temp path that File.delete
        // cannot remove.
        assertTrue(kept.mkdirs());
        AppHost.idleUntil(() -> true);
        a.buttonSave.performClick();
        AppHost.idleUntil(() -> a.progress.getVisibility() == View.GONE);
        assertEquals(a.getString(R.string.default_error_text), ShadowToast.getTextOfLatestToast());
        // The child is deleted before its parent so that both deletes succeed and the temp path is
        // free for the next save.
        assertTrue(kept.delete() && temp.delete());
        AppHost.idleUntil(() -> true);
        a.buttonSave.performClick();
        ShadowApplication app = shadowOf(a.getApplication());
        // A successful save shows a popup containing an image view, and the test waits for it
        // before listing Movies.
        AppHost.idleUntil(() -> app.getLatestPopupWindow() != null);
        assertTrue(app.getLatestPopupWindow().isShowing());
        assertNotNull(app.getLatestPopupWindow().getContentView().findViewById(R.id.image));
        File[] saved = movies.listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("magic\\d+\\.mp4"));
        // The most recent broadcast is the media-scan request for the saved file's URI.
        Intent scan = app.getBroadcastIntents().get(app.getBroadcastIntents().size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(saved[0]), scan.getData());

        // scratch replay (one frame an event), hold 37, fade 15, hold 15, overlay 5, hold 45
        List<Bitmap> f = frames(saved[0]);
        // One frame per recorded touch event, plus 37 + 15 + 15 + 5 + 45 = 117 frames for the
        // segments that follow the replay.
        assertEquals(events + 117, f.size());
        Bitmap first = f.get(0), picture = v.getScratchBackgroundBitmap();
        // y maps view row 100, a scratched row, into frame pixels. For example, a 400-pixel-high
        // view with 800-pixel frames gives y = 200.
        int h = first.getHeight(), y = 100 * h / v.getHeight();
        int cover = first.getPixel(240, y), shown = f.get(events - 1).getPixel(240, y);
        // Row h - 10 serves as an unscratched spot, so it must keep the cover colour in both the
        // first frame and the last replay frame.
        assertEquals(cover, first.getPixel(240, h - 10));
        assertEquals(cover, f.get(events - 1).getPixel(240, h - 10));
        // The revealed pixel must equal the picture's pixel at its horizontal centre and the same
        // relative row.
        assertEquals(picture.getPixel(picture.getWidth() / 2, 100 * picture.getHeight() / v.getHeight()), shown);
        assertNotEquals(cover, shown);
        // Frames events to events + 36 form the 37-frame hold; its first and last frames equal the
        // final replay frame.
        assertTrue(f.get(events).sameAs(f.get(events - 1)) && f.get(events + 36).sameAs(f.get(events - 1)));
        // Index events + 51 ends the 15-frame fade (36 + 15), and its pixel must have less than
        // half the revealed brightness.
        assertTrue(luma(f.get(events + 51).getPixel(240, y)) < luma(shown) / 2);
        // Frames events + 52 to events + 66 form the second 15-frame hold, so they still equal the
        // faded frame.
        assertTrue(f.get(events + 66).sameAs(f.get(events + 51)));
        // Frames events + 67 to events + 71 are the overlay, so its last frame differs from the
        // hold.
        assertFalse(f.get(events + 71).sameAs(f.get(events + 66)));
        // Frames events + 72 to events + 116 form the closing 45-frame hold; events + 116 is the
        // last index, which matches a size of events + 117.
        assertTrue(f.get(events + 116).sameAs(f.get(events + 71)));

        // The temp file is backdated to 1000 ms, and after the next save the assertion requires
        // that time to be unchanged.
        assertTrue(temp.setLastModified(1000));
        AppHost.idleUntil(() -> true);
        a.buttonSave.performClick();
        AppHost.idleUntil(() -> movies.listFiles().length == 2);
        assertEquals(1000, temp.lastModified());
    }
}
