/*
 * The start: plays Unity's part, the host that loads these plug-ins and is not rebuilt here. A
 * plain Activity stands in for Unity's player activity, Robolectric's ShadowStatFs for the
 * device's storage and its ShadowWebView for the renderer. It prints what comes back and asserts
 * nothing; surefire runs it only when asked: mvn -B -q test -Dtest=UnityHostExample
 */
package com.seltevel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.webkit.WebView;

import com.seltevel.StorageUtils.unity.UnityBridge;
import com.seltevel.inappbrowser.R;
import com.seltevel.inappbrowser.TutoWebViewSubView;
import com.seltevel.inappbrowser.data.DisplayOptions;
import com.seltevel.inappbrowser.data.Rect;
import com.seltevel.inappbrowser.unity.EventDispatcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    private static final int MB = 1024 * 1024 / ShadowStatFs.BLOCK_SIZE;

    @Test
    public void run() {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 32768 * MB, 12000 * MB, 10000 * MB);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(),
                65536 * MB, 50000 * MB, 48000 * MB);
        for (boolean external : new boolean[] {false, true}) {
            String path = (external ? Environment.getExternalStorageDirectory()
                    : Environment.getDataDirectory()).getPath();
            System.out.println((external ? "external" : "internal") + " storage: total "
                    + UnityBridge.totalSpace(external) + " MB, available "
                    + UnityBridge.availableSpace(external) + " MB (" + path + ": "
                    + UnityBridge.availableSpace(path) + " MB), busy "
                    + UnityBridge.busySpace(external) + " MB");
        }

        // As Unity's AndroidJavaProxy would, the listener receives every event of the panel.
        EventDispatcher.event_listener = (subview_id, event, url, message) -> System.out.println(
                "event: subview " + subview_id + " " + event + " url=" + url + " message=" + message);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TutoWebViewSubView subview = new TutoWebViewSubView(activity, 1);
        DisplayOptions options = DisplayOptions.getDefault();
        options.subview_close_button_enabled = true;
        subview.setDisplayOptions(options);
        subview.loadUrl("https://example.com/");
        Rect rect = new Rect();
        rect.marginTop = 100;
        subview.show(rect);
        System.out.println("panel visible: " + subview.isVisible());

        // The renderer's part: the page starts and finishes, and the script returns its result.
        WebView web_view = activity.findViewById(R.id.BrowserSubviewWebView);
        ShadowWebView renderer = shadowOf(web_view);
        renderer.getWebViewClient().onPageStarted(web_view, renderer.getLastLoadedUrl(), null);
        renderer.getWebViewClient().onPageFinished(web_view, renderer.getLastLoadedUrl());
        subview.executeJs("document.title");
        renderer.getLastEvaluatedJavascriptCallback().onReceiveValue("\"Example Domain\"");

        activity.findViewById(R.id.BrowserSubviewCloseButton).performClick();
        subview.hide(true);
        System.out.println("panel visible: " + subview.isVisible());
    }
}
