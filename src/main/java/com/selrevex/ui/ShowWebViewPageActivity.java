/*
 * Shows the privacy policy page bundled in the app's raw resources inside a WebView. Pressing back
 * first asks ContactsListFragment to save its scroll position, then lets the default handling
 * close this screen.
 */
package com.selrevex.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;

public class ShowWebViewPageActivity extends Activity
{
	private static WebView mWebView;
	private static Activity mActivity;
	private static Context mContext;
	private boolean isSearchResultView = false;

	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);
		mContext = getApplicationContext();
		mActivity = this;
		mWebView = (WebView) findViewById(R.id.webview);
		mWebView.loadUrl("file:///android_res/raw/callbuddyprivacypolicy.htm");
	}

	@Override
	public void onBackPressed ()
	{
		ContactsListFragment.saveScrollPosition();
		super.onBackPressed();
	}
}
