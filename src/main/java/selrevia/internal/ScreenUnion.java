/*
 * Wraps one screen source, an Activity, a Fragment or a custom name string, and derives its key,
 * display name, type and text from whichever source is set. The activity and fragment are held
 * through weak references, so the union does not keep them alive; once one is collected, resolve
 * yields null and each getter falls back to its own default. Every getter hands resolve three
 * one-argument functions, one per kind of source. Equality and hashing go through the key, so
 * unions for the same activity object or equal custom names compare equal.
 */
package selrevia.internal;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import types.ScreenType;

import java.lang.ref.WeakReference;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class ScreenUnion {
    /**
     * Each public constructor sets exactly one of these three fields, and none of them is assigned
     * elsewhere, so the other two stay null.
     */
    private WeakReference activityRef;
    private WeakReference fragmentRef;
    private String customScreenName;

    private ScreenUnion() {
    }

    public ScreenUnion(final Activity activity) {
        this();
        Intrinsics.checkNotNullParameter(activity, "activity");
        this.activityRef = new WeakReference(activity);
    }

    public ScreenUnion(final Fragment fragment) {
        this();
        Intrinsics.checkNotNullParameter(fragment, "fragment");
        this.fragmentRef = new WeakReference(fragment);
    }

    public ScreenUnion(final String customScreen) {
        this();
        Intrinsics.checkNotNullParameter(customScreen, "customScreen");
        this.customScreenName = customScreen;
    }

    /**
     * Reads autoViewShortNames from the current SDK config; if the SDK instance or its config is
     * null, full class names are used.
     */
    private final boolean isSimpleNameEnabled() {
        SelreVia sdk = SelreVia.getInstance();
        if (sdk != null) {
            AccountConfig config = sdk.getConfig();
            if (config != null) {
                return config.autoViewShortNames;
            }
        }
        return false;
    }

    // Applies the mapper for whichever screen source is set and still alive: activity, then fragment, then custom name.
    private final Object resolve(final Function1 mapActivity, final Function1 mapFragment, final Function1 mapCustomScreen) {
        Object result = null;
        WeakReference activityRef = this.activityRef;
        if (activityRef != null) {
            Object activity = activityRef.get();
            result = activity != null ? mapActivity.invoke(activity) : null;
        }

        // A source that is unset, already collected, or whose mapper returns null falls through to
        // the next; an activity union whose activity was collected finds the other two fields null
        // too, so the result is null.
        if (result == null) {
            WeakReference fragmentRef = this.fragmentRef;
            result = null;
            if (fragmentRef != null) {
                Object fragment = fragmentRef.get();
                result = fragment != null ? mapFragment.invoke(fragment) : null;
            }

            if (result == null) {
                String customScreenName = this.customScreenName;
                result = customScreenName != null ? mapCustomScreen.invoke(customScreenName) : null;
            }
        }

        return result;
    }

    /**
     * Returns the live Activity or Fragment object, or the custom name string; null once a weakly
     * held source is collected.
     */
    public final Object getScreenKey() {
        return this.resolve(ActivityIdentityMapper.INSTANCE, FragmentIdentityMapper.INSTANCE, CustomScreenIdentityMapper.INSTANCE);
    }

    public final String getScreenName() {
        final class ActivityNameFunction extends Lambda implements Function1 {
            public final String nameOf(Activity act) {
                Intrinsics.checkNotNullParameter(act, "act");
                // Re-read on every call, so a config change takes effect on the next
                // getScreenName; a class app.ui.MainActivity gives "MainActivity" when enabled,
                // else "app.ui.MainActivity".
                boolean simpleNameEnabled = ScreenUnion.shouldUseSimpleName(ScreenUnion.this);
                Class actClass = act.getClass();
                return simpleNameEnabled ? actClass.getSimpleName() : actClass.getName();
            }

            @Override
            public Object invoke(Object p1) {
                return nameOf((Activity) p1);
            }

            ActivityNameFunction() {
                super(1);
            }
        }
        final class FragmentNameFunction extends Lambda implements Function1 {
            public final String nameOf(Fragment fragment) {
                Intrinsics.checkNotNullParameter(fragment, "fragment");
                boolean simpleNameEnabled = ScreenUnion.shouldUseSimpleName(ScreenUnion.this);
                Class fragmentClass = fragment.getClass();
                return simpleNameEnabled ? fragmentClass.getSimpleName() : fragmentClass.getName();
            }

            @Override
            public Object invoke(Object p1) {
                return nameOf((Fragment) p1);
            }

            FragmentNameFunction() {
                super(1);
            }
        }
        String screenName = (String) this.resolve(new ActivityNameFunction(), new FragmentNameFunction(), CustomScreenNameMapper.INSTANCE);
        // A collected source leaves resolve with null, which is reported as an empty string.
        return screenName == null ? "" : screenName;
    }

    public final ScreenType getScreenType() {
        ScreenType screenType = (ScreenType) this.resolve(ActivityScreenType.INSTANCE, FragmentScreenType.INSTANCE, NamedScreenType.INSTANCE);
        // Once the source is gone the default is ScreenType.Activity, even for a union built from
        // a fragment or a custom name.
        return screenType == null ? ScreenType.Activity : screenType;
    }

    @Override
    public boolean equals(Object other) {
        // Intrinsics.areEqual treats two nulls as equal, so any two unions whose weakly held
        // sources were collected compare equal.
        return other != null && other instanceof ScreenUnion ? Intrinsics.areEqual(this.getScreenKey(), ((ScreenUnion) other).getScreenKey()) : false;
    }

    @Override
    public int hashCode() {
        Object key = this.getScreenKey();
        // The hash follows the key, so it becomes 0 once a weakly held source is collected.
        return key != null ? key.hashCode() : 0;
    }

    @Override
    public String toString() {
        Object target = this.resolve(ActivityDescriber.INSTANCE, FragmentDescriber.INSTANCE, CustomScreenDescriber.INSTANCE);
        // String.valueOf turns a null result into "null", giving "ScreenUnion{null}" for a
        // collected source.
        String content = String.valueOf(target);
        return "ScreenUnion{" + content + "}";
    }

    /**
     * The local name functions in getScreenName call this with their enclosing union to read the
     * private short-name setting.
     */
    public static final boolean shouldUseSimpleName(ScreenUnion screenUnion) {
        return screenUnion.isSimpleNameEnabled();
    }
}
