/*
 * Hosts a WebView in an action-bar activity and picks what to load at start: an asset page named
 * by an intent extra, then saved state, then a URL from resources. Load progress flows from
 * ChromeClient into progressPending and the refresh item's spinner. The lifecycle callbacks pass
 * pause and resume to the WebView by reflection and start or stop cookie syncing. Cookie syncing
 * needs onCreate to create the CookieSyncManager before onPause or onResume call getInstance. The
 * back key steps through the WebView's history before it leaves the activity.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Web view activity. Both DOM storage and the local database storage are enabled, the database
 * being kept in the app's databases directory.
 */
@SuppressLint("SetJavaScriptEnabled")
public class Facebook38040 extends SherlockActivity {
	/**
	 * Static, so one instance is shared by every instance of this activity.
	 */
	private static HomeUpChecker iconLoader = new HomeUpChecker();
		
	WebView webView;
	
	/**
	 * -1 means no theme chosen yet; onCreate then asks ActionBarHelper for one.
	 */
	int themeId = -1;
	
	private MenuItem refreshItem;
	
	private int pendingIndex = -1;
	boolean hasUpdates = false;
	/**
	 * Remembers that a page is loading when the menu does not exist yet, so onCreateOptionsMenu
	 * can show the spinner once refreshItem is set.
	 */
	boolean progressPending = false;
	
	/**
	 * Stays false here, so the geolocation setting in onCreate is skipped.
	 */
	boolean geolocationEnabled = false;

	/**
	 * Drives four settings together: zoom controls, zoom support, overview mode and wide viewport.
	 */
	private boolean zoomEnabled = true;
	
	/*
	 * Helpers.
	 */
	
	// Calls a no-argument WebView method by name, if it exists on this platform version.
	private void invokeWebViewMethod(String methodName)
	{
		// Missing methods, access errors and exceptions thrown by the method itself are all
		// swallowed, so a failed call does nothing.
		if (webView == null) return;
		try
		{
			Method method = WebView.class.getMethod(methodName);
			method.invoke(webView);
		}
		catch (NoSuchMethodException e) {}
		catch (IllegalAccessException e) {}
		catch (InvocationTargetException e) {}
	}
	
	// Returns true if the url is a file url whose path stays inside the asset folder.
	private static boolean isAssetUrl(String url)
	{
		Uri uri = Uri.parse(url);
		if (!"file".equalsIgnoreCase(uri.getScheme())) return false;
		String path = uri.getPath();
		if (path == null || !path.startsWith("/android_asset/")) return false;
		for (String segment : path.split("[/\\\\]"))
		{
			if (segment.equals("..")) return false;
		}
		return true;
	}
	
	/*
	 * Action bar and related callbacks.
	 */
	
	protected final void showProgress() {
		// refreshItem is null until the options menu is created, so early progress calls only set
		// progressPending.
		if (refreshItem != null) refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
	}
	
	protected final void hideProgress() {
		if (refreshItem != null) refreshItem.setActionView(null);
	}
	
	/*
	 * Various lifecycle callbacks.
	 */
	
	@Override
	public void onBackPressed()
	{
		LifecycleTracker.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.facebook38040);

		// Register with Analytics.
		Analytics.init(this);

		// Resolve the theme before the action bar is set up, because applyTheme and onStart's
		// updateActionBar both use themeId.
		if (themeId == -1) themeId = ActionBarHelper.getThemeIndex(this);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setup(actionBar, false, iconLoader.shouldUseHomeAsUp(this, "list"));
			ActionBarHelper.applyTheme(this, actionBar, themeId);
		}
		
		CookieSyncManager.createInstance(this);
		
		webView = (WebView)findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		if (geolocationEnabled) webView.getSettings().setGeolocationEnabled(true);
		webView.setWebViewClient(new WebClient());
		webView.getSettings().setJavaScriptEnabled(true);		
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);   
			   
		if (Build.VERSION.SDK_INT > 7) webView.getSettings().setPluginState(WebSettings.PluginState.ON);	
		
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		
		webView.setDownloadListener(new DownloadHandler(this));
		
		String nav = "";
		Intent intent = getIntent();
		// getStringExtra returns null when the extra is absent; the check below handles that.
		if (intent != null) nav = intent.getStringExtra("com.dalvitix.dev21.urhoboaudiobible.NAVIGATION_PAGE");
		// nav is joined to the prefix with no separator, so "a.html" becomes
		// .../Facebook38040a.html. The asset check runs on the joined URL, so a path that leaves
		// the asset folder falls through to saved state or the default URL.
		if (nav != null && !nav.equals("") && isAssetUrl("file:///android_asset/" + "Facebook38040" + nav))
		{
			nav = "file:///android_asset/" + "Facebook38040" + nav;	
			webView.loadUrl(nav);
		}
		else if (savedInstanceState != null)
		{
			// Pairs with saveState in onSaveInstanceState to bring back history after recreation.
			webView.restoreState(savedInstanceState);
		}
		else
		{
			// Start by showing the content URL set in your app's settings.
			webView.loadUrl(getString(R.string.Facebook38040_webview_content));
		}

		LifecycleTracker.setupContentLayout(this, (LinearLayout)findViewById(R.id.contentLayout), ContentMode.NONE);
		
		ActivityMonitor.register(this);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
		case 0:
			return AboutDialogs.createAboutDialog(this);
	    }

	    return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		ActionBarHelper.addMenuItems(inflater, menu);
		
		// Look up the item only after inflation; progress callbacks before this have only recorded
		// progressPending.
		refreshItem = menu.findItem(R.id.refresh);
		if (progressPending) showProgress();
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy()
	{
		LifecycleTracker.onDestroy(this);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
        // Consume Back while the WebView has history; otherwise the default handling ends in
        // onBackPressed.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack())
        {
        	webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Refresh counts as handled here; any other item is handled by ActionBarHelper, and super
		// gets it only if that returns false.
		boolean actionBarHandled = true;
		switch (item.getItemId()) {
			case R.id.refresh:
				if (webView != null)
				{
					webView.reload();
				}
				break;
			default:
				actionBarHandled = ActionBarHelper.handleMenuItem(this, item);
				break;
		}
		if (actionBarHandled || super.onOptionsItemSelected(item)) return true;
		return false;
	}
	
	@Override
	protected void onPause()
	{
		LifecycleTracker.onPause(this);
		super.onPause();
		invokeWebViewMethod("onPause");
		
		// getInstance depends on createInstance having run in onCreate.
		CookieSyncManager.getInstance().stopSync();
	}
	
	@Override
	 protected void onPrepareDialog(int id, Dialog dialog) {

		super.onPrepareDialog(id, dialog);

    	if (id == 0){
    		// Runs each time dialog 0 is shown, not just when it is created.
    		AboutDialogs.refreshAnalyticsNotice(dialog);
		}
    }
	
	@Override 
	protected void onResume() 
	{
		super.onResume();
		invokeWebViewMethod("onResume");	
		
		CookieSyncManager.getInstance().startSync();
		
        LifecycleTracker.onResume(this);
	} 
	
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		webView.saveState(savedInstanceState);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		LifecycleTracker.onStart(this);
		ActionBarHelper.updateActionBar(this.getSupportActionBar(), themeId);
		
		// Register with Analytics.
		Analytics.activityStart(this, "Website");
	}

	@Override
	protected void onStop()
	{
	    super.onStop();
		LifecycleTracker.onStop(this);
		Analytics.activityStop(this);
	}

	/*
	 * End of lifecycle callbacks.
	 */

	private class ChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int progress) {
			// Anything under 100 counts as loading; 100 hides the spinner and clears the pending
			// flag.
			if (progress < 100) {
				progressPending = true;
				showProgress();
			}
			else {
				progressPending = false;
				hideProgress();
			}
		}
	}

	private class WebClient extends WebViewClient
	{
		@SuppressLint("NewApi")
        @Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			WebResourceResponse response = null;
			// Below API 9 the request is never forwarded to super and null is returned; hasUpdates
			// is set only on API 9.
			if (Build.VERSION.SDK_INT >= 9) {
				if (android.os.Build.VERSION.SDK_INT < 10) hasUpdates = true;
				response = super.shouldInterceptRequest(view, url);
			}
			return response;
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		    // Every load error shows the same short toast, whatever the code or URL.
		    Toast.makeText(getApplicationContext(), "Oh no! ", Toast.LENGTH_SHORT).show();
		  }
	}
}
