/*
 * Shows a login popup that signs the user in either with email and password or through one of four
 * third-party authorizations, then loads the profile and closes. Email login goes through
 * LoginModel, whose listener posts message 1 (success) or 2 (failure text) to the handler. Each
 * third-party path first gets an id for the user from its provider, then calls checkLogin with
 * that id and a channel code of its own. Authorizations for Weibo and TencentWeibo finish in
 * onActivityResult, which must forward results to both. The provider clients are created lazily
 * and reused across taps.
 */
package com.cyveren.pad;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.common.Common;
import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.ReflectionFactory;
import com.cyveren.lib.util.SharePersistent;
import com.cyveren.lib.util.Tools;
import com.cyveren.pad.bean.UserBean;
import com.cyveren.pad.bean.UserInfoBean;
import com.cyveren.pad.bean.UserLoginBean;
import com.cyveren.pad.user.LoginModel;
import com.cyveren.pad.user.UserInfo;
import com.cyveren.social.QZone;
import com.cyveren.social.RenrenHelper;
import com.cyveren.social.SimpleRenrenAuthListener;
import com.cyveren.social.TencentUserInfo;
import com.cyveren.social.TencentWeibo;
import com.cyveren.social.sinaweibo.SinaWeibo;
import com.cyveren.social.sinaweibo.WeiboHelper;
import com.cyveren.webapi.bean.Bean;
import com.renren.api.connect.android.AsyncRenren;
import com.renren.api.connect.android.Renren;
import com.renren.api.connect.android.RequestListener;
import com.renren.api.connect.android.exception.RenrenAuthError;
import com.renren.api.connect.android.exception.RenrenError;
import com.renren.api.connect.android.view.RenrenAuthListener;
import com.weibo.net.Weibo;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends PopupBaseActivity {
	private View loginViewRoot;
	private EditText emailEdit;
	private EditText passwordEdit;

	private Renren renren;
	private QZone qzone;
	private TencentWeibo tencentWeibo;

	/**
	 * Created without a Looper, so it runs on the thread that builds the activity, normally the
	 * main thread. Network callbacks post here instead of touching views. Message 1 dismisses
	 * progress, starts the profile fetch and closes the popup. Message 2 shows msg.obj, which must
	 * be a String, and keeps the popup open.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				Common.dismissProgress();
				Toast.makeText(context, "登录成功", Toast.LENGTH_SHORT).show();
				// This only starts the profile request; its reply arrives after finish(), and an
				// exception while starting it is ignored so the popup still closes.
				try {
					getUserInfo();
				} catch (Exception e) {
				}
				finish();
			} else if (msg.what == 2) {
				Common.dismissProgress();
				Toast.makeText(context, (String) msg.obj, Toast.LENGTH_SHORT)
						.show();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void setTitle(TextView _title) {
		super.setTitle(_title);
		_title.setText("登录");
	}

	@Override
	protected void setRightButton(TextView _rightBtn) {
		super.setRightButton(_rightBtn);
		_rightBtn.setVisibility(View.VISIBLE);
		_rightBtn.setBackgroundResource(R.drawable.btn_yellow);
		_rightBtn.setText("注册");
		_rightBtn.setTextColor(getResources().getColor(R.color.white));
		// Registration replaces this popup rather than opening on top of it.
		_rightBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(context, RegistActivity.class));
				finish();
			}
		});

	}

	@Override
	protected View onSetContentView() {
		// Inflated with a null parent. The fields set here are read in onResume and by the login
		// methods, so they rely on this having run first.
		loginViewRoot = View.inflate(context, R.layout.v_pop_login, null);
		emailEdit = (EditText) loginViewRoot
				.findViewById(R.id.login_edittext_email);
		passwordEdit = (EditText) loginViewRoot
				.findViewById(R.id.login_edittext_password);
		TextView frogetPassword = (TextView) loginViewRoot
				.findViewById(R.id.forget_password);
		frogetPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = "http://m.cookbook.example/main/forgetpassword";
				Intent intent = new Intent(context, WebViewActivity.class);
				intent.putExtra("web_view_url", url);
				intent.putExtra("web_view_title", "忘记密码");
				startActivity(intent);
			}
		});
		return loginViewRoot;
	}

	/**
	 * Requests the profile for the stored user id and copies it into the UserInfo singleton. Text
	 * fields are copied only when non-empty, so a blank server value keeps the cached one, while
	 * the five counts are always overwritten. save() is called once, after every field is set. A
	 * failed request is ignored.
	 */
	private void getUserInfo() {
		WebAPI.getUserInfo(context, UserInfo.getInstance(context).userid)
				.startTrans(
						new Protocol.OnJsonProtocolResult(UserInfoBean.class) {
							@Override
							public void onResult(Bean _bean) {
								UserBean bean = ((UserInfoBean) _bean).userBean;
								if (!Tools.isEmptyString(bean.user_id)) {
									UserInfo.getInstance(context).userid = bean.user_id;// 存储用户id
								}
								if (!Tools.isEmptyString(bean.nick)) {
									UserInfo.getInstance(context).nick = bean.nick;// 存储用户昵称
								}

								if (!Tools.isEmptyString(bean.user_photo)) {
									UserInfo.getInstance(context).userPhoto = bean.user_photo;
								}

								if (!Tools.isEmptyString(bean.location)) {
									UserInfo.getInstance(context).location = bean.location;
								}

								UserInfo.getInstance(context)
										.setUserCreateRecipeCount(
												bean.recipes_count);
								UserInfo.getInstance(context)
										.setUserFavorRecipeCount(
												bean.favorites_count);
								UserInfo.getInstance(context)
										.setUserFriendsCount(
												bean.following_count);
								UserInfo.getInstance(context)
										.setUserDiaryCount(bean.diaries_count);
								UserInfo.getInstance(context)
										.setUserFollowerCount(
												bean.followers_count);
								UserInfo.getInstance(context).save();
							}

							public void onException(Exception e) {
							};
						});
	}

	/**
	 * 账号登录
	 */
	private void loginCyveren() {
		String email = emailEdit.getEditableText().toString().trim();
		// The password is sent as typed, as the button check tests it and registration sends it.
		String password = passwordEdit.getEditableText().toString();

		// On this path the handler dismisses the progress dialog on either outcome.
		Common.showProgress(activity, "登录", "正在登录，请稍候。");

		login(activity, email, password);
	}

	/**
	 * Callers pass their own Activity, but the result always goes to this instance's handler. The
	 * auid given to onSuccess is not used here.
	 */
	public void login(Activity activity, String email, String password) {
		LoginModel loginModel = new LoginModel(activity, email, password,
				new LoginModel.LoginListener() {
					@Override
					public void onSuccess(String auid) {
						handler.sendEmptyMessage(1);
					}

					@Override
					public void onFailed(String message) {
						handler.sendMessage(Message.obtain(handler, 2, message));
					}
				});
		loginModel.login();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Listeners are attached again on every resume. Each set call replaces the previous
		// listener, so repeated resumes do not add duplicates.
		Button button = (Button) loginViewRoot.findViewById(R.id.confirm);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String email = emailEdit.getEditableText().toString().trim();
				String password = passwordEdit.getEditableText().toString();
				// Email is checked before password, so when both are empty only the email prompt
				// appears.
				if (email == null || email.length() == 0) {
					Toast.makeText(context, "请输入邮箱", Toast.LENGTH_SHORT).show();
				} else if (password == null || password.length() == 0) {
					Toast.makeText(context, "请输入密码", Toast.LENGTH_SHORT).show();
				} else {
					loginCyveren();
				}
			}
		});

		loginViewRoot.findViewById(R.id.login_sina).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						sinaLogin();
					}
				});

		loginViewRoot.findViewById(R.id.login_qq).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						qzoneLogin();
					}
				});

		loginViewRoot.findViewById(R.id.login_renren).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						renrenLogin();
					}
				});

		loginViewRoot.findViewById(R.id.login_tencent).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						qqWeiboLogin();
					}
				});
	}

	private void sinaLogin() {
		WeiboHelper.reqAccessToken(activity,
				new WeiboHelper.RequestTokenListener() {
					@Override
					public void onFailed() {
						// The failure toast is posted to the main thread because the thread this
						// callback runs on is not known here.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(context, "绑定失败",
										Toast.LENGTH_SHORT).show();
							}
						});
					}

					@Override
					public void onCompleted() {
						// SinaWeibo.userId is read only when authorization completes and is sent
						// with channel code 1.
						checkLogin(SinaWeibo.userId, "1");
					}
				});
	}

	private void qzoneLogin() {
		if (qzone == null) {
			qzone = QZone.getInstance(activity);
		}
		// A failed QZone authorization shows nothing. On success the mOpenId read afterwards is
		// sent with channel code 2.
		qzone.auth(new QZone.OAuthListener() {
			@Override
			public void onFailed() {

			}

			@Override
			public void onCompelete() {
				checkLogin(qzone.mOpenId, "2");
			}
		});
	}

	private void renrenLogin() {
		if (renren == null) {
			renren = new Renren(RenrenHelper.API_KEY, RenrenHelper.API_SECRET,
					RenrenHelper.API_ID, activity);
		}

		RenrenAuthListener listener = new SimpleRenrenAuthListener(activity,
				"User Agent Flow") {
			@Override
			public void onRenrenAuthError(RenrenAuthError renrenAuthError) {
				super.onRenrenAuthError(renrenAuthError);
				Toast.makeText(context, renrenAuthError.getError(),
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onComplete(Bundle values) {
				// The uid is saved under "renren_auid" before the binding check; appending ""
				// gives its string form. The nickname fetch runs alongside the check.
				SharePersistent.getInstance().savePerference(
						context.getApplicationContext(), "renren_auid",
						renren.getCurrentUid() + "");
				checkLogin(renren.getCurrentUid() + "", "3");
				getRenrenUserInfo();
			}

			@Override
			public void onCancelLogin() {
				super.onCancelLogin();
			}

			@Override
			public void onCancelAuth(Bundle values) {
				super.onCancelAuth(values);
			}
		};

		// These permissions are requested along with the login authorization.
		String[] permissionKeys = { "send_invitation", "publish_feed" };
		renren.authorize(activity, permissionKeys, listener);
	}

	private void qqWeiboLogin() {
		if (tencentWeibo == null) {
			tencentWeibo = new TencentWeibo(activity);
		}
		// With a stored authorization the profile is fetched at once. Otherwise authorization
		// starts and its result comes back through onActivityResult, which then calls
		// getTencentWeiboUserInfo.
		if (tencentWeibo.hasOAuthed()) {
			// 获取用户信息
			getTencentWeiboUserInfo();
		} else {
			tencentWeibo.getOAuthV2ImplicitGrant();
		}
	}

	private void getTencentWeiboUserInfo() {
		Common.showProgress(activity, false);
		tencentWeibo.getUserInfo(new TencentWeibo.TencentWeiboListener() {
			@Override
			public void onError() {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Common.dismissProgress();
						Common.showToast(context.getApplicationContext(),
								"连接腾讯微博失败，请稍后重试", Toast.LENGTH_SHORT);
					}
				});
			}

			@Override
			public void onComplete(JSONObject jb) {
				TencentUserInfo user;
				try {
					// Maps the "data" object onto TencentUserInfo by reflection and caches nick
					// and sex before the check with channel code 5. Any failure while parsing,
					// mapping or saving routes to onError, which dismisses progress and shows a
					// toast on the main thread.
					user = (TencentUserInfo) ReflectionFactory.create(
							jb.getJSONObject("data"), TencentUserInfo.class);
					UserInfo.getInstance(context.getApplicationContext()).nick = user.nick;
					UserInfo.getInstance(context.getApplicationContext()).gender = user.sex;
					UserInfo.getInstance(context.getApplicationContext())
							.save();
					Common.dismissProgress();
					checkLogin(user.openid, "5");
				} catch (Exception e) {
					onError();
				}
			}
		});
	}

	/**
	 * Fetches only the display name. It is taken from the first array element and saved under
	 * "renren_anick". Errors are printed and otherwise ignored, so a failed fetch leaves any
	 * earlier saved nickname in place.
	 */
	private void getRenrenUserInfo() {
		AsyncRenren asynRenren = new AsyncRenren(renren);
		Bundle params = new Bundle();
		params.putString("method", "users.getInfo");
		params.putString("session_key", renren.getSessionKey());
		params.putString("access_token", renren.getAccessToken());
		asynRenren.requestJSON(params, new RequestListener() {
			@Override
			public void onRenrenError(RenrenError renrenError) {
				renrenError.printStackTrace();
			}

			@Override
			public void onFault(Throwable fault) {
				fault.printStackTrace();
			}

			@Override
			public void onComplete(final String response) {
				JSONArray jar = null;
				try {
					jar = new JSONArray(response);
					JSONObject retJsonObjec = jar.getJSONObject(0);
					String name = retJsonObjec.getString("name");
					SharePersistent.getInstance().savePerference(
							context.getApplicationContext(), "renren_anick",
							name);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * This is the shared final step for every third-party login. A bound account is saved locally
	 * and reported as success through message 1. Any non-IO exception is taken to mean the account
	 * is unbound, and the user is sent to BindCyverenEmailActivity with the same auid and channel.
	 * An IOException only shows a network error and keeps the popup open.
	 */
	private void checkLogin(final String auid, final String channel) {
		// Posted to the main thread because this is called from provider callbacks as well as from
		// UI handlers.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Common.showProgress(activity, "提示", "授权成功，正在登录。", false);
			}
		});

		WebAPI.checkHasBinding(context.getApplicationContext(), auid, channel)
				.startTrans(
						new Protocol.OnJsonProtocolResult(UserLoginBean.class) {
							@Override
							public void onResult(Bean _bean) {
								UserLoginBean userLoginBean = (UserLoginBean) _bean;
								// This LoginModel is built only for saving the returned login.
								// Message 1 then dismisses progress and closes the popup.
								LoginModel loginModel = new LoginModel(context
										.getApplicationContext());
								loginModel.save(userLoginBean);
								handler.sendEmptyMessage(1);
							}

							public void onException(final Exception e) {
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Common.dismissProgress();
										// Only an IOException is treated as a network problem.
										// Every other exception, including a failure to parse the
										// reply, leads to the binding screen.
										if (e instanceof IOException) {
											Common.showToast(
													context,
													getString(R.string.IOExceptionPoint),
													Toast.LENGTH_SHORT);
										} else {
											Intent intent = new Intent(
													getApplicationContext(),
													BindCyverenEmailActivity.class);
											intent.putExtra("login_auid", auid);
											intent.putExtra("login_channel",
													channel);
											startActivity(intent);
											finish();
										}
									}
								});
							};
						});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Every result is passed to both Weibo and TencentWeibo without checking requestCode.
		// tencentWeibo is created here if it is still null so the callback can be handled.
		Weibo.getInstance().authorizeCallBack(requestCode, resultCode, data);
		if (tencentWeibo == null) {
			tencentWeibo = new TencentWeibo(activity);
		}
		tencentWeibo.oAuthCallBack(requestCode, resultCode, data,
				new TencentWeibo.TencentWeiboListener() {
					@Override
					public void onError() {
						Common.showToast(activity, "授权失败", Toast.LENGTH_SHORT);
					}

					@Override
					public void onComplete(JSONObject jb) {
						getTencentWeiboUserInfo();
					}
				});
	}
}
