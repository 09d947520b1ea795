/*
 * A static check in a class that cannot be instantiated; storage mounted read-only counts as
 * unavailable.
 */
package unnamed;

import android.os.Environment;

public final class StorageHelper {

    private StorageHelper() {
    }

    /**
     * Whether external storage, where the cache folder lives, is mounted for writing.
     */
    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
