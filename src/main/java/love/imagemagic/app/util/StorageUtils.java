/*
 * Reports whether external storage is mounted for reading and writing; a read-only mount gives
 * false.
 */
package love.imagemagic.app.util;

import android.os.Environment;

public class StorageUtils {

    public static boolean isExternalStorageMounted() {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            return true;
        return false;
    }

}
