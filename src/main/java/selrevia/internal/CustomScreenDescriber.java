package selrevia.internal;

import te.k_2;

/**
 * For the name "Home" this yields "CustomScreen=Home", shown by ScreenUnion as
 * "ScreenUnion{CustomScreen=Home}".
 */
final class CustomScreenDescriber extends te.l_2 implements se.l_2 {
    public static final CustomScreenDescriber INSTANCE = new CustomScreenDescriber();

    @Override
    public Object k(Object p1) {
        return this.describe((String)p1);
    }

    public final String describe(String customScreen) {
        k_2.f(customScreen, "customScreen");
        return "CustomScreen=" + customScreen;
    }

    CustomScreenDescriber() {
        super(1);
    }
}
