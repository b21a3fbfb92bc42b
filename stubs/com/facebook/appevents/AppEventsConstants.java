// Stand-in for the Facebook SDK: the documented App Events event and parameter names.
package com.facebook.appevents;

public class AppEventsConstants {
	public static final String EVENT_NAME_UNLOCKED_ACHIEVEMENT = "fb_mobile_achievement_unlocked";
	public static final String EVENT_NAME_ADDED_TO_CART = "fb_mobile_add_to_cart";
	public static final String EVENT_NAME_COMPLETED_REGISTRATION = "fb_mobile_complete_registration";
	public static final String EVENT_NAME_VIEWED_CONTENT = "fb_mobile_content_view";
	public static final String EVENT_NAME_INITIATED_CHECKOUT = "fb_mobile_initiated_checkout";
	public static final String EVENT_NAME_RATED = "fb_mobile_rate";
	public static final String EVENT_PARAM_DESCRIPTION = "fb_description";
	public static final String EVENT_PARAM_CURRENCY = "fb_currency";
	public static final String EVENT_PARAM_CONTENT_ID = "fb_content_id";
	public static final String EVENT_PARAM_CONTENT_TYPE = "fb_content_type";
	public static final String EVENT_PARAM_REGISTRATION_METHOD = "fb_registration_method";
	public static final String EVENT_PARAM_NUM_ITEMS = "fb_num_items";
	public static final String EVENT_PARAM_PAYMENT_INFO_AVAILABLE = "fb_payment_info_available";
	public static final String EVENT_PARAM_LEVEL = "fb_level";
	public static final String EVENT_PARAM_MAX_RATING_VALUE = "fb_max_rating_value";
}
