/*
 * Supplies a one-argument function that prefixes a non-null custom screen name with
 * "CustomScreen="; for example "Checkout" becomes "CustomScreen=Checkout", which ScreenUnion's
 * toString wraps as "ScreenUnion{CustomScreen=Checkout}".
 */
package selrevia.internal;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class CustomScreenDescriber extends Lambda implements Function1 {
    public static final CustomScreenDescriber INSTANCE = new CustomScreenDescriber();

    @Override
    public Object invoke(Object p1) {
        return this.describe((String)p1);
    }

    public final String describe(String customScreen) {
        Intrinsics.checkNotNullParameter(customScreen, "customScreen");
        return "CustomScreen=" + customScreen;
    }

    CustomScreenDescriber() {
        super(1);
    }
}
