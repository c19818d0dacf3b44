/*
 * Supplies a one-argument function that turns a non-null Fragment into "Fragment=" followed by its
 * toString text; ScreenUnion passes the shared INSTANCE to resolve when building its toString.
 */
package selrevia.internal;

import androidx.fragment.app.Fragment;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class FragmentDescriber extends Lambda implements Function1 {
    public static final FragmentDescriber INSTANCE = new FragmentDescriber();

    @Override
    public Object invoke(Object p1) {
        return this.describe((Fragment)p1);
    }

    public final String describe(Fragment fragment) {
        Intrinsics.checkNotNullParameter(fragment, "fragment");
        return "Fragment=" + fragment;
    }

    FragmentDescriber() {
        super(1);
    }
}
