package com.dalvitix.dev21.urhoboaudiobible;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

final class AboutDialogs {

	/**
	 * Each findViewById result is null-checked, so the layout may leave out any of these views
	 * without failing. The same themed wrapper inflates the view and builds the dialog, so both
	 * use R.style.AboutDialog.
	 */
	static AlertDialog createAboutDialog(Context ctx) {
		final String title = ctx.getString(R.string.about_dialog_title, ctx.getString(R.string.app_name));
		final ContextThemeWrapper themeWrapper = new ContextThemeWrapper(ctx, R.style.AboutDialog);
		final View view = View.inflate(themeWrapper, R.layout.about_dialog, null);
		TextView textView = (TextView) view.findViewById(R.id.app_version);
		if (textView != null) {
			textView.setText(Html.fromHtml(ctx.getString(R.string.about_dialog_app_version, 
					getAppVersion(ctx))));
		}
		textView = (TextView) view.findViewById(R.id.app_developer);
		if (textView != null) {
			// The movement method lets the anchor in the HTML string respond to taps; without it
			// the link would render but do nothing.
			textView.setMovementMethod(LinkMovementMethod.getInstance());
			textView.setText(Html.fromHtml(ctx.getString(R.string.about_dialog_developed_by, 
					"<b><a href=\"http://www.sample-studio.example\">Sample Studio</a></b>")));
			textView.setVisibility(View.VISIBLE);
		}
		textView = (TextView) view.findViewById(R.id.build_version);
		if (textView != null) {
			textView.setText(ctx.getString(R.string.about_dialog_build_version, "4.4.3/326"));
		}
		textView = (TextView) view.findViewById(R.id.copyright);
		if (textView != null) {
			textView.setText(ctx.getString(R.string.about_dialog_copyright, "2015"));
		}
		final View separator = view.findViewById(R.id.about_separator);
		if (separator != null) {
			separator.setVisibility(View.VISIBLE);
		}
		// The andromo section, both of its images and the custom text are hidden whenever present,
		// while the separator above is shown.
		View andromo = view.findViewById(R.id.about_andromo);
		if (andromo != null) {
			andromo.setVisibility(View.GONE);
		}
		View img = view.findViewById(R.id.andromo_logo);
		if (img != null) {
			img.setVisibility(View.GONE);
		}
		img = view.findViewById(R.id.andromo_banner);
		if (img != null) {
			img.setVisibility(View.GONE);
		}
		textView = (TextView) view.findViewById(R.id.custom_text);
		if (textView != null) {
			textView.setVisibility(View.GONE);
		}
		AboutContent.load();
		andromo = view.findViewById(R.id.analytics_notice);
		if (andromo != null) {
			// The notice is visible only when Analytics.shouldShowNotice returns true for this
			// context, and each dialog creation records a "Shown" action.
			andromo.setVisibility(Analytics.shouldShowNotice(ctx) ? View.VISIBLE : View.GONE);
		}
		Analytics.trackAction("About Dialog", "Shown");
		return new AlertDialog.Builder(themeWrapper).setTitle(title)
			.setView(view)
			.setPositiveButton(android.R.string.ok, null)
			.setIcon(R.drawable.ic_launcher_icon)
			.create();
	}

	static void refreshAnalyticsNotice(Dialog dialog) {
		// The notice is re-evaluated only while analytics is enabled; otherwise its visibility
		// stays as it was.
		if (Analytics.isEnabled()) {
			View notice = dialog.findViewById(R.id.analytics_notice);
			if (notice != null) {
				notice.setVisibility(Analytics.shouldShowNotice(dialog.getContext()) ? View.VISIBLE : View.GONE);
			}
		}
	}

	private static String getAppVersion(Context context) {
		String v = "";
		// Returns the package's version name, or the empty string when the package lookup throws
		// NameNotFoundException.
		try {
			v = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA).versionName;
		} catch (PackageManager.NameNotFoundException exception) {
			return v;
		}
		return v;
	}

}
