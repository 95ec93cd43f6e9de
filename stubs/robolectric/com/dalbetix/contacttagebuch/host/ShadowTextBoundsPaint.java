/*
 * Stand-in for the Android platform's text measuring behind Paint.getTextBounds, which
 * Robolectric's legacy graphics leaves empty (0 by 0), so that text laid out line by line, as the
 * PDF report is, gets its real line height. The bounds come from the metrics of the font that
 * ShadowPdfDocument writes the text in. Registered in src/test/resources/robolectric.properties.
 */
package com.dalbetix.contacttagebuch.host;

import android.graphics.Paint;
import android.graphics.Rect;

import org.apache.fontbox.afm.CharMetric;
import org.apache.fontbox.afm.FontMetrics;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.font.encoding.GlyphList;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowPaint;

@Implements(Paint.class)
public class ShadowTextBoundsPaint extends ShadowPaint {
    @RealObject
    private Paint realPaint;

    @Implementation
    protected void getTextBounds(String text, int start, int end, Rect bounds) {
        FontMetrics metrics = Standard14Fonts.getAFM(ShadowPdfDocument.FONT.getName());
        float width = 0;
        float top = 0;
        float bottom = 0;
        for (char c : text.substring(start, end).toCharArray()) {
            String glyph = GlyphList.getAdobeGlyphList().codePointToName(c);
            for (CharMetric metric : metrics.getCharMetrics()) {
                if (metric.getName().equals(glyph)) {
                    width += metric.getWx();
                    top = Math.max(top, metric.getBoundingBox().getUpperRightY());
                    bottom = Math.min(bottom, metric.getBoundingBox().getLowerLeftY());
                }
            }
        }
        // Font units are thousandths of the text size; Android's y grows downwards.
        float scale = realPaint.getTextSize() / 1000;
        bounds.set(0, (int) Math.floor(-top * scale), (int) Math.ceil(width * scale),
                (int) Math.ceil(-bottom * scale));
    }
}
