/*
 * Static wrappers over the Android accessibility APIs: announcing text, asking the
 * AccessibilityManager whether accessibility services or touch exploration are on, and setting
 * descriptions, importance and delegates on views. Overloads that take a string resource id
 * resolve the text first and then call the CharSequence overload.
 */
package com.lanrano.helper;

import android.content.Context;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.RemoteViews;

public class AC {
    /**
     * These values match the platform's importance-for-accessibility modes and are meant for
     * setImportantForAccessibility.
     */
    public static final int IMPORTANT_AUTO = 0;
    public static final int IMPORTANT_NO = 2;
    public static final int IMPORTANT_YES = 1;

    public static void announceForAccessibility(final Context context, final int resId) {
        announceForAccessibility(context, context.getString(resId));
    }

    /**
     * Unlike the View overloads, this has no null check and passes the text to ACCompatibility.
     */
    public static void announceForAccessibility(final Context context, final CharSequence text) {
        ACCompatibility.announceForAccessibility(context, text);
    }

    /**
     * A null view returns before the resource lookup, so a missing view never resolves the string.
     */
    public static void announceForAccessibility(final View view, final int resId) {
        if (view == null) {
            return;
        }
        final Context ctx = view.getContext();
        announceForAccessibility(view, ctx.getString(resId));
    }

    public static void announceForAccessibility(final View view, final CharSequence text) {
        if (view == null) {
            return;
        }
        view.announceForAccessibility(text);
    }

    public static boolean isEnabled(final Context context) {
        final AccessibilityManager am = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        return am.isEnabled();
    }

    public static boolean isTouchExplorationEnabled(final Context context) {
        final AccessibilityManager am = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        return am.isTouchExplorationEnabled();
    }

    public static void sendAccessibilityEvent(final View view, final int eventType) {
        view.sendAccessibilityEvent(eventType);
    }

    /**
     * The delegate is cast here, so an object that is not a View.AccessibilityDelegate throws
     * ClassCastException.
     */
    public static void setAccessibilityDelegate(final View view, final Object delegate) {
        view.setAccessibilityDelegate((View.AccessibilityDelegate) delegate);
    }

    /**
     * The args fill the format placeholders of the string resource through getString(resId, args).
     */
    public static void setDescription(final Context context, final View view, final int resId, final Object... args) {
        AC.setDescription(view, context.getString(resId, args));
    }

    public static void setDescription(final View view, final int resId, final Object... args) {
        final Context ctx = view.getContext();
        AC.setDescription(view, ctx.getString(resId, args));
    }

    public static void setDescription(final View view, final CharSequence description) {
        view.setContentDescription(description);
    }

    public static void setDescription(final RemoteViews views, final int viewId, final CharSequence description) {
        views.setContentDescription(viewId, description);
    }

    /**
     * Always returns true, whatever mode was passed.
     */
    public static boolean setImportantForAccessibility(final View view, final int mode) {
        view.setImportantForAccessibility(mode);
        return true;
    }
}
