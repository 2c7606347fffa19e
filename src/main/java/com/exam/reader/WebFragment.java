/*
 * Shows one chapter page in a UIWebView and highlights the current search text in it. loadContent
 * stores the chapter's file URI, which is loaded at once if the view exists or later in
 * onCreateView. The static listener and searchText are shared by all instances. ReaderActivity
 * sets them, and each instance reads them when its view is built or a page finishes loading.
 * JavaScript alerts are also shown as toasts.
 */
package com.exam.reader;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.exam.reader.adapter.ChapterAdapter;

import java.io.IOException;
import java.io.InputStream;

import lib.custom.widget.webview.UIWebView;

public class WebFragment extends Fragment {
	private UIWebView _webView;
	public String    _url = null;

	/**
	 * The listener is attached once per view in onCreateView, so a later change only reaches views
	 * created afterwards.
	 */
	public static View.OnClickListener listener = null;
	public static String searchText = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_web, container, false);

		_webView = (UIWebView) v.findViewById(R.id.webView);
		_webView.setLongClickable(true);
		_webView.setOnClickListener(listener);

		WebSettings webSettings = _webView.getSettings();
		webSettings.setJavaScriptEnabled(true);

		// This runs after every finished load, so the highlight is applied again each time a page
		// loads.
		_webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if(searchText != null) {
					// Escape for use inside a single-quoted JavaScript string literal
					String escaped = searchText.replace("\\", "\\\\").replace("'", "\\'")
							.replace("\n", "\\n").replace("\r", "\\r");
					runJavaScript(view, "uiWebview_HighlightAllOccurencesOfString('" + escaped + "')");
				}
			}
		});
		_webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
				// Returning false leaves the WebView's default alert handling in place, in
				// addition to the toast.
				return false;
			}
		});

		if (_url != null) {
			_webView.loadUrl(_url);
		}

		return v;
	}

	public void loadContent(ChapterAdapter.Chapter section, ChapterAdapter.Chapter chapter) {
		// toASCIIString percent-encodes characters outside ASCII in the path, such as non-Latin
		// file names.
		_url = chapter.file.toURI().toASCIIString();
		if(_webView != null) {
			_webView.loadUrl(_url);
		}
	}

	/**
	 * On KitKat and later, the search script from the assets is evaluated in _webView before the
	 * call. On older versions, only the call itself is run.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public void runJavaScript(WebView webView, String js) {
		if(webView == null) return;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			String baseJS = null;
			InputStream in = null;
			try {
				in = getActivity().getAssets().open("UIWebViewSearch.js");
				int size = in.available();
				byte[] buffer = new byte[size];
				in.read(buffer);
				baseJS = new String(buffer);
			} catch(IOException e) {
				Log.e("WebFragment", "load UIWebViewSearch.js error: " + e.getMessage());
			} finally {
				if(in != null) {
					try {
						in.close();
					} catch(IOException e) {
						Log.e("WebFragment", "load UIWebViewSearch.js error: (can't close InputStream) " + e.getMessage());
					}
				}
			}
			_webView.evaluateJavascript(baseJS, null);
		}
		// A javascript: URL runs the call in the page that is currently loaded.
		webView.loadUrl("javascript:" + js);
	}
}
