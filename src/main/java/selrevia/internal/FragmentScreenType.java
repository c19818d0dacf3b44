/*
 * Supplies a one-argument function that maps any non-null Fragment to ScreenType.Fragment,
 * whatever the fragment is; ScreenUnion's getScreenType passes the shared INSTANCE to resolve for
 * fragment-backed screens.
 */
package selrevia.internal;

import androidx.fragment.app.Fragment;

import types.ScreenType;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class FragmentScreenType extends Lambda implements Function1 {
    public static final FragmentScreenType INSTANCE = new FragmentScreenType();

    @Override
    public Object invoke(Object p1) {
        return this.toScreenType((Fragment)p1);
    }

    public final ScreenType toScreenType(Fragment it) {
        Intrinsics.checkNotNullParameter(it, "it");
        return ScreenType.Fragment;
    }

    FragmentScreenType() {
        super(1);
    }
}
