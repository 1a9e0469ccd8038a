/*
 * A plain CheckBox whose only constructor is the one that layout inflation calls with XML
 * attributes.
 */
package com.quavidex.crobot.customerview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

/** The on/off switch of the reservation screen. */
public class CheckBoxButton extends CheckBox {
    public CheckBoxButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
