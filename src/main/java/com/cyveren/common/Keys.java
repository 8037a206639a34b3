/*
 * String constants shared across screens as Intent extra keys and broadcast actions.
 * BaseTabActivity stores the focused tab under TAB_BAR_INDEX and the list type under
 * RECILE_LIST_TYPE. BaseActivity uses ACTION_USER_LOGOUT as its logout broadcast action.
 */
package com.cyveren.common;

public class Keys {
	
	public static final String ACTIVE_SN = "active_sn";
	
	public static final String USER_NICK = "user_nick";
	public static final String USER_PASSWORD = "user_password";
	public static final String USER_EMAIL = "user_email";
	public static final String USER_PHOTO = "user_photo";
	public static final String USER_GENDER = "gender";
	public static final String LOGIN_AUID = "login_auid";
	public static final String LOGIN_CHANNEL = "login_channel";
	
	public static final String WEB_VIEW_TITLE = "web_view_title";
	public static final String WEB_VIEW_URL = "web_view_url";
	
	public static final String MODEL_BUTTON = "model_button";
	public static final String FAVORIYE_BUTTON = "favorite_button";
	public static final String RECIPE_ID = "recipe_id";
	public static final String RECIPE_LIKE_STATE = "recipe_like_state";
	public static final String RECIPE = "recipe";
	
	public static final String FEEDBACK_CONTENT = "feedback_content";
	public static final String FEEDBACK_EMAIL = "feenback_email";
	
	public static final String MAGAZINE_ID = "magazine_id";
	public static final String MAGAZINE_TITLE =  "magazine_title";
	
	public static final String RECIPE_LIST = "recipe_list";
	/**
	 * BaseTabActivity puts RecipeListActivity.SEARCH_TYPE_USER under this key when it opens the
	 * favorites screen.
	 */
	public static final String RECILE_LIST_TYPE = "recipe_list_type";
	public static final String RECIPE_LIST_SEARCH_KEY = "recipe_list_search_key";
	public static final String RECIPE_LIST_ACTIVITY_TITLE = "recipe_list_title";
	
	/**
	 * BaseTabActivity reads this int in onCreate to focus a tab, and setTabBarIndex writes the
	 * current focus under it.
	 */
	public static final String TAB_BAR_INDEX = "tab_bar_index";
	
	/**
	 * Every BaseActivity registers for this action in onCreate, and only screens whose needLogin()
	 * returns true finish when it arrives.
	 */
	public static final String ACTION_USER_LOGOUT = "action_user_logout";
	
	public static final String SINA_WEIBO_USERNAME = "sina_weibo_user_name";
	public static final String SINA_WEIBO_PASSWORD = "sina_weibo_password";
	
	
}
