// Stand-in for pdfium-android's com.shockwave.pdfium.PdfiumCore, the native PDF renderer under
// android-pdf-viewer, which can't load on a JVM. It reads the pages (the /Type /Page objects and
// their /MediaBox, in points) from the document's bytes, renders blank white pages, and throws on
// bytes that are not a PDF.
package com.shockwave.pdfium;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.shockwave.pdfium.util.Size;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PdfiumCore {
    private static final Pattern OBJECT = Pattern.compile("\\d+\\s+\\d+\\s+obj\\b(.*?)\\bendobj", Pattern.DOTALL);
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private static final String NUMBER = "\\s*(-?[\\d.]+)";
    private static final Pattern MEDIA_BOX = Pattern.compile("/MediaBox\\s*\\[" + NUMBER + NUMBER + NUMBER + NUMBER);

    public PdfiumCore(Context context) {
    }

    public PdfDocument newDocument(byte[] data, String password) throws IOException {
        String text = new String(data, StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF-")) {
            throw new IOException("File is not a PDF");
        }
        List<Size> pageSizes = new ArrayList<>();
        Matcher object = OBJECT.matcher(text);
        while (object.find()) {
            if (PAGE.matcher(object.group(1)).find()) {
                Matcher box = MEDIA_BOX.matcher(object.group(1));
                if (!box.find()) {
                    // Inherited from its /Pages parent: the document's first /MediaBox.
                    box = MEDIA_BOX.matcher(text);
                    if (!box.find()) {
                        throw new IOException("Page without a /MediaBox");
                    }
                }
                pageSizes.add(new Size(Math.round(Float.parseFloat(box.group(3)) - Float.parseFloat(box.group(1))),
                        Math.round(Float.parseFloat(box.group(4)) - Float.parseFloat(box.group(2)))));
            }
        }
        if (pageSizes.isEmpty()) {
            throw new IOException("PDF has no pages");
        }
        return new PdfDocument(pageSizes);
    }

    public int getPageCount(PdfDocument doc) {
        return doc.pageSizes.size();
    }

    public Size getPageSize(PdfDocument doc, int index) {
        return doc.pageSizes.get(index);
    }

    /** The page's index is its handle; an index past the last page throws. */
    public long openPage(PdfDocument doc, int pageIndex) {
        doc.pageSizes.get(pageIndex);
        return pageIndex;
    }

    /** Pages are drawn blank: the bitmap is filled white. */
    public void renderPageBitmap(PdfDocument doc, Bitmap bitmap, int pageIndex, int startX, int startY,
                                 int drawSizeX, int drawSizeY, boolean renderAnnot) {
        bitmap.eraseColor(Color.WHITE);
    }

    public void closeDocument(PdfDocument doc) {
        doc.pageSizes.clear();
    }
}
