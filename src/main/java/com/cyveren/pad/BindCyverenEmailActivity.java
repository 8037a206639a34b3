/*
 * Binds a third-party sign-in, identified by the auid and channel intent extras, to a site
 * account: either by logging into an existing email account or by registering a new one, chosen
 * with a two-tab toggle tracked in focusIndex. Each submit button checks its fields and calls
 * request, which sends the bind call for the current tab and, on success, copies email and
 * password into the UserInfo singleton and saves the returned UserLoginBean through LoginModel.
 * After a new-account bind, the channel's profile is fetched for an avatar URL, which
 * synThirdPartUserAvatar downloads and then uploads to the user's profile. Network callbacks reach
 * the UI through runOnUiThread or the handler, whose message 1 closes the progress dialog, shows a
 * success toast and finishes the screen.
 */
package com.cyveren.pad;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.common.Common;
import com.cyveren.lib.net.ImageCacheProtocol;
import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.ReflectionFactory;
import com.cyveren.lib.util.SharePersistent;
import com.cyveren.lib.util.Tools;
import com.cyveren.pad.bean.EditUserInfoBean;
import com.cyveren.pad.bean.UserLoginBean;
import com.cyveren.pad.user.LoginModel;
import com.cyveren.pad.user.UserInfo;
import com.cyveren.social.QZone;
import com.cyveren.social.RenrenHelper;
import com.cyveren.social.TencentUserInfo;
import com.cyveren.social.TencentWeibo;
import com.cyveren.social.sinaweibo.SinaWeibo;
import com.cyveren.social.sinaweibo.UserMessage;
import com.cyveren.social.sinaweibo.WeiboHelper;
import com.cyveren.webapi.bean.Bean;
import com.renren.api.connect.android.AsyncRenren;
import com.renren.api.connect.android.Renren;
import com.renren.api.connect.android.RequestListener;
import com.renren.api.connect.android.exception.RenrenError;
import com.tencent.tauth.TencentOpenAPI;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BindCyverenEmailActivity extends PopupBaseActivity {

	/**
	 * Root of the inflated popup layout; every view lookup in initUI and in the tab listeners goes
	 * through it.
	 */
	private View bindEmailView;
	private QZone qzone;
	private Renren renren;
	/**
	 * Form containers for the two tabs; the tab listeners keep exactly one visible at a time.
	 */
	private LinearLayout oldAccountLayout, newAccountLayout;
	/**
	 * Values stored in focusIndex and used as row indexes into tabViewIds, so they must stay 0 and
	 * 1.
	 */
	private final int typeOldAccount = 0, typeNewAccount = 1;
	private int focusIndex = typeNewAccount;// 当前操作的tab,默认new
	private String auid;// 第三方用户的id，微博uid，qq openid, 人人uid
	private String channel;// 第三方渠道，1,2,3,5

	public BindCyverenEmailActivity() {
	}

	/**
	 * One row per focusIndex value: column 0 is a tab text view whose colour is changed, column 1
	 * a view whose background drawable is swapped when the tab changes.
	 */
	final int[][] tabViewIds = {
			{ R.id.bind_old_cyveren_email_text, R.id.new_layout },
			{ R.id.bind_new_cyveren_email_text, R.id.old_layout } };

	@Override
	protected View onSetContentView() {
		// Inflated with a null parent; the base class receives this view as the popup content.
		bindEmailView = View.inflate(context,
				R.layout.v_pop_bind_cyveren_email, null);

		qzone = QZone.getInstance(this);
		renren = new Renren(RenrenHelper.API_KEY, RenrenHelper.API_SECRET,
				RenrenHelper.API_ID, context);

		// Both extras are passed unchanged to the bind calls; channel must be non-null for a
		// new-account bind, because that success path calls channel.equals.
		auid = getIntent().getStringExtra("login_auid");
		channel = getIntent().getStringExtra("login_channel");

		Logger.e("auid : " + auid + " channel: " + channel);

		initUI();

		return bindEmailView;
	}

	private void initUI() {

		oldAccountLayout = (LinearLayout) bindEmailView
				.findViewById(R.id.bind_old_layout);
		newAccountLayout = (LinearLayout) bindEmailView
				.findViewById(R.id.bind_new_layout);

		bindEmailView.findViewById(R.id.old_layout).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Acts only when the other tab is active, so tapping the current tab again
						// changes nothing. It restyles the row for the tab being left, flips
						// focusIndex, then restyles the row for the tab being entered; the flip
						// must sit between the two steps because both read tabViewIds[focusIndex].
						if (focusIndex == typeNewAccount) {
							oldAccountLayout.setVisibility(View.VISIBLE);
							newAccountLayout.setVisibility(View.GONE);

							((TextView) bindEmailView
									.findViewById(tabViewIds[focusIndex][0]))
									.setTextColor(context.getResources()
											.getColor(R.color.text_red));
							bindEmailView
									.findViewById(tabViewIds[focusIndex][1])
									.setBackgroundResource(
											R.drawable.btn_right_press);

							focusIndex = typeOldAccount;

							((TextView) bindEmailView
									.findViewById(tabViewIds[focusIndex][0]))
									.setTextColor(context.getResources()
											.getColor(R.color.deep_gray));
							bindEmailView
									.findViewById(tabViewIds[focusIndex][1])
									.setBackgroundResource(
											R.drawable.btn_left_normal);

						}

					}
				});

		bindEmailView.findViewById(R.id.new_layout).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// Mirror of the old-tab listener: restyles the old row, sets focusIndex to
						// typeNewAccount, then restyles the new row with the opposite pair of
						// drawables.
						if (focusIndex == typeOldAccount) {
							oldAccountLayout.setVisibility(View.GONE);
							newAccountLayout.setVisibility(View.VISIBLE);

							((TextView) bindEmailView
									.findViewById(tabViewIds[focusIndex][0]))
									.setTextColor(context.getResources()
											.getColor(R.color.text_red));
							bindEmailView
									.findViewById(tabViewIds[focusIndex][1])
									.setBackgroundResource(
											R.drawable.btn_left_press);

							focusIndex = typeNewAccount;

							((TextView) bindEmailView
									.findViewById(tabViewIds[focusIndex][0]))
									.setTextColor(context.getResources()
											.getColor(R.color.deep_gray));
							bindEmailView
									.findViewById(tabViewIds[focusIndex][1])
									.setBackgroundResource(
											R.drawable.btn_right_normal);

						}
					}
				});

		final EditText oldEditEmail = (EditText) bindEmailView
				.findViewById(R.id.bind_old_email);
		final EditText oldEditPassword = (EditText) bindEmailView
				.findViewById(R.id.bind_old_password);
		bindEmailView.findViewById(R.id.bind_old_email_btn).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The email is trimmed before checking and sending; the password is passed
						// as typed.
						String email = oldEditEmail.getEditableText()
								.toString().trim();

						if (Tools.isEmptyString(email)) {
							showMessage("请输入邮箱");
						} else if (Tools.isEmptyString(oldEditPassword
								.getEditableText().toString())) {
							showMessage("请输入密码");
						} else {

							String password = oldEditPassword
									.getEditableText().toString();

							// An existing-account bind sends no nickname, empty photo and
							// location, and gender "0". The endpoint is still picked by focusIndex
							// inside request, not by which button was pressed.
							request(email, password, "", "", "", "0");
						}
					}
				});

		final EditText newEditEmail = (EditText) bindEmailView
				.findViewById(R.id.bind_new_email);
		final EditText newEditPassword = (EditText) bindEmailView
				.findViewById(R.id.bind_new_password);
		final EditText newEditnick = (EditText) bindEmailView
				.findViewById(R.id.bind_new_nick);
		bindEmailView.findViewById(R.id.bind_new_email_btn).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						String email = newEditEmail.getEditableText()
								.toString().trim();

						if (Tools.isEmptyString(email)) {
							showMessage("请输入邮箱");
						} else if (Tools.isEmptyString(newEditPassword
								.getEditableText().toString())) {
							showMessage("请输入密码");
						} else {
							String password = newEditPassword.getEditableText()
									.toString();
							String nick = newEditnick.getEditableText()
									.toString();
							// The nickname is checked last, so with all three fields empty the
							// user sees only the email prompt.
							if (Tools.isEmptyString(nick)) {
								showMessage("请输入昵称");
							} else {
								request(email, password, nick, "", "", "0");

							}

						}
					}
				});
	}

	private void showMessage(String message) {
		Common.showToast(getApplicationContext(), message, Toast.LENGTH_SHORT);
	}

	@Override
	protected boolean needLogin() {
		return false;
	}

	/**
	 * Sends the bind call for the active tab. For both tabs, success stores the credentials, saves
	 * the login bean and posts message 1; failure closes the progress dialog and toasts either a
	 * generic network string for IOException or the exception's own message.
	 */
	private void request(final String email, final String password,
			final String nick, String user_photo, String location,
			final String gender) {

		if (focusIndex == typeOldAccount) {
			Common.showProgress(this, "登录", "正在登录，请稍候。");

			Protocol protocol = WebAPI.bindOldAccount(context, auid, channel,
					email, password, user_photo, location, gender);

			protocol.startTrans(new Protocol.OnJsonProtocolResult(UserLoginBean.class) {

				@Override
				public void onResult(Bean result) {
					// The email and password are set on UserInfo before save(l), so they are in
					// place when LoginModel.save runs.
					UserLoginBean l = (UserLoginBean) result;
					if (!Tools.isEmptyString(email))
						UserInfo.getInstance(context).email = email;
					if (!Tools.isEmptyString(password))
						UserInfo.getInstance(context).password = password;
					save(l);
					handler.sendEmptyMessage(1);
				}

				@Override
				public void onException(final Exception e) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Common.dismissProgress();
							// An IOException gets the generic network-error string; any other
							// exception shows its message text.
							if (e instanceof IOException) {
								showMessage(getString(R.string.IOExceptionPoint));

							} else {
								showMessage(e.getMessage());
							}

						}

					});

				}
			});
		} else if (focusIndex == typeNewAccount) {
			Common.showProgress(this, "注册", "正在注册您的帐号，请稍候。");
			Protocol protocol = WebAPI.bindNewAccount(context, auid, channel,
					email, password, nick, user_photo, location, gender);

			protocol.startTrans(new Protocol.OnJsonProtocolResult(UserLoginBean.class) {

				@Override
				public void onResult(Bean result) {
					UserLoginBean l = (UserLoginBean) result;
					if (!Tools.isEmptyString(email))
						UserInfo.getInstance(context).email = email;
					if (!Tools.isEmptyString(password))
						UserInfo.getInstance(context).password = password;
					save(l);
					// Channel codes map to providers here: "1" Sina Weibo, "2" QQ, "3" Renren, "5"
					// Tencent Weibo. Any other code skips the profile fetch; index 0 makes each
					// fetch end in the avatar sync.
					if (channel.equals("1")) {
						getWeiboUserInfo(0);
					} else if (channel.equals("2")) {
						getQQUserInfo(0);
					} else if (channel.equals("3")) {
						getRenrenUserInfo(0);
					} else if (channel.equals("5")) {
						getTencentWeiboUserInfo(0);
					}
					// Posted right after the profile fetch is started, so the success toast and
					// finish do not depend on that fetch's outcome.
					handler.sendEmptyMessage(1);
				}

				@Override
				public void onException(final Exception e) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Common.dismissProgress();
							if (e instanceof IOException) {
								showMessage(getString(R.string.IOExceptionPoint));

							} else {
								showMessage(e.getMessage());
							}
						}
					});

				}
			});

		}
	}

	/**
	 * index selects what happens after the photo URL is stored: 0 runs the avatar sync; 1 also
	 * stores nick and gender from SinaWeibo's static fields and calls thirdPartLogin with channel
	 * "1".
	 */
	private void getWeiboUserInfo(final int index) {
		WeiboHelper.getUserInfo(this, SinaWeibo.userId,
				new WeiboHelper.RequestUserInfoListener() {

					@Override
					public void onFailed() {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								Common.showToast(getApplicationContext(),
										R.string.WeiboExceptionPoint,
										Toast.LENGTH_SHORT);
							}
						});

					}

					@Override
					public void onCompleted(String results) {
						try {
							JSONObject json = new JSONObject(results);
							UserMessage userMessage = (UserMessage) ReflectionFactory
									.create(json, UserMessage.class);
							// Prefers avatar_large; otherwise rewrites the small profile image
							// URL, e.g. a path containing "/50/" becomes one containing "/180/"
							// (every occurrence is replaced).
							if (userMessage.avatar_large != null)
								UserInfo.getInstance(getApplicationContext()).userPhoto = userMessage.avatar_large;
							else if (userMessage.profile_image_url != null)
								UserInfo.getInstance(getApplicationContext()).userPhoto = userMessage.profile_image_url
										.replace("/50/", "/180/");
							UserInfo.getInstance(getApplicationContext())
									.save();
							if (index == 0) {
								synThirdPartUserAvatar();
							} else if (index == 1) {
								UserInfo.getInstance(getApplicationContext()).nick = SinaWeibo.userNick;
								UserInfo.getInstance(getApplicationContext()).gender = SinaWeibo.gender;
								UserInfo.getInstance(getApplicationContext())
										.save();
								thirdPartLogin(SinaWeibo.userId,
										SinaWeibo.userNick, SinaWeibo.userName,
										"1", SinaWeibo.gender);

								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Common.dismissProgress();
									}
								});
							}
						} catch (JSONException e1) {
							// Parse failures are only logged; no toast is shown and the progress
							// dialog is left as is.
							e1.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

	}

	private void getQQUserInfo(final int index) {
		// Uses the QZone session's access token and openid; the returned bean supplies the
		// 100-pixel icon URL.
		TencentOpenAPI.userInfo(qzone.mAccessToken, QZone.APP_ID, qzone.mOpenId,
				new com.tencent.tauth.http.Callback() {
					@Override
					public void onSuccess(Object obj) {
						final com.tencent.tauth.bean.UserInfo bean = (com.tencent.tauth.bean.UserInfo) obj;
						UserInfo.getInstance(getApplicationContext()).userPhoto = bean
								.getIcon_100();
						UserInfo.getInstance(getApplicationContext()).save();
						if (index == 0) {
							synThirdPartUserAvatar();
						} else if (index == 1) {
							UserInfo.getInstance(getApplicationContext()).nick = bean
									.getNickName();
							// QQ sign-ins always record gender "1" and pass "1" to thirdPartLogin
							// with channel "2".
							UserInfo.getInstance(getApplicationContext()).gender = "1";
							UserInfo.getInstance(getApplicationContext())
									.save();
							thirdPartLogin(qzone.mOpenId, bean.getNickName(),
									"", "2", "1");
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Common.dismissProgress();
								}
							});
						}
					}

					@Override
					public void onFail(int ret, String msg) {
						// On failure only the progress dialog is closed; UserInfo is left
						// unchanged.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Common.dismissProgress();
							}
						});
					}
				});

	}

	private void getRenrenUserInfo(final int index) {
		AsyncRenren asynRenren = new AsyncRenren(renren);
		Bundle params = new Bundle();
		// Calls the Renren users.getInfo method with both the session key and the access token
		// from the Renren instance built in onSetContentView.
		params.putString("method", "users.getInfo");
		params.putString("session_key", renren.getSessionKey());
		params.putString("access_token", renren.getAccessToken());
		asynRenren.requestJSON(params, new RequestListener() {
			@Override
			public void onComplete(String response) {
				try {
					// The response is a JSON array whose first element is the user; getInt and
					// getString throw JSONException when a key is missing, which the catch below
					// handles.
					JSONObject values = new JSONArray(response)
							.getJSONObject(0);
					final int gender = values.getInt("sex");
					final String name = values.getString("name");
					final String headurl = values.getString("headurl");
					// The Renren display name is also stored as the "renren_anick" preference,
					// separate from UserInfo.
					SharePersistent.getInstance().savePerference(
							getApplicationContext(), "renren_anick", name);
					if (headurl != null) {
						UserInfo.getInstance(getApplicationContext()).userPhoto = headurl;
						UserInfo.getInstance(getApplicationContext()).save();
					}
					if (index == 0) {
						synThirdPartUserAvatar();
					} else if (index == 1) {
						UserInfo.getInstance(getApplicationContext()).nick = name;
						// The numeric sex is turned into text, e.g. 1 becomes "1", so that
						// synThirdPartUserAvatar can parse it back.
						UserInfo.getInstance(getApplicationContext()).gender = gender
								+ "";
						UserInfo.getInstance(getApplicationContext()).save();
						thirdPartLogin(renren.getCurrentUid() + "", name, "",
								"3", gender + "");

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Common.dismissProgress();
							}
						});
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// Renren errors and faults only log and close the progress dialog; no message
					// is shown.
					Common.dismissProgress();
				}

			}

			@Override
			public void onRenrenError(RenrenError renrenError) {
				renrenError.printStackTrace();
				Common.dismissProgress();
			}

			@Override
			public void onFault(Throwable fault) {
				fault.printStackTrace();
				Common.dismissProgress();
			}
		});
	}

	private void getTencentWeiboUserInfo(final int index) {
		TencentWeibo mTencentWeibo = new TencentWeibo(this);

		mTencentWeibo.getUserInfo(new TencentWeibo.TencentWeiboListener() {

			@Override
			public void onError() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Common.dismissProgress();
						Common.showToast(getApplicationContext(), "连接腾讯微博失败，请稍后重试",
								Toast.LENGTH_SHORT);
					}
				});
			}

			@Override
			public void onComplete(JSONObject obj) {
				try {

					// The profile fields are read from the "data" object of the response.
					TencentUserInfo tencentUserInfo = (TencentUserInfo) ReflectionFactory
							.create(obj.getJSONObject("data"),
									TencentUserInfo.class);
					if (tencentUserInfo.head != null) {
						// The head URL gets "/180" appended, e.g. head "h" becomes "h/180".
						UserInfo.getInstance(getApplicationContext()).userPhoto = tencentUserInfo.head
								+ "/180";
						UserInfo.getInstance(getApplicationContext()).save();
					}
					if (index == 0) {
						synThirdPartUserAvatar();
					} else if (index == 1) {
						UserInfo.getInstance(getApplicationContext()).nick = tencentUserInfo.nick;
						UserInfo.getInstance(getApplicationContext()).gender = tencentUserInfo.sex;
						UserInfo.getInstance(getApplicationContext()).save();
						thirdPartLogin(tencentUserInfo.openid,
								tencentUserInfo.nick, tencentUserInfo.name,
								"5", tencentUserInfo.sex);

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Common.dismissProgress();
							}
						});
					}
				} catch (Exception e) {
					// Any failure, including a missing "data" key, takes the same path as a failed
					// request: dismiss the dialog and show the connection toast.
					onError();
				}
			}
		});
	}

	/**
	 * Logs in through the third-party endpoint with the given provider id and channel code; on
	 * success it saves the login bean, starts the avatar sync and posts message 1. Failures are
	 * not reported.
	 */
	private void thirdPartLogin(String auserid, String nick,
			String auseraccount, String channel, String gender) {
		Protocol p = WebAPI.getThirdPartLogin(getApplicationContext(), auserid,
				nick, auseraccount, channel, gender);
		p.startTrans(new Protocol.OnJsonProtocolResult(UserLoginBean.class) {

			@Override
			public void onResult(Bean result) {
				LoginModel loginModel = new LoginModel(getApplicationContext());

				UserLoginBean userLoginBean = (UserLoginBean) result;
				loginModel.save(userLoginBean);
				synThirdPartUserAvatar();
				handler.sendEmptyMessage(1);
			}

			@Override
			public void onException(Exception e) {

			}
		});
	}

	/**
	 * Created while the activity is constructed on the main thread, so messages sent from network
	 * callbacks are handled on the UI thread. what 1 means success; what 2 would show msg.obj as
	 * text.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 成功
			if (msg.what == 1) {
				Common.dismissProgress();
				showMessage("登录成功");
				finish();
			} else if (msg.what == 2) {
				Common.dismissProgress();
				showMessage((String) msg.obj);
			}
		}

	};

	private void synThirdPartUserAvatar() {
		// Does nothing unless a photo URL has been stored. The download is started from the UI
		// thread, and its completion uploads the cached file as the new profile photo.
		if (!Tools.isEmptyString(UserInfo.getInstance(getApplicationContext()).userPhoto)) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					final ImageCacheProtocol imgP = new ImageCacheProtocol(
							getApplicationContext(),
							UserInfo.getInstance(getApplicationContext()).userPhoto);
					imgP.startTrans(new ImageCacheProtocol.Reciever() {
						@Override
						public void onProgress(String url, int prog) {

						}

						@Override
						public void onException(String url, Exception ex) {

						}

						@Override
						public void onRecieve(String url, Bitmap bm) {
							// Sends the cached image file path with the current nick and gender;
							// gender must be a decimal string, since Integer.parseInt throws
							// NumberFormatException otherwise. The last two arguments are passed
							// as -1.
							Protocol p = WebAPI.editUserInfo(
									getApplicationContext(),
									imgP.getCachePath(getApplicationContext(),
											UserInfo.getInstance(getApplicationContext()).userPhoto),
									UserInfo.getInstance(getApplicationContext()).nick,
									Integer.parseInt(UserInfo.getInstance(getApplicationContext()).gender),
									-1, -1);
							p.startTrans(new Protocol.OnJsonProtocolResult(
									EditUserInfoBean.class) {
								@Override
								public void onResult(Bean result) {
									EditUserInfoBean bean = (EditUserInfoBean) result;
									// Replaces the third-party URL with the photo URL the server
									// returns, so later reads use the site's copy.
									UserInfo.getInstance(getApplicationContext()).userPhoto = bean.user_photo;
									UserInfo.getInstance(getApplicationContext()).save();

								}

								@Override
								public void onException(Exception e) {
								}

							});
						}
					});
				}
			});
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// On a back press, if the intent carried any extras, returns to LoginActivity with
		// FLAG_ACTIVITY_CLEAR_TOP and consumes the key; without extras the default back handling
		// runs.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			Bundle bundle = this.getIntent().getExtras();
			if (bundle != null) {
				Intent intent = new Intent(getApplicationContext(),
						LoginActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Persists the login response through a fresh LoginModel; both bind success paths call it
	 * before posting message 1.
	 */
	private void save(UserLoginBean l) {
		LoginModel loginModel = new LoginModel(getApplicationContext());
		loginModel.save(l);
	}

}
