package selrevia.internal;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import types.ScreenType;

import java.lang.ref.WeakReference;

import te.k_2;

/**
 * Identifies a screen by one source set by the constructor used: an activity or fragment held
 * weakly, or a custom name.
 */
public final class ScreenUnion {
    /**
     * Weak references let the activity or fragment be collected; afterwards this union resolves to
     * null for that source.
     */
    private WeakReference activityRef;
    private WeakReference fragmentRef;
    private String customScreenName;

    private ScreenUnion() {
    }

    public ScreenUnion(final Activity activity) {
        this();
        k_2.f(activity, "activity");
        this.activityRef = new WeakReference(activity);
    }

    public ScreenUnion(final Fragment fragment) {
        this();
        k_2.f(fragment, "fragment");
        this.fragmentRef = new WeakReference(fragment);
    }

    public ScreenUnion(final String customScreen) {
        this();
        k_2.f(customScreen, "customScreen");
        this.customScreenName = customScreen;
    }

    /**
     * False when the SDK instance or its config is missing.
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
    private final Object resolve(final se.l_2 mapActivity, final se.l_2 mapFragment, final se.l_2 mapCustomScreen) {
        Object result = null;
        WeakReference activityRef = this.activityRef;
        if (activityRef != null) {
            Object activity = activityRef.get();
            result = activity != null ? mapActivity.k((Activity) activity) : null;
        }

        // A null mapper result also falls through to the next source, and null is returned when
        // nothing resolves.
        if (result == null) {
            WeakReference fragmentRef = this.fragmentRef;
            result = null;
            if (fragmentRef != null) {
                Object fragment = fragmentRef.get();
                result = fragment != null ? mapFragment.k((Fragment) fragment) : null;
            }

            if (result == null) {
                String customScreenName = this.customScreenName;
                result = customScreenName != null ? mapCustomScreen.k(customScreenName) : null;
            }
        }

        return result;
    }

    /**
     * equals and hashCode both use this key, so they change once the referent is collected;
     * hashCode is then 0.
     */
    public final Object getScreenKey() {
        return this.resolve(ActivityIdentityMapper.INSTANCE, FragmentIdentityMapper.INSTANCE, CustomScreenIdentityMapper.INSTANCE);
    }

    public final String getScreenName() {
        final class ActivityNameFunction extends te.l_2 implements se.l_2 {
            public final String nameOf(Activity act) {
                k_2.f(act, "act");
                // Read on every call, so a config change applies at once, e.g.
                // "com.app.MainActivity" versus "MainActivity".
                boolean simpleNameEnabled = ScreenUnion.shouldUseSimpleName(ScreenUnion.this);
                Class actClass = act.getClass();
                return simpleNameEnabled ? actClass.getSimpleName() : actClass.getName();
            }

            @Override
            public Object k(Object p1) {
                return nameOf((Activity) p1);
            }

            ActivityNameFunction() {
                super(1);
            }
        }
        final class FragmentNameFunction extends te.l_2 implements se.l_2 {
            public final String nameOf(Fragment fragment) {
                k_2.f(fragment, "fragment");
                boolean simpleNameEnabled = ScreenUnion.shouldUseSimpleName(ScreenUnion.this);
                Class fragmentClass = fragment.getClass();
                return simpleNameEnabled ? fragmentClass.getSimpleName() : fragmentClass.getName();
            }

            @Override
            public Object k(Object p1) {
                return nameOf((Fragment) p1);
            }

            FragmentNameFunction() {
                super(1);
            }
        }
        String screenName = (String) this.resolve(new ActivityNameFunction(), new FragmentNameFunction(), CustomScreenNameMapper.INSTANCE);
        // Yields an empty string rather than null when no source resolves.
        return screenName == null ? "" : screenName;
    }

    public final ScreenType getScreenType() {
        ScreenType screenType = (ScreenType) this.resolve(ActivityScreenType.INSTANCE, FragmentScreenType.INSTANCE, NamedScreenType.INSTANCE);
        // Defaults to Activity when nothing resolves, so a union whose fragment was collected
        // reports Activity.
        return screenType == null ? ScreenType.Activity : screenType;
    }

    @Override
    public boolean equals(Object other) {
        return other != null && other instanceof ScreenUnion ? k_2.a(this.getScreenKey(), ((ScreenUnion) other).getScreenKey()) : false;
    }

    @Override
    public int hashCode() {
        Object key = this.getScreenKey();
        return key != null ? key.hashCode() : 0;
    }

    @Override
    public String toString() {
        Object target = this.resolve(ActivityDescriber.INSTANCE, FragmentDescriber.INSTANCE, CustomScreenDescriber.INSTANCE);
        // With nothing resolved this gives "ScreenUnion{null}".
        String content = String.valueOf(target);
        return "ScreenUnion{" + content + "}";
    }

    public static final boolean shouldUseSimpleName(ScreenUnion screenUnion) {
        return screenUnion.isSimpleNameEnabled();
    }
}
