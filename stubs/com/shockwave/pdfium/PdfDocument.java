// Stand-in for pdfium-android's com.shockwave.pdfium.PdfDocument (an open document): it holds the
// page sizes PdfiumCore read from the document's bytes.
package com.shockwave.pdfium;

import com.shockwave.pdfium.util.Size;

import java.util.List;

public class PdfDocument {
    final List<Size> pageSizes;

    PdfDocument(List<Size> pageSizes) {
        this.pageSizes = pageSizes;
    }
}
