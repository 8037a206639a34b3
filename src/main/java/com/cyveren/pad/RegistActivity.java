/*
 * Registers a new account from an email, password and nickname, then logs in with the same
 * credentials. The confirm click checks the fields and starts the registration request, and its
 * callbacks post to handler. On success, handler stores the credentials in UserInfo and runs
 * LoginModel, whose callbacks post back to the same handler. One progress dialog covers both
 * requests; it is dismissed on either failure or on login success, which also closes the screen.
 */
package com.cyveren.pad;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.common.Common;
import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.net.Protocol.OnJsonProtocolResult;
import com.cyveren.lib.util.Tools;
import com.cyveren.pad.bean.UserRegistBean;
import com.cyveren.pad.user.LoginModel;
import com.cyveren.pad.user.LoginModel.LoginListener;
import com.cyveren.pad.user.UserInfo;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.webapi.json.WebAPIException;

public class RegistActivity extends PopupBaseActivity {

	private EditText emailEdit;
	private EditText passwordEdit;
	private EditText userNickEdit;
	/**
	 * Sent with every registration; nothing in this class changes it from 1.
	 */
	private int gender = 1;
	@Override
	protected void setTitle(TextView title) {
		title.setText("注册");
	}
	@Override
	public View onSetContentView() {
		View registView = View.inflate(context, R.layout.v_pop_regist, null);
		emailEdit = (EditText) registView.findViewById(R.id.regist_edittext_email);
		userNickEdit = (EditText) registView.findViewById(R.id.regist_edittext_nickname);
		passwordEdit = (EditText) registView.findViewById(R.id.regist_edittext_password);
		registView.findViewById(R.id.confirm).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only the email is trimmed; the password and nickname are sent as typed. Each
				// field must be non-empty before any request starts.
				String email = emailEdit.getEditableText().toString().trim();
				if(Tools.isEmptyString(email)){
					Toast.makeText(context, "请输入邮箱", Toast.LENGTH_SHORT).show();
					return ;
				}
				String password = passwordEdit.getEditableText().toString();
				if(Tools.isEmptyString(password)){
					Toast.makeText(context, "请输入密码", Toast.LENGTH_SHORT).show();
					return ;
				}
				String nick = userNickEdit.getEditableText().toString();
				if(Tools.isEmptyString(nick)){
					Toast.makeText(context, "请输入昵称", Toast.LENGTH_SHORT).show();
					return ;
				}
				Common.showProgress(activity,"注册","正在注册您的帐号，请稍候。");
				Protocol p = WebAPI.getUserRegist(RegistActivity.this, email, password, nick, gender);
				p.startTrans(new OnJsonProtocolResult(UserRegistBean.class) {
					@Override
					public void onResult(Bean bean) {
						handler.sendEmptyMessage(1);
					}
					@Override
					public void onException(Exception e) {
						// A WebAPIException shows its own message to the user; any other failure
						// shows a fixed text.
						if(e instanceof WebAPIException){
							handler.sendMessage(Message.obtain(handler, 2, e.getMessage()));
						}else{
							handler.sendMessage(Message.obtain(handler, 2, "注册失败"));
						}
					}
				});
			}
		});
		return registView;
	}
	
	/**
	 * Message codes: 1 means registration done, 2 means registration failed with the text in obj,
	 * 3 means login succeeded, and 4 means login failed with the text in obj.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(final Message msg) {
			if(msg.what == 1){
				// Registration succeeded: log in with the new account
				UserInfo.getInstance(context).email = emailEdit.getEditableText().toString().trim();
				UserInfo.getInstance(context).password = passwordEdit.getEditableText().toString();
				LoginModel loginModel = new LoginModel(context, emailEdit.getEditableText().toString().trim(), passwordEdit.getEditableText().toString(), new LoginListener() {
					
					@Override
					public void onSuccess(String userId) {
						handler.sendEmptyMessage(3);
					}

					@Override
					public void onFailed(String msg) {
						handler.sendMessage(Message.obtain(handler, 4, msg));
					}
				});
				// The progress dialog stays open here because the login request that follows
				// reuses it.
				Toast.makeText(context, "注册成功", Toast.LENGTH_SHORT).show();
				loginModel.login();
			}else if(msg.what == 2){
				Common.dismissProgress();
				Toast.makeText(context, (String)msg.obj, Toast.LENGTH_SHORT).show();
			}else if(msg.what == 3){
				Common.dismissProgress();
				Toast.makeText(context, "登录成功", Toast.LENGTH_SHORT).show();
				RegistActivity.this.finish();
			}else if(msg.what == 4){
				Common.dismissProgress();
				Toast.makeText(context, (String)msg.obj, Toast.LENGTH_SHORT).show();
			}
		};
	};
}
