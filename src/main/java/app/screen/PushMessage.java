package app.screen;

import java.util.Date;
import java.util.Map;

/**
 * A push-amp message kept for later: its id, whether it carries a rid, when it expires and its
 * payload.
 */
public class PushMessage {
    private final String id;
    private final boolean withRid;
    private final Date expire;
    private final Map<String, String> data;
    private boolean dismissed;

    public PushMessage(String id, boolean withRid, Date expire, Map<String, String> data) {
        this.id = id;
        this.withRid = withRid;
        this.expire = expire;
        this.data = data;
    }

    public String getId() {
        return id;
    }

    public Map<String, String> getData() {
        return data;
    }

    public boolean isExpired() {
        return expire != null && expire.before(new Date());
    }

    public boolean isDismissed() {
        return dismissed;
    }

    public void dismiss() {
        dismissed = true;
    }
}
