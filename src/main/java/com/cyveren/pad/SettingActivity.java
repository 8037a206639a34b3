/*
 * Builds a settings popup where the user can sign in or out of the app account, grant or revoke
 * four social authorizations, check for an update, and open the about and feedback screens.
 * onCreate creates the Renren, QZone and Tencent Weibo clients. onSetContentView inflates the
 * layout and wires a click handler to each row. onResume calls refreshView, which rereads every
 * login and token state and rewrites the row labels. Each revoke asks for confirmation, clears the
 * local credential and refreshes; the Sina and Renren paths also send an unbind request to the
 * server.
 */
package com.cyveren.pad;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.common.Common;
import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.SharePersistent;
import com.cyveren.lib.util.Tools;
import com.cyveren.pad.bean.CheckUpdateBean;
import com.cyveren.pad.bean.SimpleBean;
import com.cyveren.pad.user.UserInfo;
import com.cyveren.social.QZone;
import com.cyveren.social.RenrenHelper;
import com.cyveren.social.SimpleRenrenAuthListener;
import com.cyveren.social.TencentWeibo;
import com.cyveren.social.sinaweibo.SinaWeibo;
import com.cyveren.social.sinaweibo.WeiboHelper;
import com.cyveren.webapi.bean.Bean;
import com.renren.api.connect.android.Renren;
import com.renren.api.connect.android.view.RenrenAuthListener;
import com.weibo.net.Weibo;

import java.io.IOException;

import org.json.JSONObject;

public class SettingActivity extends PopupBaseActivity {
	private View settingView;
	private TextView sinabindView;
	private TextView renrenbindView;
	private TextView qqzonebindView;
	private TextView tencentbindView;
	
	/**
	 * These clients are shared by the click handlers, refreshView and onActivityResult, none of
	 * which null-check them, so they must exist before any of those run.
	 */
	private Renren renren;
	private QZone qzone;
	private TencentWeibo tencentWeibo;
	
	/**
	 * Holds versionName with its dots removed, e.g. 2.1.3 becomes 213, and is sent to the update
	 * check as the current version.
	 */
	private String ver ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		renren = new Renren(RenrenHelper.API_KEY, RenrenHelper.API_SECRET, RenrenHelper.API_ID, context);
		qzone = QZone.getInstance(activity);

		tencentWeibo = new TencentWeibo(activity);
	}
	
	
	@Override
	protected void setLeftButton(TextView leftButtonView) {
		super.setLeftButton(leftButtonView);
		leftButtonView.setText("关闭");
		leftButtonView.setBackgroundResource(R.drawable.btn_small);
	}
	
	@Override
	protected void setTitle(TextView titleView) {
		super.setTitle(titleView);
		titleView.setText("设置");
	}
	
	@Override
	protected View onSetContentView() {
	
		// settingView is kept in a field because refreshView finds the user name and login views
		// through it, so refreshing depends on this method having already run.
		settingView  = View.inflate(context, R.layout.v_pop_setting, null);
		settingView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
	
		// 配置各种平台的数据
	
		this.sinabindView = (TextView) settingView.findViewById(R.id.setting_sina_bind);
		this.renrenbindView = (TextView) settingView.findViewById(R.id.setting_renren_bind);
		this.qqzonebindView = (TextView) settingView.findViewById(R.id.setting_qq_bind);
		this.tencentbindView = (TextView) settingView.findViewById(R.id.setting_tencent_bind);
	
		// 配置腾讯微博
		settingView.findViewById(R.id.setting_layout_tencent).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The row toggles: with an existing authorization it asks to revoke, otherwise it
				// starts implicit-grant authorization, whose activity result is passed to
				// tencentWeibo.oAuthCallBack in onActivityResult.
				if (tencentWeibo.hasOAuthed()) {
					// 如果登录了,说明要取消授权
					DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							tencentWeibo.deleteToken();
							refreshView();
						}
					};
	
					// Choosing 返回 runs cencelClickListener, which only refreshes the labels.
					Common.builder(SettingActivity.this).setTitle("提示").setMessage("确认取消腾讯微博授权吗？").setNegativeButton("返回", cencelClickListener)
							.setPositiveButton("确定", ok).show();
	
				} else {
					tencentWeibo.getOAuthV2ImplicitGrant();
				}
			}
		});
	
		// 配置新浪微博
		settingView.findViewById(R.id.setting_layout_sina).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
	
				if (SinaWeibo.isTokenCorrect(context)) {
					// 如果登录了,说明要取消授权
					DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// 增加取消授权接口
							unbindSocial(SinaWeibo.userId, "1");
	
							// The unbind request is started with SinaWeibo.userId before the local
							// token is deleted, and the local revoke goes ahead whatever the
							// server answers, since unbindSocial only logs failures.
							SinaWeibo.deleteToken(context);
							refreshView();
						}
					};
					Common.builder(SettingActivity.this).setTitle("提示").setMessage("确认取消新浪微博授权吗？").setNegativeButton("返回", cencelClickListener)
							.setPositiveButton("确定", ok).show();
	
				} else {
					// 如果没有登录说明要做登入处理
					WeiboHelper.reqAccessToken(SettingActivity.this, new WeiboHelper.RequestTokenListener() {
						@Override
						public void onCompleted() {
							// Both outcomes refresh, so the label matches whatever token state the
							// helper left behind.
							Common.showToast(activity, "授权成功", Toast.LENGTH_SHORT);
							refreshView();
						}
	
						@Override
						public void onFailed() {
							Common.showToast(activity, "授权失败", Toast.LENGTH_SHORT);
							refreshView();
						}
					});
				}
			}
		});
	
		// 配置人人网
		settingView.findViewById(R.id.setting_layout_renren).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (renren.isSessionKeyValid()) {
					// 如果登录了,说明要取消授权
					DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The uid is read before logout, so the unbind request still names the
							// account being removed.
							unbindSocial("" + renren.getCurrentUid(), "3");
							renren.logout(SettingActivity.this);
	
							refreshView();
						}
					};
	
					Common.builder(SettingActivity.this).setTitle("提示").setMessage("确认取消人人网授权吗？").setNegativeButton("返回", cencelClickListener)
							.setPositiveButton("确定", ok).show();
				} else {
					// 如果没有登录说明要做登入处理
					RenrenAuthListener listener = new SimpleRenrenAuthListener(SettingActivity.this, "User Agent Flow") {
						// Each Renren callback moves its view work onto the UI thread with
						// runOnUiThread; the two cancel callbacks refresh first and then delegate
						// to the superclass.
						public void onComplete(Bundle values) {
							super.onComplete(values);
							activity.runOnUiThread(new Runnable() {
	
								@Override
								public void run() {
									Common.showToast(activity, "授权成功", Toast.LENGTH_SHORT);
									refreshView();
								}
							});
						}
	
						public void onCancelLogin() {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									refreshView();
								}
							});
							super.onCancelLogin();
						}
	
						public void onCancelAuth(Bundle values) {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									refreshView();
								}
							});
							super.onCancelAuth(values);
						}
					};
					String scope[] = { "send_invitation", "publish_feed" };
					renren.authorize(SettingActivity.this, scope, listener);
				}
			}
		});
	
		// 配置QQ 空间的授权公用
		settingView.findViewById(R.id.setting_layout_qq).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (qzone.satisfyConditions()) {
					// 如果登录了,说明要取消授权
					DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
	
							// The QZone revoke is local only: no unbind request is sent, unlike
							// the Sina and Renren paths.
							qzone.logout();
							refreshView();
						}
					};
	
					Common.builder(SettingActivity.this).setTitle("提示").setMessage("确认取消QQ空间授权吗？").setNegativeButton("返回", cencelClickListener)
							.setPositiveButton("确定", ok).show();
	
				} else {
					// Success and failure both only refresh, so QZone shows no toast either way.
					qzone.auth(new QZone.OAuthListener() {
						public void onFailed() {
							refreshView();
						}
	
						public void onCompelete() {
							refreshView();
						}
					});
				}
			}
		});
	
		// 获取版本信息
		ver = "";
		try {
			// Example: versionName 2.1.3 displays as 当前版本2.1.3 and sets ver to 213. If the package
			// lookup throws, ver stays as assigned above and the version label is left unchanged.
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			String name = packageInfo.versionName;
			ver = name.replace(".", "");
			TextView version = (TextView) settingView.findViewById(R.id.version_name);
			version.setText("当前版本" + name);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		// 退出账号
		settingView.findViewById(R.id.setting_layout_username).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Signed in, the row asks to log out; signed out, it opens LoginActivity, and
				// coming back from it runs onResume and therefore refreshView.
				if (UserInfo.getInstance(context).hasLogin()) {
					// 如果登录了,说明要退出登录
					DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							UserInfo.getInstance(context).logout();
							// 删除意见反馈的内容
							SharePersistent.getInstance().deletePerference(context, "feedback_content");
							SharePersistent.getInstance().deletePerference(context, "feenback_email");
							// refreshView runs after UserInfo.logout, so hasLogin reads false and
							// the row switches to 登录 before the logout broadcast is sent.
							refreshView();
	
							sendLogOutBroadcast();
	
						}
					};
					Common.builder(SettingActivity.this).setTitle("提示").setMessage("确认退出登录吗？").setNegativeButton("返回", cencelClickListener)
							.setPositiveButton("确定", ok).show();
				} else {
					startActivity(new Intent(context, LoginActivity.class));
				}
			}
		});
	
		// 检测升级
		settingView.findViewById(R.id.setting_layout_versionName).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	
				// The progress dialog is dismissed on the UI thread in both onResult and
				// onException, so every finished request closes it.
				Common.showProgress(activity, "提示", "检测中，请稍候...");
				// Sends channel "1" with ver; a result whose url is empty shows nothing beyond
				// closing the progress dialog.
				WebAPI.checkUpdate(getApplicationContext(), "1", ver).startTrans(new Protocol.OnJsonProtocolResult(CheckUpdateBean.class) {
					@Override
					public void onResult(Bean result) {
	
						final CheckUpdateBean bean = (CheckUpdateBean) result;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Common.dismissProgress();
								if (!Tools.isEmptyString(bean.url)) {
									// The changelog becomes the message, and 确定 opens bean.url
									// through ACTION_VIEW.
									new AlertDialog.Builder(activity).setTitle("提示")
											.setMessage(bean.changelog)
											.setNegativeButton("取消", null)
											.setPositiveButton("确定", new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(bean.url));
													startActivity(intent);
												}
											}).show();
								}
							}
						});
					}
	
					@Override
					public void onException(Exception e) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Common.dismissProgress();
								// A network failure says so; the server's refusal means the
								// version is already the latest.
								Common.showToast(activity, e instanceof IOException ? getString(R.string.IOExceptionPoint)
										: "已经是最新版本了", Toast.LENGTH_SHORT);
							}
						});
					}
				});
			}
		});
	
		// 点击关于我们
		settingView.findViewById(R.id.setting_layout_aboutus).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(activity, AboutActivity.class));
			}
		});
	
		settingView.findViewById(R.id.setting_layout_feedback).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(activity, FeedbackActivity.class));
			}
		});

		return settingView;
	}
	

	@Override
	public void onResume() {
		super.onResume();
		refreshView();
	}

	// 刷新显示的图标和文字
	private void refreshView() {
		// Every call recomputes the labels of all five rows from current state, so any path can
		// call it repeatedly; it requires settingView and the four bind views to be set already.
		TextView userNameView = (TextView) settingView.findViewById(R.id.user_name);
		TextView userLoginView = (TextView) settingView.findViewById(R.id.user_login);
	
		// 根据用户的登录情况来决定是否要显示登录或者退出
		if (UserInfo.getInstance(context).hasLogin()) {
			userNameView.setText(UserInfo.getInstance(context).nick);
			userLoginView.setText("登出");
		} else {
			userNameView.setText("登录");
			userLoginView.setText("");
		}
	
		// 更改授权信息
		if (SinaWeibo.isTokenCorrect(context)) {
			sinabindView.setText("取消授权");
		} else {
			sinabindView.setText("授权");
		}
	
		if (renren.isSessionKeyValid()) {
			renrenbindView.setText("取消授权");
		} else {
			renrenbindView.setText("授权");
	
		}
	
		if (qzone.satisfyConditions()) {
			qqzonebindView.setText("取消授权");
		} else {
			qqzonebindView.setText("授权");
		}
	
		if (tencentWeibo.hasOAuthed()) {
			tencentbindView.setText("取消授权");
		} else {
			tencentbindView.setText("授权");
		}
	
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every activity result goes to both the Sina and the Tencent handler, each receiving the
		// same requestCode and resultCode.
		Weibo.getInstance().authorizeCallBack(requestCode, resultCode, data);
		// A Tencent success refreshes before its toast; an error only shows a toast.
		tencentWeibo.oAuthCallBack(requestCode, resultCode, data, new TencentWeibo.TencentWeiboListener() {
	
			@Override
			public void onError() {
				Common.showToast(activity, "授权失败", Toast.LENGTH_SHORT);
			}
	
			@Override
			public void onComplete(JSONObject response) {
				refreshView();
				Common.showToast(activity, "授权成功", Toast.LENGTH_SHORT);
	
			}
		});
	}

	/**
	 * Called with a user id and a channel code ("1" for Sina, "3" for Renren); tells the server to
	 * unbind that account from the user, whose answer is not shown.
	 */
	private void unbindSocial(String auid, String channel) {
		WebAPI.getUnbindSocial(context, auid, channel).startTrans(new Protocol.OnJsonProtocolResult(SimpleBean.class) {
			@Override
			public void onResult(Bean result) {
			}

			@Override
			public void onException(Exception e) {
				// Failures are only logged, because the caller removes the local credential
				// regardless of the result.
				Logger.e("unbind social: " + e);
			}
		});
	}

	/**
	 * This is the shared 返回 handler for all five confirm dialogs; the refresh keeps the labels in
	 * sync even though nothing changed.
	 */
	private final DialogInterface.OnClickListener cencelClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			refreshView();
		}
	};
}
