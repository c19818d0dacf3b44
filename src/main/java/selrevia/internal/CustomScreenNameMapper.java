/*
 * Supplies a one-argument function that returns a non-null custom screen name as is; unlike the
 * activity and fragment cases in ScreenUnion.getScreenName, the short-name setting is not applied.
 */
package selrevia.internal;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class CustomScreenNameMapper extends Lambda implements Function1 {
    public static final CustomScreenNameMapper INSTANCE = new CustomScreenNameMapper();

    @Override
    public Object invoke(Object p1) {
        return this.mapName((String)p1);
    }

    public final String mapName(String customScreen) {
        Intrinsics.checkNotNullParameter(customScreen, "customScreen");
        return customScreen;
    }

    CustomScreenNameMapper() {
        super(1);
    }
}
