/*
 * Makes layout calls direction-aware. On API 17 and later it sends margin, padding,
 * compound-drawable, text-direction and text-alignment calls to the platform's start/end methods,
 * found by reflection. On older systems, or when a method was not found, it falls back to the
 * left/right calls. initMethods looks up the Method objects once and caches them in static fields,
 * and every public helper except isRTL calls it first. isRTL caches its own lookup and checks the
 * default locale on each call.
 */
package com.lanrano.helper;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.Locale;

public class Dir {
    /**
     * Computed once when the class loads from the SDK level; 17 is the first level on which the
     * relative methods are looked up.
     */
    private static final boolean IS_JB_42 = (EnvInfo.getOSVersion() >= EnvInfo.OS_JB_42);
    /**
     * On 17+ these hold the start/end rule verbs, so RelativeLayout rules mirror under RTL; for
     * example ALIGN_PARENT_LEFT becomes ALIGN_PARENT_START.
     */
    public static final int ALIGN_PARENT_LEFT = (IS_JB_42) ? RelativeLayout.ALIGN_PARENT_START : RelativeLayout.ALIGN_PARENT_LEFT;
    public static final int ALIGN_PARENT_RIGHT = (IS_JB_42) ? RelativeLayout.ALIGN_PARENT_END : RelativeLayout.ALIGN_PARENT_RIGHT;
    public static final int LEFT_OF = (IS_JB_42) ? RelativeLayout.START_OF : RelativeLayout.LEFT_OF;
    public static final int RIGHT_OF = (IS_JB_42) ? RelativeLayout.END_OF : RelativeLayout.RIGHT_OF;
    /**
     * These equal the platform's text-direction LTR/RTL and text-alignment view-start/view-end
     * values and are passed to setTextDirection and setTextAlignment.
     */
    public static final int TEXT_DIRECTION_LTR = 3;
    public static final int TEXT_DIRECTION_RTL = 4;
    public static final int TEXT_ALIGNMENT_VIEW_START = 5;
    public static final int TEXT_ALIGNMENT_VIEW_END = 6;
    /**
     * Once set, no lookup is attempted again, so a Method that was not found stays null for the
     * rest of the process.
     */
    private static boolean methodsChecked;
    private static Method setMarginStart;
    private static Method setMarginEnd;
    private static Method getMarginStart;
    private static Method getMarginEnd;
    private static Method setTextAlignment;
    private static Method setTextDirection;
    private static Method setPadding;
    private static Method setCompoundDrawablesRelative;
    private static Method getCompoundDrawablesRelative;
    private static Method setCompoundDrawablesRelativeWithIntrinsicBounds;
    private static Method getPaddingStart;
    private static Method getPaddingEnd;
    private static boolean rtlChecked;
    private static Method getLayoutDirectionFromLocale;

    // -- Public methods

    public static Drawable[] getCompoundDrawables(final TextView tv) {
        // Returns start/top/end/bottom on 17+, and left/top/right/bottom when the relative getter
        // is missing or its invoke throws.
        Dir.initMethods();

        if (Dir.getCompoundDrawablesRelative != null) {
            try {
                return (Drawable[]) Dir.getCompoundDrawablesRelative.invoke(tv);
            } catch (Exception e) {
                // nothing
            }
        }

        return tv.getCompoundDrawables();
    }

    public static int getLeftMargin(final ViewGroup.MarginLayoutParams params) {
        Dir.initMethods();

        // When the getter is missing or throws, this falls through to leftMargin; on 17+ the
        // "left" result is really the start margin.
        if (Dir.getMarginStart != null) {
            try {
                final Object oLeft = Dir.getMarginStart.invoke(params);
                return (Integer) oLeft;
            } catch (Exception e) {
                // do nothing
            }
        }

        return params.leftMargin;
    }

    public static int getPaddingLeft(final View view) {
        Dir.initMethods();

        // Like the margin getters, this returns the start padding on 17+ and otherwise the plain
        // left padding.
        if (Dir.getPaddingStart != null) {
            try {
                final Object oLeft = Dir.getPaddingStart.invoke(view);
                return (Integer) oLeft;
            } catch (Exception e) {
                // do nothing
            }
        }

        return view.getPaddingLeft();
    }

    public static int getPaddingRight(final View view) {
        Dir.initMethods();

        if (Dir.getPaddingEnd != null) {
            try {
                final Object oRight = Dir.getPaddingEnd.invoke(view);
                return (Integer) oRight;
            } catch (Exception e) {
                // do nothing
            }
        }

        return view.getPaddingRight();
    }

    public static int getRightMargin(final ViewGroup.MarginLayoutParams params) {
        Dir.initMethods();

        if (Dir.getMarginEnd != null) {
            try {
                final Object oRight = Dir.getMarginEnd.invoke(params);
                return (Integer) oRight;
            } catch (Exception e) {
                // do nothing
            }
        }

        return params.rightMargin;
    }

    /**
     * Uses its own flag and lookup, separate from initMethods; the lookup runs once, but the
     * locale is read on every call.
     */
    public static boolean isRTL() {
        if (!Dir.rtlChecked) {
            Dir.rtlChecked = true;

            if (IS_JB_42) {
                try {
                    Dir.getLayoutDirectionFromLocale = TextUtils.class.getMethod("getLayoutDirectionFromLocale", Locale.class);
                } catch (Exception e) {
                    // do nothing
                }
            }
        }

        if (Dir.getLayoutDirectionFromLocale != null) {
            try {
                Object o = Dir.getLayoutDirectionFromLocale.invoke(null, Locale.getDefault());
                // True only when the default locale's layout direction equals
                // View.LAYOUT_DIRECTION_RTL.
                return ((Integer) o == View.LAYOUT_DIRECTION_RTL);
            } catch (Exception e) {
                // do nothing
            }
        }

        // Returns false below API 17 or when the lookup or the invoke failed.
        return false;
    }

    public static void setCompoundDrawables(final TextView tv, final Drawable start, final Drawable top, final Drawable end, final Drawable bottom) {
        Dir.initMethods();

        // The relative setter is used when found; if its invoke throws, nothing is set and there
        // is no left/right fallback.
        if (Dir.setCompoundDrawablesRelative != null) {
            try {
                Dir.setCompoundDrawablesRelative.invoke(tv, start, top, end, bottom);
            } catch (Exception e) {
                // do nothing
            }
        } else {
            // Before 17, start maps to left and end to right whatever the locale.
            tv.setCompoundDrawables(start, top, end, bottom);
        }
    }

    public static void setCompoundDrawablesRelativeWithIntrinsicBounds(final TextView tv, final Drawable start, final Drawable top, final Drawable end, final Drawable bottom) {
        Dir.initMethods();

        if (Dir.setCompoundDrawablesRelativeWithIntrinsicBounds != null) {
            try {
                Dir.setCompoundDrawablesRelativeWithIntrinsicBounds.invoke(tv, start, top, end, bottom);
            } catch (Exception e) {
                // do nothing
            }
        } else {
            tv.setCompoundDrawablesWithIntrinsicBounds(start, top, end, bottom);
        }
    }

    public static void setLeftMargin(final ViewGroup.MarginLayoutParams params, final int value) {
        Dir.initMethods();

        // As in the other setters, the relative call is used when available, and a failed invoke
        // leaves the margin unchanged.
        if (Dir.setMarginStart != null) {
            try {
                Dir.setMarginStart.invoke(params, value);
            } catch (Exception e) {
                // do nothing
            }
        } else {
            params.leftMargin = value;
        }
    }

    public static void setPadding(final View view, final int start, final int top, final int end, final int bottom) {
        Dir.initMethods();

        // This field holds setPaddingRelative, so on 17+ start and end follow the layout
        // direction.
        if (Dir.setPadding != null) {
            try {
                Dir.setPadding.invoke(view, start, top, end, bottom);
            } catch (Exception e) {
                // do nothing
            }
        } else {
            view.setPadding(start, top, end, bottom);
        }
    }

    public static void setRightMargin(final ViewGroup.MarginLayoutParams params, final int value) {
        Dir.initMethods();

        if (Dir.setMarginEnd != null) {
            try {
                Dir.setMarginEnd.invoke(params, value);
            } catch (Exception e) {
                // do nothing
            }
        } else {
            params.rightMargin = value;
        }
    }

    public static void setTextAlignment(final View view, final int alignment) {
        Dir.initMethods();

        // Without the reflected method this does nothing; text alignment has no fallback.
        if (Dir.setTextAlignment != null) {
            try {
                Dir.setTextAlignment.invoke(view, alignment);
            } catch (Exception e) {
                // do nothing
            }
        }
    }

    public static void setTextDirection(final View view, final int direction) {
        Dir.initMethods();

        // Same as setTextAlignment: on systems where the method was not found the call has no
        // effect.
        if (Dir.setTextDirection != null) {
            try {
                Dir.setTextDirection.invoke(view, direction);
            } catch (Exception e) {
                // do nothing
            }
        }
    }

    // -- Private methods

    private static void initMethods() {
        // The flag is set before the lookups. Because all lookups share one try, a failure leaves
        // that Method and every later one null, and their helpers use the left/right fallbacks.
        if (!Dir.methodsChecked) {
            Dir.methodsChecked = true;

            if (IS_JB_42) {
                try {
                    Dir.setMarginStart = ViewGroup.MarginLayoutParams.class.getMethod("setMarginStart", int.class);
                    Dir.setMarginEnd = ViewGroup.MarginLayoutParams.class.getMethod("setMarginEnd", int.class);
                    Dir.getMarginStart = ViewGroup.MarginLayoutParams.class.getMethod("getMarginStart");
                    Dir.getMarginEnd = ViewGroup.MarginLayoutParams.class.getMethod("getMarginEnd");
                    Dir.setTextAlignment = View.class.getMethod("setTextAlignment", int.class);
                    Dir.setTextDirection = View.class.getMethod("setTextDirection", int.class);
                    Dir.setPadding = View.class.getMethod("setPaddingRelative", new Class[]{int.class, int.class, int.class, int.class});
                    Dir.setCompoundDrawablesRelative = TextView.class.getMethod("setCompoundDrawablesRelative", Drawable.class, Drawable.class, Drawable.class, Drawable.class);
                    Dir.getCompoundDrawablesRelative = TextView.class.getMethod("getCompoundDrawablesRelative");
                    Dir.setCompoundDrawablesRelativeWithIntrinsicBounds = TextView.class.getMethod("setCompoundDrawablesRelativeWithIntrinsicBounds", Drawable.class, Drawable.class, Drawable.class, Drawable.class);

                    Dir.getPaddingStart = View.class.getMethod("getPaddingStart");
                    Dir.getPaddingEnd = View.class.getMethod("getPaddingEnd");
                } catch (Exception e) {
                    // do nothing
                }
            }
        }
    }

}
