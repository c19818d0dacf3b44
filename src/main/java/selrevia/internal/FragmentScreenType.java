package selrevia.internal;

import androidx.fragment.app.Fragment;

import types.ScreenType;

import te.k_2;

/**
 * Always yields ScreenType.Fragment; only which source resolved matters, never the fragment
 * instance itself.
 */
final class FragmentScreenType extends te.l_2 implements se.l_2 {
    public static final FragmentScreenType INSTANCE = new FragmentScreenType();

    @Override
    public Object k(Object p1) {
        return this.toScreenType((Fragment)p1);
    }

    public final ScreenType toScreenType(Fragment it) {
        k_2.f(it, "it");
        return ScreenType.Fragment;
    }

    FragmentScreenType() {
        super(1);
    }
}
