/*
 * Supplies a one-argument function that returns a non-null custom screen name unchanged, so
 * ScreenUnion's getScreenKey, equals and hashCode treat two screens with equal name strings as
 * equal.
 */
package selrevia.internal;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class CustomScreenIdentityMapper extends Lambda implements Function1 {
    public static final CustomScreenIdentityMapper INSTANCE = new CustomScreenIdentityMapper();

    @Override
    public Object invoke(Object p1) {
        return this.map((String)p1);
    }

    public final Object map(String customScreen) {
        Intrinsics.checkNotNullParameter(customScreen, "customScreen");
        return customScreen;
    }

    CustomScreenIdentityMapper() {
        super(1);
    }
}
