package selrevia.internal;

import androidx.fragment.app.Fragment;

import te.k_2;

/**
 * Labels a fragment for ScreenUnion.toString as "Fragment=" followed by the fragment's own
 * toString output.
 */
final class FragmentDescriber extends te.l_2 implements se.l_2 {
    public static final FragmentDescriber INSTANCE = new FragmentDescriber();

    @Override
    public Object k(Object p1) {
        return this.describe((Fragment)p1);
    }

    public final String describe(Fragment fragment) {
        k_2.f(fragment, "fragment");
        return "Fragment=" + fragment;
    }

    FragmentDescriber() {
        super(1);
    }
}
