/*
 * Each of the seven callbacks takes the host activity; only onLifecycleBackPressed returns a
 * value, a boolean handed back to its caller.
 */
package com.lanrano.ads;

import android.app.Activity;

/**
 * Ad provider hooks into the host activity's lifecycle.
 */
public interface AdsLifecycleInt {
    boolean onLifecycleBackPressed(Activity act);

    void onLifecycleCreate(Activity act);

    void onLifecycleDestroy(Activity act);

    void onLifecyclePause(Activity act);

    void onLifecycleResume(Activity act);

    void onLifecycleStart(Activity act);

    void onLifecycleStop(Activity act);
}
