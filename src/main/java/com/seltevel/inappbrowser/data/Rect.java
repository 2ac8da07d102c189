/*
 * The panel's margins from the edges of the activity's content view, in pixels, as public,
 * mutable fields.
 */
package com.seltevel.inappbrowser.data;

import android.util.Log;

public class Rect {
    private static final String TAG = "TutoInAppBrowser";

    public int marginLeft;
    public int marginTop;
    public int marginRight;
    public int marginBottom;

    public void print() {
        Log.d(TAG, "Rect marginLeft=" + marginLeft + " marginTop=" + marginTop
            + " marginRight=" + marginRight + " marginBottom=" + marginBottom);
    }
}
