/*
 * Signs a user in through the web API and merges the returned account data into the shared
 * UserInfo object. login sends the stored user id with the email and password given to the
 * constructor. On success, save copies the response into UserInfo and persists it, and only then
 * does the optional listener receive the current user id. On failure, the listener receives the
 * exception message.
 */
package com.cyveren.pad.user;

import android.content.Context;

import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Tools;
import com.cyveren.pad.bean.UserLoginBean;
import com.cyveren.pad.webapi.CyverenWebAPI;
import com.cyveren.webapi.bean.Bean;

import java.io.IOException;

public class LoginModel{
	
	private Context context;
	private String email;
	private String password;
	private LoginListener loginListener;
	
	public LoginModel(Context context, String email, String password, LoginListener listener){
		this.context = context;
		this.email = email;
		this.password = password;
		loginListener = listener;
	}
	
	/**
	 * Leaves email, password and listener null. This suits calling save directly; login on such a
	 * model would pass null credentials and report its outcome to no one.
	 */
	public LoginModel(Context context){
		this(context, null, null, null);
	}
	
	public void login(){
		String userId = UserInfo.getInstance(context).userid;
		if(Tools.isEmptyString(userId)){
			// The server is always sent some id, with "0" standing for none stored on this device.
			userId = "0";
		}
		Protocol p = CyverenWebAPI.getLogin(context, email, password, userId);
		p.startTrans(new Protocol.OnJsonProtocolResult(UserLoginBean.class) {
			
			@Override
			public void onResult(Bean result) {
				// Saving comes first, so onSuccess reports the id from this response. If the
				// response has an empty user_id, the id stored earlier is reported instead.
				save((UserLoginBean) result);
				if(loginListener != null){
					loginListener.onSuccess(UserInfo.getInstance(context).userid);
				}
			}
			
			@Override
			public void onException(Exception e) {
				if(loginListener != null){
					String msg = e.getMessage();
					if(e instanceof IOException){
					}
					// The listener receives the raw exception message, which can be null.
					loginListener.onFailed(msg);
				}
			}
		});
	}
	
	public void save(UserLoginBean bean){
		if(!Tools.isEmptyString(bean.user_id)){
			UserInfo.getInstance(context).userid = bean.user_id;
		}
		// The email used for this login wins over the one in the response; the response email is
		// taken only when none was given here.
		if (!Tools.isEmptyString(email)){
			UserInfo.getInstance(context).email = email;
		} else if(!Tools.isEmptyString(bean.email)){
			UserInfo.getInstance(context).email = bean.email;
		}
		if(!Tools.isEmptyString(bean.nick)){
			UserInfo.getInstance(context).nick = bean.nick;
		}
		// The password comes only from this model, never from the response.
		if(!Tools.isEmptyString(password)){
			UserInfo.getInstance(context).password = password;
		}
		if(!Tools.isEmptyString(bean.user_photo)){
			UserInfo.getInstance(context).userPhoto = bean.user_photo;
		}
		if(!Tools.isEmptyString(bean.mobile)){
			UserInfo.getInstance(context).mobile = bean.mobile;
		}
		// Gender, verified and setted_email are always overwritten. The text fields above keep
		// their old values when the response leaves them empty.
		UserInfo.getInstance(context).gender = "" + bean.gender;
		UserInfo.getInstance(context).verified = bean.verified;
		UserInfo.getInstance(context).setted_email = bean.setted_email;
		
		if(!Tools.isEmptyString(bean.sign)){
			UserInfo.getInstance(context).sign = bean.sign;
		}
		if (!Tools.isEmptyString(bean.user_cover)){
			UserInfo.getInstance(context).userCover = bean.user_cover;
		}
		
		if(!Tools.isEmptyString(bean.location)){
			UserInfo.getInstance(context).location = bean.location;
		}
		
		// This save writes the old count fields. Each setter below then replaces one count with
		// the response value, clamped at zero, and persists it again; following_count becomes the
		// friends count.
		UserInfo.getInstance(context).save();
		UserInfo.getInstance(context).setUserFollowerCount(bean.followers_count);
		UserInfo.getInstance(context).setUserFriendsCount(bean.following_count);
		UserInfo.getInstance(context).setUserCreateRecipeCount(bean.recipes_count);
		UserInfo.getInstance(context).setUserDiaryCount(bean.diaries_count);
		UserInfo.getInstance(context).setUserFavorRecipeCount(bean.favorites_count);
	}
	
	public interface LoginListener{
		public void onSuccess(String user_id);
		public void onFailed(String msg);
	}
}
