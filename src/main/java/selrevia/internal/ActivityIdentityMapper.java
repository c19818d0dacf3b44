/*
 * Supplies a one-argument function that returns a non-null Activity unchanged; ScreenUnion uses it
 * in getScreenKey, so its equality and hashing compare the activity object itself.
 */
package selrevia.internal;

import android.app.Activity;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class ActivityIdentityMapper extends Lambda implements Function1 {
    public static final ActivityIdentityMapper INSTANCE = new ActivityIdentityMapper();

    @Override
    public Object invoke(Object p1) {
        return this.map((Activity)p1);
    }

    public final Object map(Activity act) {
        Intrinsics.checkNotNullParameter(act, "act");
        return act;
    }

    ActivityIdentityMapper() {
        super(1);
    }
}
