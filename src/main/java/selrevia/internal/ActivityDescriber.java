/*
 * Supplies a one-argument function that turns a non-null Activity into "Activity=" followed by its
 * toString text; ScreenUnion passes the shared INSTANCE to resolve when building its toString.
 */
package selrevia.internal;

import android.app.Activity;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class ActivityDescriber extends Lambda implements Function1 {
    public static final ActivityDescriber INSTANCE = new ActivityDescriber();

    @Override
    public Object invoke(Object p1) {
        // The cast throws ClassCastException if the argument is not an Activity.
        return this.describe((Activity)p1);
    }

    public final String describe(Activity act) {
        Intrinsics.checkNotNullParameter(act, "act");
        return "Activity=" + act;
    }

    ActivityDescriber() {
        super(1);
    }
}
