/*
 * Exposes a PDF viewer as a React Native view component. React creates each view through
 * createViewInstance, and the url prop starts a background thread that opens the URL as a stream
 * and passes it to the view's loader. When loading finishes, a direct onLoad event is sent to
 * JavaScript for that view's id. One pdfView field is shared by every view this manager creates,
 * and the load callback points it at the view that just finished before loadComplete reads it.
 * Page change and page error callbacks are registered but do nothing.
 */
package net.renmevia.pdf;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import javax.annotation.Nullable;

public class PdfViewManager extends SimpleViewManager<PDFView> implements OnPageChangeListener, OnLoadCompleteListener, OnPageErrorListener {

    private PDFView pdfView;

    @Override
    @Nullable
    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        // Each event name is registered as a direct event whose JavaScript prop has the same name,
        // so EVENT_ON_LOAD maps to a registrationName of onLoad.
        MapBuilder.Builder builder = MapBuilder.builder();
        for (String event : Events) {
            builder.put(event, MapBuilder.of("registrationName", event));
        }
        return builder.build();
    }

    /**
     * Sends onLoad with no payload for the view held in pdfView, using that view's context as a
     * ReactContext to reach the event emitter; the page count is not passed on.
     */
    @Override
    public void loadComplete(int nbPages) {
        ((ReactContext) pdfView.getContext()).getJSModule(RCTEventEmitter.class).receiveEvent(
                pdfView.getId(),
                EVENT_ON_LOAD,
                null);
    }

    @Override
    public void onPageChanged(int page, int pageCount) {

    }

    @Override
    public void onPageError(int page, Throwable e) {

    }

    @NonNull
    @Override
    protected PDFView createViewInstance(@NonNull ThemedReactContext reactContext) {
        // Overwrites the shared field with the newest view; the load callback in setUrl resets it
        // before each load event.
        pdfView = new PDFView(reactContext, null);
        return pdfView;
    }

    @ReactProp(name = "url")
    public void setUrl(PDFView pdfView, String url) {
        // Opening the URL is blocking network I/O, so it runs on its own thread; any failure to
        // open or configure is only printed, and no event is sent.
        Thread pdfload = new Thread(() -> {
            try {
                InputStream inputStream = new URL(url).openStream();
                PDFView.Configurator configurator = pdfView.fromStream(inputStream);
                configurator.onPageChange(this);
                // One manager serves every view: loadComplete reports the view that loaded.
                configurator.onLoad(nbPages -> {
                    this.pdfView = pdfView;
                    loadComplete(nbPages);
                });
                configurator.onPageError(this);
                configurator.load();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        pdfload.start();
    }

    @NonNull
    @Override
    public String getName() {
        // Name under which JavaScript looks up this native view component.
        return "ErenPdfView";
    }

    @interface VideoEvents {
    }

    /**
     * Used both as the event key sent from loadComplete and as the JavaScript prop registered in
     * getExportedCustomDirectEventTypeConstants.
     */
    private static final String EVENT_ON_LOAD = "onLoad";

    // Event Types

    static final String[] Events = {
            EVENT_ON_LOAD,
    };
}
