package selrevia.internal;

import android.app.Activity;

import te.k_2;

/**
 * Maps an activity to itself, making the activity object the screen key for equality and hashing.
 */
final class ActivityIdentityMapper extends te.l_2 implements se.l_2 {
    public static final ActivityIdentityMapper INSTANCE = new ActivityIdentityMapper();

    @Override
    public Object k(Object p1) {
        return this.map((Activity)p1);
    }

    public final Object map(Activity act) {
        k_2.f(act, "act");
        return act;
    }

    ActivityIdentityMapper() {
        super(1);
    }
}
