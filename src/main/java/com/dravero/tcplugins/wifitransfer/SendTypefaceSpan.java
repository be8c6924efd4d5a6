/*
 * Text span that draws and measures text with a given typeface. It fakes bold or italic when the
 * paint's previous typeface had that style but the new one lacks it.
 */
package com.dravero.tcplugins.wifitransfer;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

class SendTypefaceSpan extends MetricAffectingSpan {
    final WifiSendActivity activity;
    Typeface typeface;

    SendTypefaceSpan(WifiSendActivity activity, Typeface typeface) {
        super();
        this.activity = activity;
        this.typeface = typeface;
    }

    private void applyTypeface(Paint paint, Typeface newTypeface) {
        Typeface oldTypeface = paint.getTypeface();
        int oldStyle = (oldTypeface == null) ? 0 : oldTypeface.getStyle();
        // These are the style bits set before but missing from the new face. For example, an old
        // BOLD_ITALIC face with a plain new face gives both fake bold and a -0.25 skew.
        int fakeStyle = oldStyle & (~newTypeface.getStyle());
        if ((fakeStyle & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }

        if ((fakeStyle & Typeface.ITALIC) != 0) {
            paint.setTextSkewX(-0.25f);
        }

        paint.setTypeface(newTypeface);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        applyTypeface(ds, this.typeface);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        applyTypeface(paint, this.typeface);
    }
}
