/*
 * Supplies a one-argument function that maps any non-null custom screen name to
 * ScreenType.NamedScreen, ignoring the text; ScreenUnion's getScreenType applies it when only a
 * custom name is set.
 */
package selrevia.internal;

import types.ScreenType;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class NamedScreenType extends Lambda implements Function1 {
    public static final NamedScreenType INSTANCE = new NamedScreenType();

    @Override
    public Object invoke(Object p1) {
        return this.toScreenType((String)p1);
    }

    public final ScreenType toScreenType(String it) {
        Intrinsics.checkNotNullParameter(it, "it");
        return ScreenType.NamedScreen;
    }

    NamedScreenType() {
        super(1);
    }
}
