package com.lanrano.helper;

import android.content.Context;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

/**
 * Announcement without a view: an announcement event sent straight to the AccessibilityManager.
 */
class ACCompatibility {
    static void announceForAccessibility(final Context context, final CharSequence text) {
        final AccessibilityManager am = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // sendAccessibilityEvent throws when accessibility is off.
        if (!am.isEnabled()) {
            return;
        }
        final AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_ANNOUNCEMENT);
        event.setPackageName(context.getPackageName());
        event.getText().add(text);
        am.sendAccessibilityEvent(event);
    }
}
