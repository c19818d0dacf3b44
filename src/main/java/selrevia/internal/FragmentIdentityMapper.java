/*
 * Supplies a one-argument function that returns a non-null Fragment unchanged; ScreenUnion uses it
 * in getScreenKey, so two unions holding the same fragment object share one key and compare equal.
 */
package selrevia.internal;

import androidx.fragment.app.Fragment;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class FragmentIdentityMapper extends Lambda implements Function1 {
    public static final FragmentIdentityMapper INSTANCE = new FragmentIdentityMapper();

    @Override
    public Object invoke(Object p1) {
        return this.map((Fragment)p1);
    }

    public final Object map(Fragment fragment) {
        Intrinsics.checkNotNullParameter(fragment, "fragment");
        return fragment;
    }

    FragmentIdentityMapper() {
        super(1);
    }
}
