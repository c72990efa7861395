/*
 * Shows the About screen and gives two views click listeners that carry URLs from string
 * resources. onCreate builds the layout, reads the analytics flag, finds this screen's place in
 * ActionBarHelper.SCREENS and puts the action bar into list navigation. The shared options menu
 * can open dialog 0, the about dialog. Each lifecycle callback is reported to LifecycleTracker,
 * before super on the way down and after super on the way up. onStart and onStop also write the
 * analytics start and stop events.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

/**
 * The About screen: the app name, a short text and links that open in the browser.
 */
public class About35463 extends SherlockActivity {
    private static HomeUpChecker homeUpChecker = new HomeUpChecker();

    /**
     * -1 means the index has not been looked up yet. This class is entry 28 of
     * ActionBarHelper.SCREENS, so onCreate sets it to 28. A class outside that list stays at -1
     * and gets no list navigation.
     */
    int themeId = -1;

    /** Opens the url with whatever app the device has for it. */
    void openLink(String url) {
        // ACTION_VIEW lets the system pick the app for the URL. With no app that can handle it,
        // startActivity throws ActivityNotFoundException.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    @Override
    public void onBackPressed() {
        LifecycleTracker.onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about35463);

        Analytics.init(this);

        if (themeId == -1) themeId = ActionBarHelper.getThemeIndex(this);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarHelper.setup(actionBar, false, homeUpChecker.shouldUseHomeAsUp(this, "list"));
            ActionBarHelper.applyTheme(this, actionBar, themeId);
        }

        findViewById(R.id.about35463_website).setOnClickListener(
                new About35463LinkListener(this, getString(R.string.about35463_website_url)));
        findViewById(R.id.about35463_web_page).setOnClickListener(
                new About35463LinkListener(this, getString(R.string.Facebook38040_webview_content)));

        LifecycleTracker.onCreate(this);
        ActivityMonitor.register(this);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case 0:
            // ActionBarHelper.handleMenuItem calls showDialog(0) for the about item. The dialog is
            // built here once and then reused.
            return AboutDialogs.createAboutDialog(this);
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 0) {
            // Unlike onCreateDialog, this runs on every show, so the analytics notice follows the
            // current setting.
            AboutDialogs.refreshAnalyticsNotice(dialog);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        ActionBarHelper.addMenuItems(inflater, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        LifecycleTracker.onDestroy(this);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        LifecycleTracker.onPause(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LifecycleTracker.onResume(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        LifecycleTracker.onStart(this);
        // Selects entry 28 again when the screen comes back into view.
        ActionBarHelper.updateActionBar(getSupportActionBar(), themeId);
        Analytics.activityStart(this, "About");
    }

    @Override
    protected void onStop() {
        super.onStop();
        LifecycleTracker.onStop(this);
        Analytics.activityStop(this);
    }
}
