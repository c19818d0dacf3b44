/*
 * Remembers the resumed activity through the two lifecycle methods and, on show, builds a vertical
 * overlay in that activity's content view. show posts to the main looper, so the overlay is built
 * on the UI thread with whichever activity is current when the post runs. Both buttons remove the
 * overlay before they call the listener, and onMessageTrigger fires only after the overlay has
 * been added.
 */
package display;

import android.app.Activity;
import android.app.Application;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import api.InAppTheme;
import inapp.InAppMessage;
import sdk.main.core.InAppMessageListener;

/**
 * Shows in-app messages over the resumed activity: title, text, the action button and a close
 * button, in the message's theme. The listener hears the trigger, the click and the dismiss.
 */
public final class InAppDisplay {
    /**
     * Black text on white backgrounds with the default typeface, used whenever show is given a
     * null theme.
     */
    private static final InAppTheme DEFAULT_THEME = new InAppTheme("#000000", "#000000", "#FFFFFF", "#000000", "#FFFFFF", null);
    private final Handler main = new Handler(Looper.getMainLooper());
    private InAppMessageListener listener;
    private Activity activity;

    private InAppDisplay() {
    }

    public static InAppDisplay create(Application application) {
        return new InAppDisplay();
    }

    public void setListener(InAppMessageListener listener) {
        this.listener = listener;
    }

    public void onActivityResumed(Activity activity) {
        this.activity = activity;
    }

    public void onActivityPaused(Activity activity) {
        // Clears the field only when the paused activity is the one held, so a pause that arrives
        // after another activity has resumed does not drop the newer one.
        if (this.activity == activity) {
            this.activity = null;
        }
    }

    /** Shows the message on the main thread; with no resumed activity nothing is shown. */
    public void show(InAppMessage message, InAppTheme theme) {
        main.post(() -> display(message, theme != null ? theme : DEFAULT_THEME));
    }

    private void display(InAppMessage message, InAppTheme theme) {
        Activity shownIn = activity;
        // With no resumed activity the message is dropped and no listener callback fires.
        if (shownIn == null) {
            return;
        }
        ViewGroup content = shownIn.findViewById(android.R.id.content);
        LinearLayout box = new LinearLayout(shownIn);
        box.setOrientation(LinearLayout.VERTICAL);
        // Color.parseColor throws IllegalArgumentException for a string it cannot read, so every
        // theme colour must be a valid colour string.
        box.setBackgroundColor(Color.parseColor(theme.bgColor));
        box.addView(text(shownIn, message.getTitle(), theme.titleColor, theme));
        box.addView(text(shownIn, message.getMessage(), theme.descriptionColor, theme));
        // A message without an action label gets no action button, so onMessageClick can never
        // fire for it.
        if (message.getActionLabel() != null) {
            Button action = new Button(shownIn);
            action.setText(message.getActionLabel());
            action.setTextColor(Color.parseColor(theme.actionLabelColor));
            action.setBackgroundColor(Color.parseColor(theme.actionBgColor));
            action.setOnClickListener(v -> {
                content.removeView(box);
                if (listener != null) {
                    listener.onMessageClick(message);
                }
            });
            box.addView(action);
        }
        Button close = new Button(shownIn);
        close.setText("Close");
        close.setOnClickListener(v -> {
            content.removeView(box);
            if (listener != null) {
                listener.onMessageDismiss(message);
            }
        });
        box.addView(close);
        // The overlay takes the full width, is as tall as its children and is centred in the
        // FrameLayout content view.
        content.addView(box, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        if (listener != null) {
            listener.onMessageTrigger(message);
        }
    }

    /**
     * Builds one label in the given colour and applies the theme's typeface only when one is set.
     */
    private static TextView text(Activity activity, String value, String color, InAppTheme theme) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextColor(Color.parseColor(color));
        if (theme.typeface != null) {
            view.setTypeface(theme.typeface);
        }
        return view;
    }
}
