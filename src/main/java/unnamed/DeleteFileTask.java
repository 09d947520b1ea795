/*
 * Each execute call starts one thread that deletes every path in turn, then posts the combined
 * result to a handler on the main looper.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether all of them went.
 */
public class DeleteFileTask {

    public interface Listener {
        void onFinished(boolean succeeded);
    }

    private final Listener listener;

    public DeleteFileTask(Listener listener) {
        this.listener = listener;
    }

    public void execute(final String... paths) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean succeeded = true;
                for (String path : paths)
                    succeeded &= new File(path).delete();
                final boolean result = succeeded;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFinished(result);
                    }
                });
            }
        }, "DeleteFileTask").start();
    }
}
