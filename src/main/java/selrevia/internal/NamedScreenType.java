package selrevia.internal;

import types.ScreenType;

import te.k_2;

/**
 * Any custom screen name resolves to ScreenType.NamedScreen, whatever its text happens to be.
 */
final class NamedScreenType extends te.l_2 implements se.l_2 {
    public static final NamedScreenType INSTANCE = new NamedScreenType();

    @Override
    public Object k(Object p1) {
        return this.toScreenType((String)p1);
    }

    public final ScreenType toScreenType(String it) {
        k_2.f(it, "it");
        return ScreenType.NamedScreen;
    }

    NamedScreenType() {
        super(1);
    }
}
