package selrevia.internal;

import te.k_2;

/**
 * Maps a custom screen name to itself, so the name string becomes the screen key for equality.
 */
final class CustomScreenIdentityMapper extends te.l_2 implements se.l_2 {
    public static final CustomScreenIdentityMapper INSTANCE = new CustomScreenIdentityMapper();

    @Override
    public Object k(Object p1) {
        return this.map((String)p1);
    }

    public final Object map(String customScreen) {
        k_2.f(customScreen, "customScreen");
        return customScreen;
    }

    CustomScreenIdentityMapper() {
        super(1);
    }
}
