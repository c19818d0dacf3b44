/*
 * Captures app.time.Clock's current reading in an immutable Fixed holder, so an event keeps the
 * moment it was recorded.
 */
package selrevia.internal;

import app.time.Clock;

/**
 * The time an event is recorded at.
 */
public final class Timestamps {
    private Timestamps() {
    }

    static Fixed now() {
        return new Fixed(Clock.now());
    }

    public static final class Fixed {
        final long timestamp;

        Fixed(long timestamp) {
            this.timestamp = timestamp;
        }
    }
}
