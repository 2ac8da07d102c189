/*
 * Drives TutoWebViewSubView inside a Robolectric Activity, playing the renderer's part through
 * ShadowWebView, and checks both the views it attaches and the events it sends. setUp installs a
 * listener on the static EventDispatcher field that records each event as "id event url message"
 * in events. tearDown clears that field so no later test writes into a stale list. The WebView is
 * looked up by id, so it is only found while attached; the helpers at the end build margins and
 * fake request, error and response objects.
 */
package com.seltevel.inappbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.net.http.SslCertificate;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.seltevel.inappbrowser.data.DisplayOptions;
import com.seltevel.inappbrowser.data.Rect;
import com.seltevel.inappbrowser.unity.EventDispatcher;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class TutoWebViewSubViewTest {
    /**
     * Leads every recorded event string, showing the subview passes its own id to the listener.
     */
    private static final int SUBVIEW_ID = 7;
    private static final String URL = "https://example.com/";

    /**
     * String concatenation turns a null url or message into the text null, which the expected
     * lists spell out.
     */
    private final List<String> events = new ArrayList<>();
    private Activity activity;
    private TutoWebViewSubView subview;

    @Before
    public void setUp() {
        EventDispatcher.event_listener = (subview_id, event, url, message) ->
                events.add(subview_id + " " + event + " " + url + " " + message);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        subview = new TutoWebViewSubView(activity, SUBVIEW_ID);
    }

    @After
    public void tearDown() {
        EventDispatcher.event_listener = null;
    }

    @Test
    public void urlSetBeforeShowIsLoadedByShowAndPageEventsReachTheListener() {
        // The URL is set while nothing is shown; the assertions check that show itself loads it.
        subview.loadUrl(URL);
        subview.show(rect(0, 0, 0, 0));

        ViewGroup content = activity.findViewById(android.R.id.content);
        WebView web_view = content.findViewById(R.id.BrowserSubviewWebView);
        assertEquals(URL, shadowOf(web_view).getLastLoadedUrl());
        assertTrue(subview.isVisible());
        // The shadow runs no page, so the started and finished callbacks are fired by hand; each
        // reaches the listener with the URL and a null message.
        finishPage(web_view);
        assertEquals(Arrays.asList("7 OnSubviewStartedLoading " + URL + " null",
                "7 OnSubviewFinishedLoading " + URL + " null"), events);
    }

    @Test
    public void loadHtmlBeforeShowIsLoadedByShowAndAfterShowAtOnce() {
        subview.loadHtml("<p>one</p>");
        subview.show(rect(0, 0, 0, 0));
        ShadowWebView web = shadowOf(webView());
        assertEquals("<p>one</p>", html(web.getLastLoadData()));

        // Holds '%', '#' and a non-ASCII letter; after base64 and UTF-8 decoding it must come back
        // unchanged, and being sent after show it is loaded at once.
        String two = "<style>p{width:50%}</style><a href=\"#top\">é</a>";
        subview.loadHtml(two);
        assertEquals(two, html(web.getLastLoadData()));
    }

    @Test
    public void executeJsSendsTheRenderersResult() {
        // Sent before the panel exists; the test only checks the script sent after show.
        subview.executeJs("0");
        subview.show(rect(0, 0, 0, 0));
        subview.executeJs("1 + 1");

        ShadowWebView web = shadowOf(webView());
        assertEquals("1 + 1", web.getLastEvaluatedJavascript());
        // The shadow evaluates nothing, so the result is handed to the callback directly; it
        // reaches the listener in the url slot with a null message.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("2");
        assertEquals(Collections.singletonList("7 OnSubviewJSCallback 2 null"), events);
    }

    @Test
    public void hideAfterAFinishedPagePausesAndDetachesAndALaterShowReloads() {
        subview.show(rect(0, 0, 0, 0));
        WebView web_view = webView();
        ShadowWebView web = shadowOf(web_view);
        // Marks a page as finished, which decides how hide treats the WebView here, in contrast to
        // the next test.
        web.performSuccessfulPageLoadClientCallbacks();
        subview.loadUrl(URL);
        // Runs any tasks waiting on the main looper before hide is called.
        shadowOf(Looper.getMainLooper()).idle();

        // With a finished page, hide pauses the WebView, detaches it and clears history, form data
        // and the cache including disk files, yet keeps the object.
        subview.hide(true);
        assertTrue(web.wasOnPauseCalled());
        assertNull(webView());
        assertFalse(subview.isVisible());
        assertTrue(web.wasClearHistoryCalled() && web.wasClearFormDataCalled());
        assertTrue(web.didClearCacheIncludeDiskFiles());

        // The same WebView is attached again and reloaded exactly once instead of being rebuilt.
        subview.show(rect(0, 0, 0, 0));
        assertSame(web_view, webView());
        assertEquals(1, web.getReloadInvocations());
    }

    @Test
    public void hideBeforeAnyPageFinishedDestroysTheWebViewAndShowBuildsANewOne() {
        subview.loadUrl(URL);
        subview.show(rect(0, 0, 0, 0));
        WebView first = webView();

        // With no page finished, hide destroys the WebView without clearing its cache; the next
        // show builds a new one and loads the URL given before.
        subview.hide(true);
        assertTrue(shadowOf(first).wasDestroyCalled());
        assertFalse(shadowOf(first).wasClearCacheCalled());
        assertNull(webView());
        assertFalse(subview.isVisible());

        subview.show(rect(0, 0, 0, 0));
        assertNotSame(first, webView());
        assertEquals(URL, shadowOf(webView()).getLastLoadedUrl());
        assertTrue(subview.isVisible());
    }

    @Test
    public void aDeadRendererDestroysTheWebViewAndShowBuildsANewOne() {
        subview.loadUrl(URL);
        subview.show(rect(0, 0, 0, 0));
        WebView first = webView();
        // The client reports the crash as handled by returning true, and the WebView is destroyed
        // and detached right away.
        assertTrue(shadowOf(first).getWebViewClient().onRenderProcessGone(first, new RenderProcessGoneDetail() {
            public boolean didCrash() { return true; }
            public int rendererPriorityAtExit() { return WebView.RENDERER_PRIORITY_IMPORTANT; }
        }));
        assertTrue(shadowOf(first).wasDestroyCalled());
        assertNull(webView());

        // Sent while no WebView exists; the next show still builds a fresh one that loads the
        // saved URL.
        subview.executeJs("1");
        subview.show(rect(0, 0, 0, 0));
        assertNotSame(first, webView());
        assertEquals(URL, shadowOf(webView()).getLastLoadedUrl());
    }

    @Test
    public void closeButtonIsHiddenByDefaultAndShownOnRequest() {
        subview.show(rect(0, 0, 0, 0));
        // Without display options enabling it, the button exists but stays GONE; showCloseButton
        // and hideCloseButton toggle it directly.
        assertEquals(View.GONE, closeButton().getVisibility());

        subview.showCloseButton();
        assertEquals(View.VISIBLE, closeButton().getVisibility());
        subview.hideCloseButton();
        assertEquals(View.GONE, closeButton().getVisibility());
    }

    @Test
    public void closeButtonFollowsDisplayOptionsAndSendsItsTap() {
        DisplayOptions options = DisplayOptions.getDefault();
        options.subview_close_button_enabled = true;
        options.subview_close_button_width = 40;
        options.subview_close_button_height = 30;
        // Anchor 3 places the button bottom-right, as the rules asserted below show.
        options.subview_close_button_anchor = 3;
        options.subview_close_button_offset_x = 5;
        options.subview_close_button_offset_y = 10;
        subview.setDisplayOptions(options);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4x4 PNG encoded to bytes, the form setCloseButtonImage takes; the non-null drawable
        // below shows it was decoded.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        subview.setCloseButtonImage(png.toByteArray());

        subview.show(rect(0, 0, 15, 20));
        ImageButton button = closeButton();
        assertEquals(View.VISIBLE, button.getVisibility());
        assertNotNull(button.getDrawable());
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) button.getLayoutParams();
        assertEquals(40, params.width);
        assertEquals(30, params.height);
        // Each margin adds the panel's margin and the offset: bottom 20 + 10 = 30, right 15 + 5 =
        // 20, while width and height are used as given.
        assertEquals(30, params.bottomMargin);
        assertEquals(20, params.rightMargin);
        assertEquals(RelativeLayout.TRUE, params.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);
        assertEquals(RelativeLayout.TRUE, params.getRules()[RelativeLayout.ALIGN_PARENT_RIGHT]);
        assertEquals(0, params.getRules()[RelativeLayout.ALIGN_PARENT_TOP]);

        // A tap sends OnSubviewCloseButtonTapped with both url and message null.
        button.performClick();
        assertEquals(Collections.singletonList("7 OnSubviewCloseButtonTapped null null"), events);
    }

    @Test
    public void mainFrameErrorsReachTheListenerAndSslErrorsAreCancelled() {
        subview.show(rect(0, 0, 0, 0));
        WebView web_view = webView();
        WebViewClient client = shadowOf(web_view).getWebViewClient();

        // Only main-frame failures reach the listener, so the resource and script errors on the
        // next lines are dropped. A network error carries its description as message and an HTTP
        // error its status code.
        client.onReceivedError(web_view, request(URL, true), error("net::ERR_NAME_NOT_RESOLVED"));
        client.onReceivedError(web_view, request(URL + "logo.png", false), error("net::ERR_FAILED"));
        client.onReceivedHttpError(web_view, request(URL, true), response(404));
        client.onReceivedHttpError(web_view, request(URL + "app.js", false), response(500));
        boolean[] cancelled = {false};
        // The handler records whether the client called cancel; casting null to SslCertificate
        // picks that SslError constructor.
        client.onReceivedSslError(web_view, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, URL));

        assertEquals(Arrays.asList("7 OnSubviewFinishedLoadingWithError " + URL + " net::ERR_NAME_NOT_RESOLVED",
                "7 OnSubviewHttpResponse " + URL + " 404"), events);
        assertTrue(cancelled[0]);
    }

    @Test
    public void resizeOnMainThreadAndASecondShowMoveTheMargins() {
        subview.show(rect(0, 0, 0, 0));
        // A second show while already visible applies the new margins, as topMargin 2 shows.
        subview.show(rect(1, 2, 3, 4));
        assertEquals(2, ((ViewGroup.MarginLayoutParams) webView().getLayoutParams()).topMargin);
        // Resizing sets all four WebView margins; with default options the close button takes only
        // the left and top margins and stays aligned to the parent's top.
        subview.resizeOnMainThread(rect(10, 20, 30, 40));

        ViewGroup.MarginLayoutParams web = (ViewGroup.MarginLayoutParams) webView().getLayoutParams();
        assertEquals(Arrays.asList(10, 20, 30, 40),
                Arrays.asList(web.leftMargin, web.topMargin, web.rightMargin, web.bottomMargin));
        RelativeLayout.LayoutParams button = (RelativeLayout.LayoutParams) closeButton().getLayoutParams();
        assertEquals(Arrays.asList(10, 20, 0, 0),
                Arrays.asList(button.leftMargin, button.topMargin, button.rightMargin, button.bottomMargin));
        assertEquals(RelativeLayout.TRUE, button.getRules()[RelativeLayout.ALIGN_PARENT_TOP]);
    }

    /**
     * Returns null once hide or a dead renderer has detached the WebView, which several tests
     * assert.
     */
    private WebView webView() {
        return activity.findViewById(R.id.BrowserSubviewWebView);
    }

    private ImageButton closeButton() {
        return activity.findViewById(R.id.BrowserSubviewCloseButton);
    }

    /**
     * Fires the started and finished callbacks with the last loaded URL, as a renderer would for a
     * page load.
     */
    private static void finishPage(WebView web_view) {
        ShadowWebView web = shadowOf(web_view);
        web.getWebViewClient().onPageStarted(web_view, web.getLastLoadedUrl(), null);
        web.getWebViewClient().onPageFinished(web_view, web.getLastLoadedUrl());
    }

    /**
     * Fails unless the data was passed as base64, then decodes it as UTF-8 for comparison with the
     * string given to loadHtml.
     */
    private static String html(ShadowWebView.LoadData load) {
        assertEquals("base64", load.encoding);
        return new String(Base64.decode(load.data, Base64.DEFAULT), StandardCharsets.UTF_8);
    }

    private static Rect rect(int left, int top, int right, int bottom) {
        Rect r = new Rect();
        r.marginLeft = left;
        r.marginTop = top;
        r.marginRight = right;
        r.marginBottom = bottom;
        return r;
    }

    /**
     * Only the URL and the main-frame flag vary; the rest are fixed answers for a plain GET with
     * no gesture or redirect.
     */
    private static WebResourceRequest request(String url, boolean main_frame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return main_frame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * The code is always ERROR_UNKNOWN, so only the description tells errors apart in the events.
     */
    private static WebResourceError error(String description) {
        return new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_UNKNOWN; }
            public CharSequence getDescription() { return description; }
        };
    }

    /**
     * A response with the given status, reason Error and no headers or body; the status becomes
     * the event's message.
     */
    private static WebResourceResponse response(int status) {
        return new WebResourceResponse("text/html", "utf-8", status, "Error", null, null);
    }
}
