/*
 * Bundles display settings as public, mutable fields; getDefault supplies a baseline and clone
 * copies every field, falling back to that baseline.
 */
package com.seltevel.inappbrowser.data;

import java.io.Serializable;

public class DisplayOptions implements Cloneable, Serializable {
    public boolean navigation_enabled;
    public boolean input_html_tags_enabled;
    public boolean subview_close_button_enabled;
    public int subview_close_button_width;
    public int subview_close_button_height;
    public int subview_close_button_anchor;
    public int subview_close_button_offset_x;
    public int subview_close_button_offset_y;

    /**
     * Fields not set here keep Java's zero defaults, so the close button is disabled with zero
     * size, anchor and offsets.
     */
    public static DisplayOptions getDefault() {
        DisplayOptions display_options = new DisplayOptions();
        display_options.navigation_enabled = false;
        display_options.input_html_tags_enabled = false;
        return display_options;
    }

    public DisplayOptions clone() {
        try {
            // All fields are primitives, so the field-by-field copy fully separates the clone from
            // the original.
            return (DisplayOptions) super.clone();
        } catch (CloneNotSupportedException e) {
            // The fallback discards the caller's values and returns defaults rather than a copy.
            return DisplayOptions.getDefault();
        }
    }
}
