/*
 * Wraps a push payload map into a read-only message. The constructor parses each known key once,
 * logs any bad value and falls back to null, or to an empty button list, so a malformed field
 * never stops construction. Only the raw map goes into a Parcel, and CREATOR reads it back and
 * runs the constructor again, so every derived field is rebuilt. trackClick records a click event
 * through the event tracker when the SDK is initialized; otherwise it hands the click with the
 * current time to MautoStore.addClickedPushEvent.
 */
package selrevia.internal;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

class PushMessage implements push.Push.Message {
    final String messageId;
    private final String title;
    private final String message;
    private final String sound;
    private final Integer badge;
    private final Uri link;
    private final List buttons;
    private final URL media;
    private final Map customData;
    /**
     * The raw payload. Every value the constructor reads must be a String or absent, because other
     * types fail the casts with ClassCastException.
     */
    private final Map data;

    PushMessage(Map data) {
        this.data = data;
        messageId = (String) data.get("id");
        title = (String) data.get("title");
        message = (String) data.get("message");
        sound = (String) data.get("sound");

        SelreVia.getInstance().logger.debug("<PushMessageImpl> constructed: " + messageId);

        Integer tmpBadge = null;
        try {
            // A badge of "3" becomes 3, while a non-numeric value is logged and leaves the badge
            // null.
            if (data.containsKey("badge")) {
                tmpBadge = Integer.parseInt((String) data.get("badge"));
            }
        } catch (NumberFormatException e) {
            SelreVia.getInstance().logger.warning("<PushMessageImpl> Bad badge value received, ignoring");
        }
        badge = tmpBadge;

        Uri tmpLink = null;
        if (data.get("link") != null) {
            try {
                tmpLink = Uri.parse((String) data.get("link"));
            } catch (Throwable t) {
                SelreVia.getInstance().logger.error("<PushMessageImpl> Cannot parse message link", t);
            }
        }
        link = tmpLink;

        URL tmpMedia = null;
        try {
            // A value with no protocol throws MalformedURLException, which is logged, and media
            // stays null.
            if (data.containsKey("media")) {
                tmpMedia = new URL((String) data.get("media"));
            }
        } catch (MalformedURLException mue) {
            SelreVia.getInstance().logger.warning("<PushMessageImpl> Bad media value received, ignoring");
        }
        media = tmpMedia;

        buttons = new ArrayList();

        // "buttons" holds a JSON array string, and each entry needs both "t" (the title) and "l"
        // (the link). Skipped entries still advance i, so indexes follow array position: if the
        // first entry is skipped, the second button gets index 2. An error stops the loop, but
        // buttons added before it are kept.
        String buttonsStr = (String) data.get("buttons");
        if (buttonsStr != null) {
            try {
                JSONArray buttonsJson = new JSONArray(buttonsStr);
                for (int i = 0; i < buttonsJson.length(); i++) {
                    JSONObject button = buttonsJson.getJSONObject(i);
                    if (button.has("t") && button.has("l")) {
                        Uri buttonLink = null;
                        if (button.getString("l") != null) {
                            try {
                                buttonLink = Uri.parse(button.getString("l"));
                            } catch (Throwable t) {
                                SelreVia.getInstance().logger.error("<PushMessageImpl> Cannot parse message link", t);
                            }
                        }
                        buttons.add(new PushButton(this, i + 1, button.getString("t"), buttonLink));
                    }
                }
            } catch (Throwable t) {
                SelreVia.getInstance().logger.error("<PushMessageImpl> Failed to parse buttons JSON", t);
            }
        }

        // "customData" holds a JSON object string converted through DataUtils.toMap. The result
        // stays null when the key is absent or the string cannot be parsed.
        Map tmpCustomData = null;
        String customDataStr = (String) data.get("customData");
        if (customDataStr != null) {
            try {
                JSONObject customDataJson = new JSONObject(customDataStr);
                tmpCustomData = DataUtils.toMap(customDataJson);
            } catch (Throwable t) {
                SelreVia.getInstance().logger.error("<PushMessageImpl> Failed to parse custom data JSON", t);
            }
        }
        customData = tmpCustomData;
    }

    /**
     * Hashes on messageId alone, so it requires a payload with a non-null "id".
     */
    public int hashCode() {
        return messageId.hashCode();
    }

    /**
     * Immutable button. Equality compares index, title, link and type but not the owning message,
     * which matches the four fields hashCode uses. This class always sets type to 0.
     */
    static class PushButton implements push.Push.Button {

        private final push.Push.Message message;
        private final String title;
        private final Uri link;
        private final int index;
        private final int type;

        PushButton(push.Push.Message message, int index, String title, Uri link) {
            this.message = message;
            this.index = index;
            this.title = title;
            this.link = link;
            this.type = 0;
        }

        public boolean equals(Object obj) {
            return obj != null
                && obj instanceof PushButton
                && ((PushButton) obj).index == this.index
                && (((PushButton) obj).title == null ? this.title == null : ((PushButton) obj).title.equals(this.title))
                && (((PushButton) obj).link == null ? this.link == null : ((PushButton) obj).link.equals(this.link))
                && ((PushButton) obj).type == this.type
            ;
        }

        public int hashCode() {
            return Objects.hash(index, title, link, type);
        }

        public Uri getLink() {
            return this.link;
        }

        public int getIndex() {
            return this.index;
        }

        @Override
        public int getType() {
            return type;
        }

        public String getTitle() {
            return this.title;
        }

    }

    public Map getCustomData() {
        return this.customData;
    }

    @Override
    public Integer getBadge() {
        return this.badge;
    }

    @Override
    public URL getMedia() {
        return this.media;
    }

    /**
     * Returns 0 because the Parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public String getSound() {
        return this.sound;
    }

    @Override
    public String id() {
        return this.messageId;
    }

    public String getTitle() {
        return this.title;
    }

    /**
     * The click event carries the message id under "i" and the index as a string under "b".
     */
    @Override
    public void trackClick(Context context, int index) {
        if (SelreVia.getInstance().isInitialized()) {
            Map properties = new HashMap();
            properties.put("i", messageId);
            properties.put("b", String.valueOf(index));
            SelreVia.getInstance().getEventTracker().recordWithSegments("push_notification_click", properties);

        } else {
            MautoStore.addClickedPushEvent(messageId, String.valueOf(index), new Date().getTime(), context);
        }
    }

    public Uri getLink() {
        return this.link;
    }

    public List getButtons() {
        return this.buttons;
    }

    /**
     * Reads the map with the system class loader and rebuilds the message through the constructor,
     * so all parsing and logging run again on each unparcel.
     */
    public static final Parcelable.Creator<PushMessage> CREATOR = new Parcelable.Creator() {

        public PushMessage createFromParcel(Parcel in) {
            Map data = new HashMap();
            in.readMap(data, ClassLoader.getSystemClassLoader());
            SelreVia.getInstance().logger.debug("<PushMessageImpl> read: " + (String) data.get("id"));
            return new PushMessage(data);
        }

        @Override
        public PushMessage[] newArray(int size) {
            return new PushMessage[size];
        }

    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the raw map is written, and the derived fields are recomputed by CREATOR.
        dest.writeMap(data);

        SelreVia.getInstance().logger.debug("<PushMessageImpl> written: " + (String) data.get("id"));
    }

    public String getMessage() {
        return this.message;
    }
}
