package unnamed;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;

public final class ContextHelper {

    private ContextHelper() {
    }

    /**
     * Starts a service that must call startForeground, on every API level.
     */
    public static void startForegroundService(Context context, Intent intent) {
        ContextCompat.startForegroundService(context, intent);
    }
}
