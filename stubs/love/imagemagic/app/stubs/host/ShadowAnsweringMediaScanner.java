// Stands in for the device's media scanner (android.media.MediaScannerConnection), which under
// Robolectric only records the paths. Built on Robolectric's ShadowMediaScannerConnection: it
// still records them, and answers the callback on the main looper with a media store URI for
// each scanned file.
package love.imagemagic.app.stubs.host;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.util.concurrent.atomic.AtomicInteger;

@Implements(MediaScannerConnection.class)
public class ShadowAnsweringMediaScanner extends ShadowMediaScannerConnection {
    private static final AtomicInteger nextId = new AtomicInteger(1);

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                   MediaScannerConnection.OnScanCompletedListener callback) {
        ShadowMediaScannerConnection.scanFile(context, paths, mimeTypes, callback);
        if (callback == null) {
            return;
        }
        Handler mainHandler = new Handler(Looper.getMainLooper());
        for (String path : paths) {
            Uri uri = Uri.parse("content://media/external/video/media/" + nextId.getAndIncrement());
            mainHandler.post(() -> callback.onScanCompleted(path, uri));
        }
    }
}
