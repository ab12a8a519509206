/*
 * Stand-in for the Google Pay API's PayButton (com.google.android.gms.wallet.button), which no
 * registry serves: a plain placeholder button with a word on it, dark or light by its theme, its
 * corners rounded by the options' radius in pixels.
 */
package com.google.android.gms.wallet.button;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.Button;

public class PayButton extends Button {
    private static final int THEME_LIGHT = 2;

    public PayButton(final Context context) {
        super(context);
    }

    /**
     * Ignores buttonType, which picks the real button's label, and also ignores the allowed
     * payment methods.
     */
    public void initialize(final ButtonOptions buttonOptions) {
        final boolean light = buttonOptions.buttonTheme == THEME_LIGHT;
        setText("Pay");
        setTextColor(light ? Color.BLACK : Color.WHITE);
        final GradientDrawable background = new GradientDrawable();
        background.setColor(light ? Color.WHITE : Color.BLACK);
        background.setCornerRadius(buttonOptions.cornerRadius);
        setBackground(background);
    }
}
