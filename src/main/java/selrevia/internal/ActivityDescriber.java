package selrevia.internal;

import android.app.Activity;

import te.k_2;

/**
 * Builds the toString text for activities: "Activity=" followed by the activity's own toString.
 */
final class ActivityDescriber extends te.l_2 implements se.l_2 {
    public static final ActivityDescriber INSTANCE = new ActivityDescriber();

    @Override
    public Object k(Object p1) {
        return this.describe((Activity)p1);
    }

    public final String describe(Activity act) {
        k_2.f(act, "act");
        return "Activity=" + act;
    }

    ActivityDescriber() {
        super(1);
    }
}
