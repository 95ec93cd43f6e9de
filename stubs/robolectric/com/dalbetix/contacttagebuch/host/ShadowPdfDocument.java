/*
 * Stand-in for the Android platform's PDF writer (android.graphics.pdf.PdfDocument), whose native
 * part Robolectric lacks. It hands each page a canvas, keeps the text that the app draws on it with
 * its place, and writeTo writes a real PDF of those pages with PDFBox. What the pages say, their
 * order and their breaks are the app's own. Registered for every Robolectric run in
 * src/test/resources/robolectric.properties.
 */
package com.dalbetix.contacttagebuch.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    /** The serif face that the report's paints ask for, as one of PDF's base fonts. */
    static final Standard14Fonts.FontName FONT = Standard14Fonts.FontName.TIMES_ROMAN;

    private static final AtomicLong nextHandle = new AtomicLong(1);

    @RealObject
    private PdfDocument realDocument;

    private final List<FinishedPage> pages = new ArrayList<>();

    private static class FinishedPage {
        final int width;
        final int height;
        final List<ShadowCanvas.TextHistoryEvent> texts = new ArrayList<>();

        FinishedPage(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    @Implementation
    protected long nativeCreateDocument() {
        return nextHandle.getAndIncrement();
    }

    @Implementation
    protected static long nativeStartPage(long document, int pageWidth, int pageHeight,
            int contentLeft, int contentTop, int contentRight, int contentBottom) {
        // The page's canvas is one of Robolectric's own, which the page releases when it finishes.
        return ReflectionHelpers.callStaticMethod(Canvas.class, "nInitRaster",
                ReflectionHelpers.ClassParameter.from(long.class, 0L));
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        Canvas canvas = page.getCanvas();
        reflector(PdfDocumentReflector.class, realDocument).finishPage(page);
        ShadowCanvas drawn = Shadow.extract(canvas);
        FinishedPage finished = new FinishedPage(page.getInfo().getPageWidth(), page.getInfo().getPageHeight());
        for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
            finished.texts.add(drawn.getDrawnTextEvent(i));
        }
        pages.add(finished);
    }

    @Implementation
    protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) throws IOException {
        try (PDDocument pdf = new PDDocument()) {
            PDType1Font font = new PDType1Font(FONT);
            for (FinishedPage page : pages) {
                PDPage pdfPage = new PDPage(new PDRectangle(page.width, page.height));
                pdf.addPage(pdfPage);
                try (PDPageContentStream content = new PDPageContentStream(pdf, pdfPage)) {
                    for (ShadowCanvas.TextHistoryEvent text : page.texts) {
                        content.beginText();
                        content.setFont(font, text.paint.getTextSize());
                        // Android counts y down from the top of the page, PDF up from its bottom.
                        content.newLineAtOffset(text.x, page.height - text.y);
                        content.showText(encodable(font, text.text));
                        content.endText();
                    }
                }
            }
            pdf.save(out);
        }
    }

    /** The text without the characters that the font has no glyph for, such as line breaks. */
    private static String encodable(PDType1Font font, String text) {
        StringBuilder kept = new StringBuilder();
        text.codePoints().forEach(c -> {
            String character = new String(Character.toChars(c));
            try {
                font.encode(character);
                kept.append(character);
            } catch (IOException | IllegalArgumentException e) {
                // left out
            }
        });
        return kept.toString();
    }

    @ForType(PdfDocument.class)
    interface PdfDocumentReflector {
        @Direct
        void finishPage(PdfDocument.Page page);
    }
}
