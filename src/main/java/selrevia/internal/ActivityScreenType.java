/*
 * Supplies a one-argument function that maps any non-null Activity to ScreenType.Activity,
 * whatever the activity is; ScreenUnion's getScreenType passes the shared INSTANCE to resolve for
 * activity-backed screens.
 */
package selrevia.internal;

import android.app.Activity;

import types.ScreenType;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class ActivityScreenType extends Lambda implements Function1 {
    public static final ActivityScreenType INSTANCE = new ActivityScreenType();

    @Override
    public Object invoke(Object p1) {
        return this.toScreenType((Activity)p1);
    }

    public final ScreenType toScreenType(Activity it) {
        Intrinsics.checkNotNullParameter(it, "it");
        return ScreenType.Activity;
    }

    ActivityScreenType() {
        super(1);
    }
}
