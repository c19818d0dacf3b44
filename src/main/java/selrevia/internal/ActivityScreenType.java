package selrevia.internal;

import android.app.Activity;

import types.ScreenType;

import te.k_2;

/**
 * Always yields ScreenType.Activity, regardless of which activity is passed in; only the resolved
 * source matters.
 */
final class ActivityScreenType extends te.l_2 implements se.l_2 {
    public static final ActivityScreenType INSTANCE = new ActivityScreenType();

    @Override
    public Object k(Object p1) {
        return this.toScreenType((Activity)p1);
    }

    public final ScreenType toScreenType(Activity it) {
        k_2.f(it, "it");
        return ScreenType.Activity;
    }

    ActivityScreenType() {
        super(1);
    }
}
