/*
 * Loads four ErenPdfView views, from a local HTTP server and from a temporary file, including one
 * bad source of each kind. It checks that only the two real documents send onLoad, each with its
 * own page count.
 */
package net.renmevia.rmt.zlmy;

import static org.junit.Assert.assertEquals;

import com.github.barteksc.pdfviewer.PDFView;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class PdfViewTest extends AppTestBase {

    /**
     * Writes the PDF header, one page object per page with a 300 by 400 MediaBox, and the end
     * marker; pdf(3) gives three such objects.
     */
    static byte[] pdf(int pages) {
        StringBuilder s = new StringBuilder("%PDF-1.4\n");
        for (int i = 1; i <= pages; i++) {
            s.append(i).append(" 0 obj<</Type/Page/MediaBox[0 0 300 400]>>endobj\n");
        }
        return s.append("%%EOF").toString().getBytes();
    }

    @Test
    public void urlsFromHttpAndFileLoadWithOwnPageCountsAndBadOnesSendNoOnLoad() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when the URLs are built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            // Only /a.pdf gets a three-page PDF; any other path gets "<html>", which is not a PDF.
            byte[] b = x.getRequestURI().getPath().equals("/a.pdf") ? pdf(3) : "<html>".getBytes();
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        server.start();
        File file = File.createTempFile("doc", ".pdf");
        file.deleteOnExit();
        Files.write(file.toPath(), pdf(2));
        String host = "http://127.0.0.1:" + server.getAddress().getPort();
        // Sources in order: the HTTP PDF, the file PDF, an HTTP page that is no PDF, and a file
        // URL with x appended, naming a file that doesn't exist.
        String[] urls = {host + "/a.pdf", file.toURI().toString(), host + "/b.html", file.toURI() + "x"};
        PDFView[] views = new PDFView[4];
        for (int i = 0; i < 4; i++) {
            views[i] = js.createView("ErenPdfView");
            js.attach(views[i], 300, 500);
        }
        // Props are set only after all four views are attached.
        for (int i = 0; i < 4; i++) {
            js.setProps(views[i], "ErenPdfView", "url", urls[i]);
        }
        // Loads finish on other threads, so await polls until exactly two onLoad events are
        // recorded.
        await(() -> js.events("onLoad").size() == 2);
        Set<Object> tags = new HashSet<>();
        // call[2] is the first argument after the module and method names, the view's tag for
        // these events.
        js.events("onLoad").forEach(call -> tags.add(call[2]));
        assertEquals(new HashSet<>(Arrays.asList(views[0].getId(), views[1].getId())), tags);
        assertEquals(3, views[0].getPageCount());
        assertEquals(2, views[1].getPageCount());
        server.stop(0);
    }
}
