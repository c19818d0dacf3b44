/*
 * Holds one URL and, once started, the future of its decoded bitmap: create checks the address,
 * start submits the download to the executor given, and close cancels the download with
 * interruption.
 */
package common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * Downloads one picture in the background.
 */
public final class ImageRequest {
    private final URL url;
    private Future<Bitmap> task;

    private ImageRequest(URL url) {
        this.url = url;
    }

    /** Null when the address is not a URL. */
    public static ImageRequest create(String uri) {
        try {
            return new ImageRequest(new URL(uri));
        } catch (Exception e) {
            return null;
        }
    }

    public void start(ExecutorService executor) {
        task = executor.submit(() -> {
            try (InputStream in = url.openStream()) {
                // An error while opening or reading the stream reaches the caller of the future's
                // get as an ExecutionException.
                return BitmapFactory.decodeStream(in);
            }
        });
    }

    /**
     * Null until start has been called.
     */
    public Future<Bitmap> getTask() {
        return task;
    }

    public void close() {
        if (task != null) {
            task.cancel(true);
        }
    }
}
