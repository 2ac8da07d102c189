/*
 * The object that the panel exposes to page scripts as window.jsinterface. Nothing calls a method
 * of it yet, so it has none.
 */
package com.seltevel.inappbrowser.data;

public class JavascriptBridge {
}
