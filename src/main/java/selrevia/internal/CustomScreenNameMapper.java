package selrevia.internal;

import te.k_2;

/**
 * Custom screens keep their given string as name, unaffected by the simple-name setting used for
 * activities.
 */
final class CustomScreenNameMapper extends te.l_2 implements se.l_2 {
    public static final CustomScreenNameMapper INSTANCE = new CustomScreenNameMapper();

    @Override
    public Object k(Object p1) {
        return this.mapName((String)p1);
    }

    public final String mapName(String customScreen) {
        k_2.f(customScreen, "customScreen");
        return customScreen;
    }

    CustomScreenNameMapper() {
        super(1);
    }
}
