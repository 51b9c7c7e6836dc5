/*
 * Registers the library's native views and modules with React Native. The host app adds this
 * package, and React Native calls its two factory methods to get the view managers and native
 * modules. Each call builds new instances.
 */
package com.reactlibrary;

import android.text.ErenTextViewManager;
import android.text.ErenVirtualTextViewManager;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ErenKeyboardModule;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.views.modal.ErenFullSreenViewManager;
import com.facebook.react.views.swiperefresh.HorizontalSwipeRefreshLayoutManager;
import com.facebook.react.views.textinput.ErenTextInputManager;

import java.util.ArrayList;
import java.util.List;

import net.renmevia.ErenAsrManager;
import net.renmevia.ErenAsrModule;
import net.renmevia.WaveView.WaveViewManager;
import net.renmevia.fullSreenView.ErenScreenModule;
import net.renmevia.imageViewer.ImageViewerModule;
import net.renmevia.pdf.PdfViewManager;

public class RNErenLibraryPackage implements ReactPackage {

	public RNErenLibraryPackage() {}

	@Override
	public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
		List<ViewManager> list = new ArrayList<ViewManager>();
		list.add(new ErenTextInputManager());
		list.add(new ErenTextViewManager());
		list.add(new ErenVirtualTextViewManager());
		list.add(new ErenAsrManager());
		list.add(new ErenFullSreenViewManager());
		list.add(new HorizontalSwipeRefreshLayoutManager());
		list.add(new PdfViewManager());
		list.add(new WaveViewManager());
		return list;
	}

	@Override
	public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
		// Modules receive the React context. Constructing ErenSQLModule copies and opens its
		// database, so that file work happens each time this method runs.
		List<NativeModule> list = new ArrayList<NativeModule>();
		list.add(new ErenAsrModule(reactContext));
		list.add(new ErenKeyboardModule(reactContext));
		list.add(new ErenSQLModule(reactContext));
		list.add(new ImageViewerModule(reactContext));
		list.add(new ErenScreenModule(reactContext));
		return list;
	}

}
