package push;

import android.content.Context;
import android.net.Uri;
import android.os.Parcelable;

import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * A push notification and its action buttons, as the SDK reads them from a payload.
 */
public final class Push {
    private Push() {
    }

    public interface Message extends Parcelable {
        String id();

        String getTitle();

        String getMessage();

        String getSound();

        Integer getBadge();

        URL getMedia();

        Uri getLink();

        Map getCustomData();

        List getButtons();

        void trackClick(Context context, int index);
    }

    public interface Button {
        int getType();

        int getIndex();

        String getTitle();

        Uri getLink();
    }
}
