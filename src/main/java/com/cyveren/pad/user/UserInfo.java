/*
 * Holds the signed-in user's profile as one process-wide object backed by stored preferences.
 * getInstance builds it lazily, and the constructor loads every field from its preference key.
 * Callers change the public fields directly and call save to write them back. Counts are kept as
 * text: each setter clamps and persists a single count, and the getters report "0" for missing
 * values. logout clears both the stored keys and the fields in memory. login runs LoginModel again
 * with the email and password held in memory.
 */
package com.cyveren.pad.user;

import android.app.Activity;
import android.content.Context;

import com.cyveren.lib.util.SharePersistent;
import com.cyveren.lib.util.Tools;

import java.io.Serializable;

public class UserInfo implements Serializable{
	
	private static final long serialVersionUID = -2157665543254119884L;

	/**
	 * The shared single instance. It is public, so code can read or replace it without going
	 * through getInstance.
	 */
	public static UserInfo instance;
	
	public String email;
	public String nick;
	public String password;
	public String userPhoto;
	public String gender;
	public String userid;
	public String mobile;
	public String location;
	public String userCover;
	public int verified;
	public String sign;
	public int setted_email;
	/**
	 * Request flag; setRequestedEmail stores it as "1".
	 */
	private String requested_email; 
	/**
	 * Context captured when the instance was built; every later preference read and write uses it.
	 */
	private Context context;
	/**
	 * Counts are held as the text that was stored. The getters below substitute "0" when a value
	 * is empty or the text "null".
	 */
	private String createRecipeCount;
	private String userFootprintCount;
	private String userFriendCount;
	private String userDiaryCount;
	private String userFollowerCount;
	private String userUnreadMessageCount;
	private String userFavorLocationsCount;
	private String userFavorCount;

	/**
	 * Preference key names. Changing a value leaves data saved under the old key unread. The
	 * follower count lives under "user_following_count" and the friend count under
	 * "user_following".
	 */
	protected static class Keys {
		public static final String USER_LOCATIONS_COUNT = "favor_locations_count";
		public static final String USER_FLAVORS = "user_flavors";
		public static final String USER_MOBILE = "user_mobile";
		public static final String USER_SETTED_EMAIL = "setted_email";
		public static final String USER_VERIFIED = "user_verified";
		public static final String USER_COVER = "user_cover";
		public static final String USER_LOCATION = "user_location";
        public static final String USER_DIARY_COUNT = "user_diary_count";
        public static final String USER_EMAIL = "user_email";
        public static final String USER_PASSWORD = "user_password";
        public static final String USER_NICK = "user_nick";
        public static final String USER_LAST_LOGIN_TIME = "user_last_login_time";
        public static final String USER_FEATURES = "user_features";
        public static final String USER_CREATE_RECIPE_COUNT = "user_create_recipe_count";
        public static final String USER_FOOTPRINT_COUNT = "user_footprint_count";
        public static final String USER_FOLLOWING = "user_following";
        public static final String USER_FOLLOWER_COUNT = "user_following_count";
        public static final String USER_GENDER = "gender";
        public static final String USER_PHOTO = "user_photo";
        public static final String USER_ID = "user_id";
        public static final String USER_SIGN = "user_sign";
        public static final String USER_FAVORITE_RECIPE_COUNT = "user_favorite_recipe_count";
        public static final String USER_UNREAD_MESSAGE_COUNT = "user_unread_message_count";
        public static final String REQUESTED_EMAIL = "requested_email";
    }
	
	
	/**
	 * Loads each field from its key in Keys, so a fresh instance reflects whatever the last save
	 * or setter wrote.
	 */
	protected UserInfo(Context context){
		this.context = context;
		email = SharePersistent.getInstance().getPerference(context, Keys.USER_EMAIL);
		password = SharePersistent.getInstance().getPerference(context, Keys.USER_PASSWORD);
		nick = SharePersistent.getInstance().getPerference(context, Keys.USER_NICK);
		userPhoto = SharePersistent.getInstance().getPerference(context, Keys.USER_PHOTO);
		gender = SharePersistent.getInstance().getPerference(context, Keys.USER_GENDER);
		userid = SharePersistent.getInstance().getPerference(context, Keys.USER_ID);
		mobile = SharePersistent.getInstance().getPerference(context, Keys.USER_MOBILE);
		location = SharePersistent.getInstance().getPerference(context, Keys.USER_LOCATION);
		userCover = SharePersistent.getInstance().getPerference(context, Keys.USER_COVER);
		try{
			// A missing or non-numeric stored value falls back to 0 instead of failing
			// construction; setted_email below is handled the same way.
			verified = Integer.parseInt(SharePersistent.getInstance().getPerference(context, Keys.USER_VERIFIED));	
		}catch(Exception e){
			verified = 0;
		}
		sign = SharePersistent.getInstance().getPerference(context, Keys.USER_SIGN);
		try{
			setted_email = Integer.parseInt(SharePersistent.getInstance().getPerference(context, Keys.USER_SETTED_EMAIL));
		}catch(Exception e){
			setted_email = 0;
		}
		// The flag and the counts are read as raw text with no parsing, so whatever was stored
		// comes back unchanged.
		requested_email = SharePersistent.getInstance().getPerference(context, Keys.REQUESTED_EMAIL);
		createRecipeCount = SharePersistent.getInstance().getPerference(context, Keys.USER_CREATE_RECIPE_COUNT);
		userFootprintCount = SharePersistent.getInstance().getPerference(context, Keys.USER_FOOTPRINT_COUNT);
		userFriendCount = SharePersistent.getInstance().getPerference(context, Keys.USER_FOLLOWING);
		userDiaryCount = SharePersistent.getInstance().getPerference(context, Keys.USER_DIARY_COUNT);
		userFollowerCount = SharePersistent.getInstance().getPerference(context, Keys.USER_FOLLOWER_COUNT);
		userUnreadMessageCount = SharePersistent.getInstance().getPerference(context, Keys.USER_UNREAD_MESSAGE_COUNT);
		userFavorLocationsCount = SharePersistent.getInstance().getPerference(context, Keys.USER_LOCATIONS_COUNT);
		userFavorCount = SharePersistent.getInstance().getPerference(context, Keys.USER_FAVORITE_RECIPE_COUNT);
	}

	/**
	 * Only the first call's context is kept. Later calls return the same object and ignore their
	 * argument.
	 */
	public static UserInfo getInstance(Context context){
		if(instance == null){
			instance = new UserInfo(context);
			return instance;
		}
		return instance;
	}
	
	/**
	 * Both values must be non-empty; each login overload checks this before contacting the server.
	 */
	public boolean accountCorrect(){
		return !Tools.isEmptyString(email) 
				&& !Tools.isEmptyString(password);
	}
	
	public void login(Activity context){
		if (accountCorrect()){
			// No listener is passed, so the outcome shows only through LoginModel.save updating
			// this object.
			LoginModel login = new LoginModel(context, email, password, null);
			login.login();
		}
	}
	
	public boolean hasLogin(){
		// "0" is the placeholder id that LoginModel sends when none is stored, so it counts as not
		// logged in.
		return !Tools.isEmptyString(userid) && !userid.equals("0");
	}
	/**
	 * Writes every field except the password to its key. The int flags are stored as decimal text
	 * so that the constructor can parse them back.
	 */
	public void save(){
		SharePersistent.getInstance().savePerference(context, Keys.USER_EMAIL, email);
		// the password stays in memory only; one kept by an older save is dropped
		SharePersistent.getInstance().deletePerference(context, Keys.USER_PASSWORD);
		SharePersistent.getInstance().savePerference(context, Keys.USER_NICK, nick);
		SharePersistent.getInstance().savePerference(context, Keys.USER_PHOTO, userPhoto);
		SharePersistent.getInstance().savePerference(context, Keys.USER_GENDER, gender);
		SharePersistent.getInstance().savePerference(context, Keys.USER_ID, userid);
		SharePersistent.getInstance().savePerference(context, Keys.USER_MOBILE, mobile);
		SharePersistent.getInstance().savePerference(context, Keys.USER_LOCATION, location);
		SharePersistent.getInstance().savePerference(context, Keys.USER_COVER, userCover);
		SharePersistent.getInstance().savePerference(context, Keys.USER_SIGN, sign);
		SharePersistent.getInstance().savePerference(context, Keys.USER_SETTED_EMAIL, "" + setted_email);
		SharePersistent.getInstance().savePerference(context, Keys.REQUESTED_EMAIL, requested_email);
		SharePersistent.getInstance().savePerference(context, Keys.USER_VERIFIED, "" + verified);
		SharePersistent.getInstance().savePerference(context, Keys.USER_CREATE_RECIPE_COUNT, createRecipeCount);
		SharePersistent.getInstance().savePerference(context, Keys.USER_FOOTPRINT_COUNT, userFootprintCount);
		SharePersistent.getInstance().savePerference(context, Keys.USER_FOLLOWING, userFriendCount);
		SharePersistent.getInstance().savePerference(context, Keys.USER_DIARY_COUNT, userDiaryCount);
		SharePersistent.getInstance().savePerference(context, Keys.USER_FOLLOWER_COUNT, userFollowerCount);
		SharePersistent.getInstance().savePerference(context, Keys.USER_UNREAD_MESSAGE_COUNT, userUnreadMessageCount);
		SharePersistent.getInstance().savePerference(context, Keys.USER_LOCATIONS_COUNT, userFavorLocationsCount);
		SharePersistent.getInstance().savePerference(context, Keys.USER_FAVORITE_RECIPE_COUNT, userFavorCount);
	}
	
	/**
	 * Removes every key, the password included, and resets each field. The same object remains the
	 * instance, so existing references see the cleared state.
	 */
	private void delete() {
		SharePersistent.getInstance().deletePerference(context, Keys.USER_EMAIL);
		SharePersistent.getInstance().deletePerference(context, Keys.USER_NICK);
		SharePersistent.getInstance().deletePerference(context, Keys.USER_PASSWORD);
		SharePersistent.getInstance().deletePerference(context, Keys.USER_PHOTO);
		SharePersistent.getInstance().deletePerference(context, Keys.USER_GENDER);
		SharePersistent.getInstance().deletePerference(context, Keys.USER_ID);
		SharePersistent.getInstance().deletePerference(context, Keys.USER_MOBILE);
		SharePersistent.getInstance().deletePerference(context, Keys.USER_LOCATION);
		SharePersistent.getInstance().deletePerference(context, Keys.USER_COVER);
		SharePersistent.getInstance().deletePerference(context, Keys.USER_SIGN);
		SharePersistent.getInstance().deletePerference(context, Keys.USER_CREATE_RECIPE_COUNT);
		SharePersistent.getInstance().deletePerference(context, Keys.USER_FOOTPRINT_COUNT);
		SharePersistent.getInstance().deletePerference(context, Keys.USER_FOLLOWING);
		SharePersistent.getInstance().deletePerference(context, Keys.USER_FOLLOWER_COUNT);
		SharePersistent.getInstance().deletePerference(context, Keys.USER_DIARY_COUNT);
		SharePersistent.getInstance().deletePerference(context, Keys.USER_FAVORITE_RECIPE_COUNT);
		SharePersistent.getInstance().deletePerference(context, Keys.USER_UNREAD_MESSAGE_COUNT);
		SharePersistent.getInstance().deletePerference(context, Keys.USER_LOCATIONS_COUNT);
		SharePersistent.getInstance().deletePerference(context, Keys.USER_VERIFIED);
		SharePersistent.getInstance().deletePerference(context, Keys.USER_SETTED_EMAIL);
		SharePersistent.getInstance().deletePerference(context, Keys.REQUESTED_EMAIL);
		
		// Resetting the fields as well as the keys makes hasLogin and accountCorrect false at
		// once, without building a new instance.
		email = null;
		nick = null;
		password = null;
		userid = null;
		userPhoto = null;
		gender = null;
		mobile = null;
		location = null;
		userCover = null;
		sign = null;
		verified = 0;
		setted_email = 0;
		requested_email = null;
		createRecipeCount = null;
		userFootprintCount = null;
		userFriendCount = null;
		userDiaryCount = null;
		userFollowerCount = null;
		userUnreadMessageCount = null;
		userFavorLocationsCount = null;
		userFavorCount = null;
	}
	
	/**
	 * Clears local data only; this method makes no server call.
	 */
	public void logout(){
		delete();
	}
	
	public void setUserCreateRecipeCount(int count){
		// Negative input is clamped, so -3 is stored as "0". Each setter writes only its own key,
		// without a full save.
		createRecipeCount = String.valueOf(count < 0 ? 0 : count);
		SharePersistent.getInstance().savePerference(context, Keys.USER_CREATE_RECIPE_COUNT, createRecipeCount);
	}
	
	public void setUserFootprintCount(int count){
		userFootprintCount = String.valueOf(count < 0 ? 0 : count);
		SharePersistent.getInstance().savePerference(context, Keys.USER_FOOTPRINT_COUNT, userFootprintCount);
	}

	public void setUserFavorRecipeCount(int count){
		// LoginModel.save fills this from the response's favorites_count.
		userFavorCount = String.valueOf(count < 0 ? 0 : count);
		SharePersistent.getInstance().savePerference(context, Keys.USER_FAVORITE_RECIPE_COUNT, userFavorCount);
	}
	
	public void setUserFollowerCount(int count){
		userFollowerCount = String.valueOf(count < 0 ? 0 : count);
		SharePersistent.getInstance().savePerference(context, Keys.USER_FOLLOWER_COUNT, userFollowerCount);
	}
	
	public void setUserDiaryCount(int count){
		userDiaryCount = String.valueOf(count < 0 ? 0 : count);
		SharePersistent.getInstance().savePerference(context, Keys.USER_DIARY_COUNT, userDiaryCount);
	}
	
	public void setUserFriendsCount(int count){
		// The friend count is stored under the USER_FOLLOWING key, and LoginModel.save fills it
		// from following_count.
		userFriendCount = String.valueOf(count < 0 ? 0 : count);
		SharePersistent.getInstance().savePerference(context, Keys.USER_FOLLOWING, userFriendCount);
	}
	
	public void setUserFavorLocationsCount(int count){
		userFavorLocationsCount = String.valueOf(count < 0 ? 0 : count);
		SharePersistent.getInstance().savePerference(context, Keys.USER_LOCATIONS_COUNT, userFavorLocationsCount);
	}
	
	public String getUserCreateRecipeCount(){
		// Returns the stored text unless it is empty or the literal "null", in which case it
		// returns "0". The other count getters below follow the same rule.
		return (!Tools.isEmptyString(createRecipeCount) && !createRecipeCount.equals("null") ? createRecipeCount : "0");
	}
	
	public String getUserFriendsCount(){
		return !Tools.isEmptyString(userFriendCount) && !userFriendCount.equals("null") ? userFriendCount : "0";
	}
	
	public String getUserFollowersCount(){
		return !Tools.isEmptyString(userFollowerCount) && !userFollowerCount.equals("null") ? userFollowerCount : "0"; 
	}
	
	public String getUserFootprintCount(){
		return !Tools.isEmptyString(userFootprintCount) && !userFootprintCount.equals("null") ? userFootprintCount : "0";
	}
	public String getUserFavorRecipeCount(){
		return !Tools.isEmptyString(userFavorCount) && !userFavorCount.equals("null") ? userFavorCount : "0";
	}
	
	public String getUserDiaryCount(){
		return !Tools.isEmptyString(userDiaryCount) && !userDiaryCount.equals("null") ? userDiaryCount : "0";
	}
	
	public String getUserFavorLocationsCount(){
		return !Tools.isEmptyString(userFavorLocationsCount) && !userFavorLocationsCount.equals("null") ? userFavorLocationsCount : "0";
	}
	
	public boolean hasRequestedEmail(){
		// True for any stored text other than empty or "null", not only for "1".
		return !Tools.isEmptyString(requested_email) && !requested_email.equals("null");
	}
	
	public void setRequestedEmail(){
		// Persisted at once, so the flag survives even if save is never called afterwards.
		requested_email = "1";
		SharePersistent.getInstance().savePerference(context, Keys.REQUESTED_EMAIL, requested_email);
	}

	/**
	 * Behaves the same as the Activity overload; Java picks that one when the argument's static
	 * type is Activity.
	 */
	public void login(Context context) {
		if (accountCorrect()){
			LoginModel login = new LoginModel(context, email, password, null);
			login.login();
		}
	}
}
