/*
 * Holds integer constants that name drawable images for sign-in buttons, +1 icons and a "powered
 * by Google" mark, so code can pick an image by field name instead of a raw number. Every field is
 * a compile-time constant, so Java copies its value into calling classes, and changing a value
 * means recompiling those callers.
 */
package com.google.android.gms;

public final class R$drawable {
	/**
	 * Sign-in button fields come in dark and light variants for each state, and their values rise
	 * by one in alphabetical name order through the last pressed_light field.
	 */
	public static final int common_signin_btn_icon_dark = 2130837697;
	public static final int common_signin_btn_icon_disabled_dark = 2130837698;
	public static final int common_signin_btn_icon_disabled_focus_dark = 2130837699;
	public static final int common_signin_btn_icon_disabled_focus_light = 2130837700;
	public static final int common_signin_btn_icon_disabled_light = 2130837701;
	public static final int common_signin_btn_icon_focus_dark = 2130837702;
	public static final int common_signin_btn_icon_focus_light = 2130837703;
	public static final int common_signin_btn_icon_light = 2130837704;
	public static final int common_signin_btn_icon_normal_dark = 2130837705;
	public static final int common_signin_btn_icon_normal_light = 2130837706;
	public static final int common_signin_btn_icon_pressed_dark = 2130837707;
	public static final int common_signin_btn_icon_pressed_light = 2130837708;
	public static final int common_signin_btn_text_dark = 2130837709;
	public static final int common_signin_btn_text_disabled_dark = 2130837710;
	public static final int common_signin_btn_text_disabled_focus_dark = 2130837711;
	public static final int common_signin_btn_text_disabled_focus_light = 2130837712;
	public static final int common_signin_btn_text_disabled_light = 2130837713;
	public static final int common_signin_btn_text_focus_dark = 2130837714;
	public static final int common_signin_btn_text_focus_light = 2130837715;
	public static final int common_signin_btn_text_light = 2130837716;
	public static final int common_signin_btn_text_normal_dark = 2130837717;
	public static final int common_signin_btn_text_normal_light = 2130837718;
	public static final int common_signin_btn_text_pressed_dark = 2130837719;
	public static final int common_signin_btn_text_pressed_light = 2130837720;
	/**
	 * Values jump here, so numbers are not contiguous across groups; never compute one field from
	 * another by arithmetic.
	 */
	public static final int ic_plusone_medium_off_client = 2130837820;
	public static final int ic_plusone_small_off_client = 2130837821;
	public static final int ic_plusone_standard_off_client = 2130837822;
	public static final int ic_plusone_tall_off_client = 2130837823;
	/**
	 * The dark and light variants differ by exactly one.
	 */
	public static final int powered_by_google_dark = 2130837857;
	public static final int powered_by_google_light = 2130837858;
}
