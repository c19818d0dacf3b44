package selrevia.internal;

import androidx.fragment.app.Fragment;

import te.k_2;

/**
 * Maps a fragment to itself, so the fragment instance becomes the screen key used by equals and
 * hashCode.
 */
final class FragmentIdentityMapper extends te.l_2 implements se.l_2 {
    public static final FragmentIdentityMapper INSTANCE = new FragmentIdentityMapper();

    @Override
    public Object k(Object p1) {
        return this.map((Fragment)p1);
    }

    public final Object map(Fragment fragment) {
        k_2.f(fragment, "fragment");
        return fragment;
    }

    FragmentIdentityMapper() {
        super(1);
    }
}
