/*
 * Builds one Protocol per server endpoint. Each static method joins HOST with an endpoint path,
 * chooses a parameter set and a header, and passes them to a new CyverenProtocol. Most methods
 * start from getPostParam(con) and append their own fields. The comment add and delete, account
 * binding and third-party login methods start from an empty Param instead. HOST, getPostParam,
 * getHeader and CLIENT_ID are not declared here, so they are inherited. Ids and paging values are
 * written into the URL path, and everything else goes out as named parameters.
 */
package com.cyveren.pad;

import android.content.Context;

import com.cyveren.lib.net.Param;
import com.cyveren.lib.net.Protocol;
import com.cyveren.pad.user.UserInfo;
import com.cyveren.pad.webapi.CyverenProtocol;
import com.cyveren.pad.webapi.CyverenWebAPI;

/**
 *
 * 网络请求
 * 
 */
public class WebAPI extends CyverenWebAPI {

	/**
	 * Every method here only builds a Protocol for its endpoint. The last two CyverenProtocol
	 * arguments are passed through unchanged, with 0 used for the account and write calls and 2
	 * for the read calls.
	 */
	public static Protocol getAppBasic(Context con, String userid, String sign) {

		// The user id and the sign as sign_code are sent on top of the common post parameters.
		String url = HOST + "/app/basic";
		return new CyverenProtocol(con, url, getPostParam(con).append("user_id", userid).append("sign_code", sign),
				getHeader(con), true, 0);
	}

	/**
	 * Sends the common post parameters alone, with no endpoint field appended.
	 */
	public static Protocol getMainPageTags(Context con) {

		String url = HOST + "/pad/tags";
		return new CyverenProtocol(con, url, getPostParam(con), getHeader(con), true, 2);
	}

	/**
	 * Paging lives in the URL path: offset 20 and count 10 give HOST + "/recipe/keyword/20/10".
	 * The caller's forceFlush is forwarded as the boolean argument, where most methods here pass
	 * true.
	 */
	public static Protocol getKeywordSearchRecipes(Context con, boolean forceFlush, String keyword, int offset,
			int count) {

		String url = HOST + "/recipe/keyword/" + offset + "/" + count;
		return new CyverenProtocol(con, url, getPostParam(con).append("keyword", keyword), getHeader(con), forceFlush,
				2);
	}

	/**
	 * Same inputs and fields as the keyword search; only the path segment differs.
	 */
	public static Protocol getSearchRecipes(Context con, boolean forceFlush, String keyword, int offset, int count) {

		String url = HOST + "/recipe/search/" + offset + "/" + count;
		return new CyverenProtocol(con, url, getPostParam(con).append("keyword", keyword), getHeader(con), forceFlush,
				2);
	}

	/**
	 * The tag id is sent under the key "tag", not "keyword", and offset and count are again in the
	 * path.
	 */
	public static Protocol getTagSearchRecipes(Context con, boolean forceFlush, String tagid, int offset, int count) {

		String url = HOST + "/recipe/tagsearch/" + offset + "/" + count;
		return new CyverenProtocol(con, url, getPostParam(con).append("tag", tagid), getHeader(con), forceFlush,
				2);
	}

	/**
	 * Sends the user id under "userid" rather than "user_id", and passes null instead of
	 * getHeader(con), so no header is built for this call.
	 */
	public static Protocol getSaveUserFavorite(Context con, String userId, int recipeId) {

		String url = HOST + "/user/addCollect";
		return new CyverenProtocol(con, url, getPostParam(con).append("userid", "" + userId).append("recipe_id",
				"" + recipeId), null, true, 0);
	}

	public static Protocol getCancelFavorite(Context con, String userId, int recipeId) {

		String url = HOST + "/user/cancelCollect";
		return new CyverenProtocol(con, url, getPostParam(con).append("userid", "" + userId).append("recipe_id",
				"" + recipeId), null, true, 0);
	}

	/**
	 * As in the search methods, the boolean comes from the caller; offset 0 and count 20 request
	 * /recipe/hots/0/20.
	 */
	public static Protocol getHotRecipes(Context con, boolean force, int offset, int count) {

		String url = HOST + "/recipe/hots/" + offset + "/" + count;
		return new CyverenProtocol(con, url, getPostParam(con), getHeader(con), force, 2);
	}

	public static Protocol getIngredientCatalog(Context con) {

		String url = HOST + "/recipe/ingredientscatalog";
		return new CyverenProtocol(con, url, getPostParam(con), getHeader(con), true, 2);
	}

	/**
	 * The category id is a path segment, e.g. catid 5 gives /recipe/catetags/5.
	 */
	public static Protocol getCateTags(Context con, int catid) {

		String url = HOST + "/recipe/catetags/" + catid;
		return new CyverenProtocol(con, url, getPostParam(con), getHeader(con), true, 2);
	}

	/**
	 * The recipe id goes in the path while author_id is sent as a parameter.
	 */
	public static Protocol getRecipeDetail(Context con, int recipeId, String author_id) {

		String url = HOST + "/recipe/detail/" + recipeId;
		return new CyverenProtocol(con, url, getPostParam(con).append("author_id", author_id), getHeader(con), true,
				2);
	}

	public static Protocol getRecipeComment(Context con, int recipeId, int offset, int count) {

		// Three trailing segments in this order: recipe id, offset, count; recipe 7, offset 0 and
		// count 10 give /recipe/flatcomments/7/0/10.
		String url = HOST + "/recipe/flatcomments/" + recipeId + "/" + offset + "/" + count;
		return new CyverenProtocol(con, url, getPostParam(con), getHeader(con), true, 2);
	}

	/**
	 * This starts from an empty Param instead of getPostParam, so only the fields listed below are
	 * sent, plus "client".
	 */
	public static Protocol getAddComment(Context con, int replyId, int postId, int recipeId, int type,
			String comment, String userid, int toUserId) {
		String url = HOST + "/user/addrecipecomment";
		// Each int is turned into text with "" +, and client is the inherited CLIENT_ID rather
		// than a value from the caller.
		return new CyverenProtocol(con, url, new Param().append("reply_id", "" + replyId)
				.append("content", comment).append("user_id", userid).append("post_id", "" + postId)
				.append("recipe_id", "" + recipeId).append("to_user_id", "" + toUserId).append("type", "" + type)
				.append("client", "" + CLIENT_ID), getHeader(con), true, 0);
	}

	public static Protocol getUserFavorites(Context context, String userid, int offset, int count, String tag_group_id) {

		// User id, offset and count all sit in the path; the tag group id is sent as "tag".
		String url = HOST + "/user/favorites/" + userid + "/" + offset + "/" + count;
		return new CyverenProtocol(context, url, getPostParam(context).append("tag", tag_group_id),
				getHeader(context), true, 2);
	}

	public static Protocol getDeleteComment(Context con, String userid, int comment_id) {
		String url = HOST + "/user/delrecipecomment/";
		// Starts from an empty Param like getAddComment, so only user_id and comment_id are sent,
		// with the header from getHeader.
		return new CyverenProtocol(con, url, new Param().append("user_id", "" + userid).append("comment_id",
				"" + comment_id), getHeader(con), true, 0);
	}

	public static Protocol checkUpdate(Context con, String client, String versionCode) {
		String url = HOST + "/pad/chkUpgrade";
		// The caller's version and client are appended after the common post parameters.
		return new CyverenProtocol(con, url, getPostParam(con).append("version", versionCode).append("client", client),
				getHeader(con), true, 0);
	}

	public static Protocol getMagazinesHeadlines(Context con) {
		String url = HOST + "/ekan/hots";
		return new CyverenProtocol(con, url, getPostParam(con), getHeader(con), true, 2);
	}

	public static Protocol getMagazinesList(Context con, int offset, int count) {
		String url = HOST + "/ekan/featured/" + offset + "/" + count;
		return new CyverenProtocol(con, url, getPostParam(con), getHeader(con), true, 2);
	}

	public static Protocol getMagazineDetail(Context con, int magazineId) {
		String url = HOST + "/ekan/topic/" + magazineId;
		return new CyverenProtocol(con, url, getPostParam(con), getHeader(con), true, 2);
	}

	/**
	 * A lookup by auid and channel, so it passes 2, although the unbind call with the same fields
	 * passes 0.
	 */
	public static Protocol checkHasBinding(Context con, String auid, String channel) {
		String url = HOST + "/user/checkauid";
		return new CyverenProtocol(con, url, getPostParam(con).append("auid", auid).append("channel", channel),
				getHeader(con), true, 2);
	}

	public static Protocol getUnbindSocial(Context con, String auid, String channel) {
		String url = HOST + "/user/unbindsocial";
		return new CyverenProtocol(con, url, getPostParam(con).append("auid", auid).append("channel", channel),
				getHeader(con), true, 0);
	}

	public static Protocol getUserInfo(Context context, String userid) {
		// The user id is a path segment, so no user field is added to the parameters.
		String url = HOST + "/user/info/" + userid;
		return new CyverenProtocol(context, url, getPostParam(context), getHeader(context), true,
				2);
	}

	public static Protocol bindOldAccount(Context context, String auid, String channel, String account, String pwd,
			String userphoto, String location, String gender) {
		String url = HOST + "/user/bindoldaccount";
		// Empty Param and null header, so only these seven fields are sent; the account goes under
		// the key "email".
		return new CyverenProtocol(context, url, new Param().append("auid", auid).append("email", account)
				.append("password", pwd).append("location", location).append("user_photo", userphoto)
				.append("gender", gender).append("channel", channel), null, true, 0);
	}

	public static Protocol bindNewAccount(Context context, String auid, String channel, String account, String pwd,
			String nick, String userphoto, String location, String gender) {
		String url = HOST + "/user/bindnewaccount";
		return new CyverenProtocol(context, url, new Param().append("auid", auid).append("email", account)
				.append("password", pwd).append("nick", nick).append("location", location)
				.append("user_photo", userphoto).append("gender", gender).append("channel", channel), null, true,
				0);
	}

	public static Protocol getThirdPartLogin(Context con, String auid, String nick, String account, String channel,
			String gender) {
		String url = HOST + "/user/sinaSignIn";
		// userid is not a parameter of this method; it is read from the UserInfo instance for this
		// context at call time.
		return new CyverenProtocol(con, url, new Param().append("auid", auid)
				.append("userid", UserInfo.getInstance(con).userid).append("account", account).append("nick", nick)
				.append("gender", gender).append("channel", channel), null, true, 0);
	}

}
