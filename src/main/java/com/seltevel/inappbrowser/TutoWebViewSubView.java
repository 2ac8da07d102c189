/*
 * Embeds one WebView panel, identified by a numeric subview id, into the activity's content view
 * and reports its page lifecycle, errors, JavaScript results and close-button taps through
 * EventDispatcher's static listener. The views are inflated lazily on the first show(); URL, HTML
 * and close-button image requests that arrive earlier are parked in fields and applied then.
 * Public methods may be called from any thread, but every view change is posted with
 * runOnUiThread, so state such as isOpen changes only after the posted work runs. hide() either
 * pauses and detaches the panel or, if no page finished loading, destroys the WebView so the next
 * show() rebuilds it and loads its page again.
 */
package com.seltevel.inappbrowser;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.http.SslError;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.seltevel.inappbrowser.data.DisplayOptions;
import com.seltevel.inappbrowser.data.JavascriptBridge;
import com.seltevel.inappbrowser.data.Rect;
import com.seltevel.inappbrowser.unity.EventDispatcher;

import java.nio.charset.StandardCharsets;

/**
 * Manages a single subview WebView instance.
 * WebView operations are posted to the UI thread.
 * Posts events back via EventDispatcher.
 */
public class TutoWebViewSubView {
	private static final String TAG = "TutoInAppBrowser";

	/**
	 * Tags every log line and is passed as the first argument of each dispatched event so the
	 * listener can tell subviews apart.
	 */
	private final int subviewId;
	private final Activity parent_activity;
	/**
	 * The activity's android.R.id.content frame; the panel is added to and removed from it
	 * directly.
	 */
	private final ViewGroup root_view;

	private View view_panel;
	private WebView web_view;
	private ImageButton close_button;

	private boolean initialized = false;
	/**
	 * Set true only at the end of the posted show() work and false by hide() and destroyWebView(),
	 * so it lags the public calls by one UI-thread hop.
	 */
	private boolean isOpen;
	private String openUrl = null;
	private String openHtml = null;
	/**
	 * The page of the last destroyed WebView; the next show() loads it when no URL or HTML is
	 * pending, so a panel hidden mid-load or left by a dead renderer does not come back blank.
	 */
	private String reopenUrl = null;

	private DisplayOptions display_options = DisplayOptions.getDefault();
	/**
	 * Holds the latest image set before the close button exists; initLayout() applies it once and
	 * clears it, and a later call overwrites an earlier one.
	 */
	private byte[] pending_close_button_image = null;

	// Tracks whether the current page load completed (onPageFinished fired).
	// Initialised false so that a page that never finishes loading causes the
	// WebView to be destroyed when the subview is hidden.
	private boolean pageLoadedSuccessfully = false;

	public TutoWebViewSubView(Activity parent_activity, int subview_id) {
		this.parent_activity = parent_activity;
		this.subviewId = subview_id;
		this.root_view = parent_activity.findViewById(android.R.id.content);
		isOpen = false;
	}

	/**
	 * The flag is set before any view is built, so repeat calls from show() return at once until
	 * destroyWebView() resets it. With a null root, LayoutInflater ignores the attach flag and
	 * returns the inflated panel itself.
	 */
	private void initLayout() {
		if (initialized) return;
		initialized = true;
		LayoutInflater layout_inflater = parent_activity.getLayoutInflater();
		view_panel = layout_inflater.inflate(R.layout.browser_subview, null /*root*/, true);
		web_view = view_panel.findViewById(R.id.BrowserSubviewWebView);
		close_button = view_panel.findViewById(R.id.BrowserSubviewCloseButton);
		close_button.setOnClickListener(v -> onCloseButtonTapped());

		// Apply any pending image
		if (pending_close_button_image != null) {
			applyCloseButtonImage(pending_close_button_image);
			pending_close_button_image = null;
		}

		setWebClient();
	}

	private void setWebClient() {
		if (web_view == null) {
			Log.e(TAG, "setWebClient: web view is null for subview " + subviewId);
			return;
		}
		// Turns off remote debugging of WebView contents; this static call affects every WebView
		// in the process.
		WebView.setWebContentsDebuggingEnabled(false);

		// Configure the settings and log the User-Agent.
		WebSettings ws = configureWebSettings();
		Log.d(TAG, "subview " + subviewId + " userAgent: " + ws.getUserAgentString());

		web_view.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				Log.d(TAG, "subview " + subviewId + " progress: " + newProgress + "%");
			}
			// Returning true marks the message as handled, so it appears only in this class's log
			// line.
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
				Log.d(TAG, "subview " + subviewId + " JS [" + consoleMessage.messageLevel() + "] "
					+ consoleMessage.message()
					+ " (" + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber() + ")");
				return true;
			}
		});

		web_view.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				// WebResourceRequest.isRedirect() exists only from API 24, so older devices log
				// the URL without it.
				String redirectNote = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
					? " isRedirect=" + request.isRedirect() : "";
				Log.d(TAG, "subview " + subviewId + " shouldOverrideUrlLoading: "
					+ request.getUrl() + redirectNote);
				return false; // let the WebView handle the navigation
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// A hide() that arrives after this point and before onPageFinished takes the
				// destroy path in hide().
				pageLoadedSuccessfully = false; // reset; will be set true on finish
				Log.d(TAG, "subview " + subviewId + " onPageStarted: " + url);
				dispatchSubviewEvent("OnSubviewStartedLoading", url, null);
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				pageLoadedSuccessfully = true;
				Log.d(TAG, "subview " + subviewId + " onPageFinished: " + url);
				dispatchSubviewEvent("OnSubviewFinishedLoading", url, null);
			}
			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				super.onReceivedError(view, request, error);
				Log.e(TAG, "subview " + subviewId + " onReceivedError ["
					+ error.getErrorCode() + "]: " + error.getDescription()
					+ " — url: " + request.getUrl()
					+ " isMainFrame=" + request.isForMainFrame());
				// Sub-resource failures such as images or scripts are only logged; only a
				// main-frame failure reaches the listener, with the error description as the
				// message.
				if (request.isForMainFrame()) {
					dispatchSubviewEvent("OnSubviewFinishedLoadingWithError",
						request.getUrl().toString(), error.getDescription().toString());
				}
			}
			@Override
			public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
				super.onReceivedHttpError(view, request, errorResponse);
				Log.e(TAG, "subview " + subviewId + " onReceivedHttpError ["
					+ errorResponse.getStatusCode() + "]: " + request.getUrl()
					+ " isMainFrame=" + request.isForMainFrame());
				// Reported as OnSubviewHttpResponse with the status code as a string, for example
				// "404", and again only for the main frame.
				if (request.isForMainFrame()) {
					dispatchSubviewEvent("OnSubviewHttpResponse",
						request.getUrl().toString(), String.valueOf(errorResponse.getStatusCode()));
				}
			}
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				Log.e(TAG, "subview " + subviewId + " onReceivedSslError ["
					+ error.getPrimaryError() + "]: " + error.getUrl());
				// Cancelling aborts the load instead of proceeding past the certificate error.
				handler.cancel();
			}
			public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
				Log.e(TAG, "subview " + subviewId + " onRenderProcessGone"
					+ " didCrash=" + detail.didCrash()
					+ " priority=" + detail.rendererPriorityAtExit());
				// Returning true keeps the app alive after the renderer is gone; the dead WebView is
				// destroyed so the next show() builds a new one.
				destroyWebView();
				return true;
			}
		});

		// Exposes a JavascriptBridge object to page scripts as window.jsinterface.
		web_view.addJavascriptInterface(new JavascriptBridge(), "jsinterface");

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Important renderer priority, waived while the WebView is not visible.
			web_view.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, true);
		}
		web_view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
	}

	private WebSettings configureWebSettings() {
		WebSettings webSettings = web_view.getSettings();
		webSettings.setAllowUniversalAccessFromFileURLs(false);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setMediaPlaybackRequiresUserGesture(false);
		webSettings.setAllowFileAccessFromFileURLs(false);
		webSettings.setDefaultTextEncodingName("utf-8");
		webSettings.setDisplayZoomControls(false);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setAllowContentAccess(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setDatabaseEnabled(true);
		webSettings.setAllowFileAccess(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setSupportZoom(true);
		return webSettings;
	}

	/**
	 * Events are dropped without notice while no listener is registered.
	 */
	private void dispatchSubviewEvent(String event, String url, String message) {
		if (EventDispatcher.event_listener != null) {
			EventDispatcher.event_listener.onSubviewEvent(subviewId, event, url, message);
		}
	}

	/**
	 * Runs on the UI thread and does nothing if no WebView exists by then. The callback receives the
	 * result of the last expression as a JSON string, which is sent in the url slot of the event.
	 */
	public void executeJs(String js_code) {
		parent_activity.runOnUiThread(() -> {
			if (web_view == null) return;
			web_view.evaluateJavascript(js_code, s -> {
				dispatchSubviewEvent("OnSubviewJSCallback", s, null);
			});
		});
	}

	/**
	 * clear_cache only matters on the normal path: when the destroy guard fires, the cache is not
	 * cleared and the WebView is not paused, because it is discarded.
	 */
	public void hide(boolean clear_cache) {
		parent_activity.runOnUiThread(() -> {
			// Corrupt-page guard: if the page never finished loading,
			// destroy the WebView entirely so the next show() starts from scratch.
			if (!pageLoadedSuccessfully && initialized) {
				Log.w(TAG, "subview " + subviewId + " hide: page never loaded, destroying WebView to free memory");
				destroyWebView();
				return;
			}

			if (clear_cache && web_view != null) doClearCache();
			// Pause the WebView while hidden.
			if (web_view != null) web_view.onPause();
			root_view.removeView(view_panel);
			isOpen = false;
		});
	}

	/**
	 * Fully destroys the WebView and resets state so subsequent show() calls
	 * perform a fresh WebView initialization. Must be called on the UI thread.
	 * No event is dispatched here.
	 */
	private void destroyWebView() {
		// The panel is detached before the WebView is destroyed, and loading is stopped first so
		// no callbacks arrive on a destroyed view.
		if (view_panel != null) {
			root_view.removeView(view_panel);
		}
		if (web_view != null) {
			reopenUrl = web_view.getUrl();
			web_view.stopLoading();
			web_view.destroy();
			web_view = null;
		}
		view_panel = null;
		close_button = null;
		// Resetting the flag makes the next initLayout() inflate a fresh panel and WebView.
		initialized = false;
		pageLoadedSuccessfully = false;
		isOpen = false;
	}

	public void resizeOnMainThread(Rect r) {
		parent_activity.runOnUiThread(() -> resize(r));
	}

	public void show(Rect r) {
		Log.d(TAG, "subview " + subviewId + " show, openUrl=" + openUrl
			+ " openHtml=" + (openHtml != null ? "(html)" : "null"));
		// The rectangle is printed on the caller's thread before the UI work is posted.
		r.print();
		parent_activity.runOnUiThread(() -> {
			// True when the panel was built earlier and is not currently shown, which is the only
			// case in which a reshow with nothing pending reloads the WebView's own page.
			boolean wasHidden = initialized && !isOpen;
			initLayout();
			resize(r);
			// A pending URL takes precedence over pending HTML, and each one is cleared once it is
			// loaded.
			if (openUrl != null) {
				web_view.loadUrl(openUrl);
				openUrl = null;
			} else if (openHtml != null) {
				loadHtmlData(openHtml);
				openHtml = null;
			} else if (wasHidden) {
				// Reshow with no pending URL/HTML: reload so the page isn't left blank
				Log.d(TAG, "subview " + subviewId + " reshow: reloading page");
				web_view.reload();
			} else if (reopenUrl != null) {
				web_view.loadUrl(reopenUrl);
			}
			reopenUrl = null;
			// A show() while the panel is already attached only moves it.
			if (view_panel.getParent() == null) root_view.addView(view_panel);
			// Resume the WebView after it was paused on hide.
			web_view.onResume();
			// Visibility comes from the display options current at show time, so options set while
			// hidden take effect here.
			close_button.setVisibility(display_options.subview_close_button_enabled
				? View.VISIBLE : View.GONE);
			isOpen = true;
		});
	}

	/**
	 * Must run on the UI thread after initLayout(), because web_view is dereferenced without a
	 * check. The WebView's margins come straight from the rectangle, and the close button's
	 * margins are measured from the same edges plus an offset.
	 */
	private void resize(Rect r) {
		RelativeLayout.LayoutParams webParams = (RelativeLayout.LayoutParams) web_view.getLayoutParams();
		if (webParams != null) {
			webParams.leftMargin   = r.marginLeft;
			webParams.rightMargin  = r.marginRight;
			webParams.topMargin    = r.marginTop;
			webParams.bottomMargin = r.marginBottom;
			web_view.setLayoutParams(webParams);
		}

		if (close_button != null) {
			RelativeLayout.LayoutParams btnParams = (RelativeLayout.LayoutParams) close_button.getLayoutParams();
			if (btnParams != null) {
				// Bit 0 selects the bottom edge and bit 1 the right edge. For example, anchor 3
				// with marginBottom 20, offset_y 10, marginRight 15 and offset_x 5 gives a bottom
				// margin of 30 and a right margin of 20.
				boolean anchor_bottom = (display_options.subview_close_button_anchor & 1) != 0;
				boolean anchor_right  = (display_options.subview_close_button_anchor & 2) != 0;

				if (anchor_bottom) {
					btnParams.topMargin    = 0;
					btnParams.bottomMargin = r.marginBottom + display_options.subview_close_button_offset_y;
					// The opposite rule is removed first; with both ALIGN_PARENT_TOP and
					// ALIGN_PARENT_BOTTOM set, RelativeLayout would stretch the button between the
					// two edges.
					btnParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
					btnParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				} else {
					btnParams.bottomMargin = 0;
					btnParams.topMargin    = r.marginTop + display_options.subview_close_button_offset_y;
					btnParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					btnParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				}

				if (anchor_right) {
					btnParams.leftMargin  = 0;
					btnParams.rightMargin = r.marginRight + display_options.subview_close_button_offset_x;
					btnParams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
					btnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				} else {
					btnParams.rightMargin = 0;
					btnParams.leftMargin  = r.marginLeft + display_options.subview_close_button_offset_x;
					btnParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					btnParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				}

				// Apply custom pixel size if set
				if (display_options.subview_close_button_width > 0) {
					btnParams.width  = display_options.subview_close_button_width;
					btnParams.height = display_options.subview_close_button_height;
				}

				close_button.setLayoutParams(btnParams);
			}
		}
	}

	public void setDisplayOptions(DisplayOptions options) {
		// The field is replaced on the calling thread, while anchors and offsets are applied only
		// by the next resize() or show().
		this.display_options = options;
		// Button visibility is applied in show(), not here.
		// Apply custom size to the view if already initialized
		if (close_button != null && options.subview_close_button_width > 0) {
			parent_activity.runOnUiThread(() -> {
				RelativeLayout.LayoutParams btnParams =
					(RelativeLayout.LayoutParams) close_button.getLayoutParams();
				if (btnParams != null) {
					btnParams.width  = options.subview_close_button_width;
					btnParams.height = options.subview_close_button_height;
					close_button.setLayoutParams(btnParams);
				}
			});
		}
	}

	/**
	 * Null or empty data is ignored. Before the first show(), or after the WebView has been
	 * destroyed, the bytes are stored for initLayout() instead of being posted.
	 */
	public void setCloseButtonImage(byte[] image_data) {
		if (image_data == null || image_data.length == 0) return;
		if (close_button != null) {
			parent_activity.runOnUiThread(() -> applyCloseButtonImage(image_data));
		} else {
			pending_close_button_image = image_data;
		}
	}

	private void applyCloseButtonImage(byte[] image_data) {
		// Undecodable bytes yield null and leave the current image in place.
		Bitmap bmp = BitmapFactory.decodeByteArray(image_data, 0, image_data.length);
		if (bmp != null) {
			close_button.setImageBitmap(bmp);
		}
	}

	/**
	 * Does nothing before the button exists; show() later sets visibility from the display options
	 * again.
	 */
	public void showCloseButton() {
		if (close_button == null) return;
		parent_activity.runOnUiThread(() -> close_button.setVisibility(View.VISIBLE));
	}

	public void hideCloseButton() {
		if (close_button == null) return;
		parent_activity.runOnUiThread(() -> close_button.setVisibility(View.GONE));
	}

	private void onCloseButtonTapped() {
		dispatchSubviewEvent("OnSubviewCloseButtonTapped", null, null);
	}

	/**
	 * Before the WebView exists, the HTML is stored and loaded by show(); a second call overwrites
	 * the first.
	 */
	public void loadHtml(String html) {
		Log.d(TAG, "subview " + subviewId + " loadHtml length=" + (html != null ? html.length() : 0));
		if (web_view != null) {
			parent_activity.runOnUiThread(() -> loadHtmlData(html));
		} else {
			openHtml = html;
		}
	}

	/**
	 * loadData() reads data that is not base64 as a URL-encoded data URL, where '#' ends the page
	 * and '%' starts an escape, so the HTML goes as base64 of its UTF-8 bytes; null loads empty.
	 */
	private void loadHtmlData(String html) {
		byte[] bytes = html != null ? html.getBytes(StandardCharsets.UTF_8) : new byte[0];
		web_view.loadData(Base64.encodeToString(bytes, Base64.NO_WRAP), "text/html; charset=utf-8", "base64");
	}

	/**
	 * The same deferral as loadHtml(): without a WebView, only the last URL is kept, for show() to
	 * load.
	 */
	public void loadUrl(String url) {
		Log.d(TAG, "subview " + subviewId + " loadUrl: " + url);
		if (web_view != null) {
			parent_activity.runOnUiThread(() -> web_view.loadUrl(url));
		} else {
			openUrl = url;
		}
	}

	public void clearCache() {
		if (web_view == null) return;
		parent_activity.runOnUiThread(this::doClearCache);
	}

	private void doClearCache() {
		// Clears back/forward history, saved form data and the cache; passing true to clearCache
		// also deletes the disk cache files.
		web_view.clearHistory();
		web_view.clearFormData();
		web_view.clearCache(true);
	}

	/**
	 * Reflects the last completed UI-thread update, so it can still return false right after
	 * show() returns.
	 */
	public boolean isVisible() {
		return isOpen;
	}
}
