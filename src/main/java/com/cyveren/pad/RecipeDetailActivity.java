/*
 * Shows one recipe's details and its comment thread, and lets the user favourite the recipe,
 * comment on it, reply, delete their own comments and share the recipe to four social services.
 * onCreate takes either a recipe id or a serialized recipe from the intent, and requestRecipe
 * always fetches the full recipe from the server. The first result builds the screen through
 * initUI; any later result only refreshes the favourite button through freshUI. initUI ends with
 * updateCommentsView, which creates the footer, adapter and scroll listener that requestComment
 * uses, so comment paging only starts once the UI exists. Network callbacks reach the main thread
 * through runOnUiThread or through messages to the shared handler.
 */
package com.cyveren.pad;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.common.Common;
import com.cyveren.lib.net.ImageCacheProtocol;
import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.net.Protocol.OnJsonProtocolResult;
import com.cyveren.lib.util.Tools;
import com.cyveren.lib.view.ImageViewHolder;
import com.cyveren.pad.bean.CommentList;
import com.cyveren.pad.bean.CommentList.Comment;
import com.cyveren.pad.bean.RecipeList;
import com.cyveren.pad.user.UserInfo;
import com.cyveren.pad.widget.AutoLoadListScrollListener;
import com.cyveren.pad.widget.NetWorkView;
import com.cyveren.pad.widget.TitleBar;
import com.cyveren.social.QZone;
import com.cyveren.social.RenrenHelper;
import com.cyveren.social.SimpleRenrenAuthListener;
import com.cyveren.social.TencentWeibo;
import com.cyveren.social.TencentWeibo.TencentWeiboListener;
import com.cyveren.social.sinaweibo.WeiboHelper;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.pad.bean.SimpleBean;
import com.cyveren.webapi.json.WebAPIException;
import com.renren.api.connect.android.Renren;
import com.renren.api.connect.android.view.RenrenAuthListener;
import com.renren.api.connect.android.view.RenrenWidgetListener;
import com.weibo.net.AsyncWeiboRunner;
import com.weibo.net.Weibo;
import com.weibo.net.WeiboException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONObject;

public class RecipeDetailActivity extends BaseActivity {
	/**
	 * Created during activity construction, so it handles messages on the main thread. It applies
	 * the results that addComment and deleteComment post: what 0 and 1 mean add success and add
	 * failure, and 3 and 4 mean delete success and delete failure. Each case dismisses the
	 * progress dialog that the caller showed before its request.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			
			if(msg.what == 0){
				// Clearing the text and currentComment ends any reply in progress, so the next
				// post is top-level unless replyComment runs again.
				editText.setText("");
				currentComment = null;
				// The add callback passes the new comment as msg.obj; it joins the list here, on
				// the main thread.
				commentLists.add((Comment) msg.obj);
				baseAdapter.notifyDataSetChanged();
				Common.dismissProgress();
				Common.showToast(context, "评论成功", Toast.LENGTH_SHORT);
				
			}
			else if(msg.what == 1){
				Common.dismissProgress();
				Common.showToast(context, "评论失败", Toast.LENGTH_SHORT);
			}else if(msg.what == 3){
				// msg.obj is the same Comment object that the list row passed to deleteComment.
				CommentList.Comment deleteComment = (CommentList.Comment) msg.obj;
				commentLists.remove(deleteComment);
				baseAdapter.notifyDataSetChanged();
				Common.dismissProgress();
				Common.showToast(context, "删除评论成功", Toast.LENGTH_SHORT);
			}else if(msg.what == 4){
				Common.dismissProgress();
				Common.showToast(context, "删除评论失败", Toast.LENGTH_SHORT);
			}
		}
	};
	/**
	 * Stays null until the intent supplies a recipe or requestRecipe returns one; initUI, freshUI
	 * and the share methods all read it.
	 */
	private RecipeList.Recipe recipe;
	/**
	 * Key for the detail, comment-page, favourite and add-comment requests; deletion uses the
	 * comment's own id instead.
	 */
	private int recipeId;
	/**
	 * Request code given to Renren's widgetDialog when the feed dialog opens.
	 */
	private static final int REQUEST_CODE_DIALOG = 2;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_recipe_detail);
		// Kept hidden until initUI has recipe data to fill it, so an empty layout is not shown
		// while the detail request is pending.
		findViewById(R.id.recipe_root).setVisibility(View.INVISIBLE);
		Intent intent = getIntent();
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				if (bundle.containsKey("recipe_id")) {
					// 有菜谱ID，做完整请求
					recipeId = bundle.getInt("recipe_id");

				} else if (bundle.containsKey("recipe")) {
					// 没有菜谱ID，使用传入的菜谱
					recipe = (RecipeList.Recipe) bundle.getSerializable("recipe");
					if(bundle.containsKey("recipe_like_state"))
						recipe.collect_status = bundle.getInt("recipe_like_state");
					if (recipe != null) {
						recipeId = recipe.cook_id;
					}
				}
			}
		}
		// A recipe passed without steps counts as a summary, so the screen waits behind a progress
		// dialog for the full recipe. With steps, the screen is built at once and requestRecipe
		// still runs to pick up fresh state such as collect_status. Comments are requested here
		// because the refresh path in requestRecipe does not request them.
		if (recipe == null || recipe.steps.size() == 0) {
			Common.showProgress(activity, true);
			requestRecipe();
		} else {
			initUI();
			requestRecipe();
			requestComment();
		}

	}
	/**
	 * Set by initUI so that a second recipe result only updates the favourite button instead of
	 * rebuilding the layout and appending the steps again.
	 */
	private boolean hasInitUI = false;
	private void initUI() {
		hasInitUI = true;
		findViewById(R.id.recipe_root).setVisibility(View.VISIBLE);
		
		
		TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
		titleBar.addLeftView(createBackButton(activity));
		titleBar.addCenterView(this.createTitleView(context, "菜谱"));
		titleBar.addRightView(this.createSearchButton(activity));
		
		
		// The share popup is created once per initUI with focusable set to false; touching its
		// root dismisses it.
		popupView = View.inflate(context, R.layout.v_popup_view_share, null);
		window = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, false);
		popupView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				hideView();
				return false;
			}
		});
		// Each share button runs its share method first and then dismisses the popup.
		popupView.findViewById(R.id.popup_share_sina).setOnClickListener(
				new OnClickListener() {

					public void onClick(View v) {
						shareToSinaWeibo();
						hideView();
					}
				});
		popupView.findViewById(R.id.popup_share_qzone).setOnClickListener(
				new OnClickListener() {

					public void onClick(View v) {
						shareToQZone();
						hideView();
					}
				});
		popupView.findViewById(R.id.popup_share_renren).setOnClickListener(
				new OnClickListener() {
					
					public void onClick(View v) {
						shareToRenren();
						hideView();
					}
				});
		popupView.findViewById(R.id.popup_share_qqweibo).setOnClickListener(
				new OnClickListener() {
					
					public void onClick(View v) {
						shareToTencentWeibo();
						hideView();
					}
				});
		

		// Toggles the popup, anchored to the share button itself.
		findViewById(R.id.share_button).setOnClickListener(
				new OnClickListener() {

					public void onClick(View v) {
						if (window.isShowing()) {
							hideView();
						} else {
							showView(v);
						}
					}
				});
		// Switches between the detail pane and the comment pane so that exactly one is visible,
		// and the button background marks which one is showing.
		findViewById(R.id.comment_button).setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						
						LinearLayout detailLayout = (LinearLayout) findViewById(R.id.recipe_detail_root);
						LinearLayout commentLayout = (LinearLayout) findViewById(R.id.recipe_comment_root);
						if(commentLayout.getVisibility() ==  View.VISIBLE){
							commentLayout.setVisibility(View.GONE);
							detailLayout.setVisibility(View.VISIBLE);
							v.setBackgroundResource(R.drawable.big_comment_normal);
						}else{
							commentLayout.setVisibility(View.VISIBLE);
							detailLayout.setVisibility(View.GONE);
							v.setBackgroundResource(R.drawable.big_comment_focus);
						}
					}
				});

		// The /170_ segment of the thumbnail URL is swapped for /300_. shareToSinaWeibo makes the
		// same swap, so it looks up this same cache entry.
		if (!Tools.isEmptyString(recipe.thumb_path)) {
			ImageView imgView = (ImageView) findViewById(R.id.recipe_img);
			ImageCacheProtocol p = new ImageCacheProtocol(this,
					recipe.thumb_path.replace("/170_", "/300_"));
			p.startTrans(imgView);
		}
		((TextView) findViewById(R.id.recipe_title)).setText(recipe.title);
		((TextView) findViewById(R.id.recipe_author)).setText(recipe.author);
		((TextView) findViewById(R.id.recipe_date)).setText(recipe.create_time
				+ " 发布");
		// With no story, only the story heading is hidden; the story text view is left as laid
		// out.
		if (Tools.isEmptyString(recipe.cookstory)) {
			findViewById(R.id.recipe_story_title).setVisibility(View.GONE);
		} else {
			((TextView) findViewById(R.id.recipe_detail_story))
					.setText(recipe.cookstory);
		}

		// Each ingredient is written as its title followed directly by its note, with " | "
		// between items. For example, items (A, 1) and (B, 2) give "A1 | B2". An empty list hides
		// the heading instead.
		if (recipe.major.size() > 0) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < recipe.major.size(); i++) {
				sb.append(recipe.major.get(i).title);
				sb.append(recipe.major.get(i).note);
				if (i < recipe.major.size() - 1) {
					sb.append(" | ");
				}
			}
			((TextView) findViewById(R.id.recipe_detail_major)).setText(sb
					.toString());
		} else {
			findViewById(R.id.recipe_major_title).setVisibility(View.GONE);
		}
		// Same format as the major list, written into the minor text view.
		if (recipe.minor.size() > 0) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < recipe.minor.size(); i++) {
				sb.append(recipe.minor.get(i).title);
				sb.append(recipe.minor.get(i).note);
				if (i < recipe.minor.size() - 1) {
					sb.append(" | ");
				}
			}
			((TextView) findViewById(R.id.recipe_detail_minor)).setText(sb
					.toString());
		} else {
			findViewById(R.id.recipe_minor_title).setVisibility(View.GONE);
		}

		LinearLayout stepContainer = (LinearLayout) findViewById(R.id.recipe_detail_step_container);
		// One inflated row per step, in list order. The text is the position, a dot, then the
		// content, so position 3 shows as "3." followed by the content.
		for (int i = 0; i < recipe.steps.size(); i++) {
			RecipeList.RecipeStep step = recipe.steps.get(i);
			View v = View.inflate(this, R.layout.v_recipe_step, null);
			ImageView img = (ImageView) v.findViewById(R.id.recipe_step_image);
			if (Tools.isEmptyString(step.image)) {
				img.setVisibility(View.GONE);

			} else {
				ImageCacheProtocol p = new ImageCacheProtocol(this, step.image);
				p.startTrans(img);
				img.setTag(step.image);
			}
			TextView content = (TextView) v
					.findViewById(R.id.recipe_step_content);
			content.setText(step.position + "." + step.content);
			// The first row hides its separator, so lines appear only between steps.
			if (i == 0) {
				v.findViewById(R.id.line).setVisibility(View.GONE);
			}
			
			// Any step row opens RecipeStepActivity with the whole recipe; which step was tapped
			// is not passed on.
			v.setOnClickListener(new OnClickListener() {
				
				public void onClick(View v) {
					Intent intent = new Intent(context,RecipeStepActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("recipe", recipe);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			});

			stepContainer.addView(v);
		}
		if (Tools.isEmptyString(recipe.tips)) {
			findViewById(R.id.recipe_tips_title).setVisibility(View.GONE);
		} else {
			((TextView) findViewById(R.id.recipe_tips)).setText(recipe.tips);
		}
		// updateCommentsView must run before any requestComment, because it creates footer,
		// scrollListener and baseAdapter.
		freshUI();
		updateCommentsView();
	}
	private boolean hasFavor = false;
	private void freshUI() {
		// collect_status 1 means already favourited; any other value shows the plain button.
		hasFavor = recipe.collect_status == 1;
		Button favorite = (Button) findViewById(R.id.favorite_button);
		if (hasFavor) {
			favorite.setBackgroundResource(R.drawable.big_favorited);
		} else {
			favorite.setBackgroundResource(R.drawable.big_favorite);
		}
		// The listener reads hasFavor at click time. The success callbacks flip hasFavor, so the
		// same listener switches between save and cancel without being registered again.
		favorite.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// A logged-out user goes to onLoginClick with a message, and no server call is
				// made.
				if (!UserInfo.getInstance(context).hasLogin()) {
					onLoginClick("登录后才能收藏菜谱");
				} else {
					if (hasFavor) {
						getCancelFavorite(v);
					} else {
						getSaveUserFavorite(v);
					}
				}
			}
		});
	}
	
	
	private PopupWindow window;
	private View popupView;
	private void showView(View v) {
		// The popup is measured before it is shown so that its height is known. If there are no
		// layout params, a fill-width, wrap-height default is used. The width spec comes from
		// getChildMeasureSpec with a zero parent size. The height spec is EXACTLY for a positive
		// height and UNSPECIFIED otherwise.
		ViewGroup.LayoutParams p = popupView.getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		int popupViewWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		int popupViewHeightSpec;
		int lpHeight = p.height;
		if (lpHeight > 0) {
			popupViewHeightSpec = View.MeasureSpec.makeMeasureSpec(lpHeight,
					View.MeasureSpec.EXACTLY);
		} else {
			popupViewHeightSpec = View.MeasureSpec.makeMeasureSpec(0,
					View.MeasureSpec.UNSPECIFIED);
		}
		popupView.measure(popupViewWidthSpec, popupViewHeightSpec);
		// The popup sits to the right of the anchor (x offset = anchor width), and its vertical
		// centre lines up with the anchor's. For example, with a 60px anchor and a 100px popup,
		// yoff is -(100+60)/2 = -80. Counting from the anchor's bottom, this puts the popup's top
		// 20px above the anchor's top, so both centres meet 30px below the anchor's top.
		window.showAsDropDown(v, v.getWidth(),
				-(popupView.getMeasuredHeight() + v.getHeight()) / 2);
	}

	

	private void hideView() {
		window.dismiss();
	}

	private AutoLoadListScrollListener scrollListener;
	private BaseAdapter baseAdapter ;

	private EditText editText;
	private ListView commentListView;
	/**
	 * The comment being replied to, or null for a top-level post. replyComment sets it, and a
	 * successful post clears it.
	 */
	private CommentList.Comment currentComment ;
	private void updateCommentsView() {
		editText = (EditText) findViewById(R.id.comment_input);
		commentListView = (ListView) findViewById(R.id.comment_listview);
		findViewById(R.id.comment_commit).setOnClickListener(
				new OnClickListener() {
					
					public void onClick(View v) {
						if (UserInfo.getInstance(context).hasLogin()) {
							// addComment reads the input box itself; currentComment only decides
							// whether the post is a reply and supplies its target ids.
							addComment(currentComment);
						}else{
							onLoginClick("登录后才能发表评论");
						}
						hideSoftInput();
					}
				});
		findViewById(R.id.comment_cancel).setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						editText.setText("");
						hideSoftInput();
					}
				});
		// The footer shows either a "more" item or a progress state. Tapping it runs
		// requestComment again. It is removed when a short page or an error ends paging.
		footer = (NetWorkView) View.inflate(getApplicationContext(),
				R.layout.v_net_work_view, null);
		footer.setNetWorkViewClickListener(new NetWorkView.NetWorkViewClickListener() {

			public void onClick(View v) {
				requestComment();
			}
		});
		footer.showMoreItem();
		// The footer is added before setAdapter, which older Android versions require for
		// addFooterView.
		commentListView.addFooterView(footer);

		baseAdapter = new BaseAdapter() {

			// getItemId and getItem return fixed values; getView reads commentLists directly by
			// position.
			public long getItemId(int position) {
				return 0;
			}

			public Object getItem(int position) {
				return null;
			}

			public int getCount() {
				return commentLists == null ? 0 : commentLists.size();
			}
			
			public View getView(int position, View convertView, ViewGroup parent) {
				final CommentList.Comment comment = commentLists.get(position);
				ViewHolder viewHolder ;
				// Rows are recycled. A reused view keeps its ViewHolder in its tag, so the view
				// lookups and the ImageViewHolder are created only once per inflated row.
				if (convertView != null) {
					viewHolder = (ViewHolder) convertView.getTag();
				} else {
					viewHolder = new ViewHolder();
					convertView = View.inflate(getApplicationContext(), R.layout.v_comment_list_item, null);
					convertView.setTag(viewHolder);
					viewHolder.pic = (ImageView) convertView.findViewById(R.id.user_photo);
					viewHolder.userMarkImageView = (ImageView) convertView.findViewById(R.id.user_photo_img_mark);
					viewHolder.nick = (TextView) convertView.findViewById(R.id.comment_nick);
					viewHolder.content = (TextView) convertView.findViewById(R.id.comment_content);
					viewHolder.holder = new ImageViewHolder(viewHolder.pic, R.drawable.default_user_photo);

				}
				// A comment without a photo URL resets the image to the default, so a recycled row
				// does not keep the previous comment's photo.
				if (!Tools.isEmptyString(comment.user_photo)) {
					viewHolder.holder.request(context, comment.user_photo, true);
				} else {
					viewHolder.pic.setImageResource(R.drawable.default_user_photo);
				}
				// author_verified 0 hides the mark, and 1 and 2 choose between two mark images.
				// Any other value leaves the mark as the recycled row had it.
				if (comment.author_verified == 0) {
					viewHolder.userMarkImageView.setVisibility(View.GONE);
				} else if (comment.author_verified == 1) {
					viewHolder.userMarkImageView.setVisibility(View.VISIBLE);
					viewHolder.userMarkImageView.setImageResource(R.drawable.presonal_mark);
				} else if (comment.author_verified == 2) {
					viewHolder.userMarkImageView.setVisibility(View.VISIBLE);
					viewHolder.userMarkImageView.setImageResource(R.drawable.business_mark);
				}
				
				// A blank nickname, or the literal text "null", is replaced on the Comment object
				// itself, so the fallback also reaches replyComment's @ prefix.
				if (Tools.isEmptyString(comment.author_nick) || comment.author_nick.equals("null")) {
					comment.author_nick = "游客";
				}
				viewHolder.nick.setText(comment.author_nick + "：");
				viewHolder.content.setText(comment.content);
				// A tap replies when logged in; otherwise it routes to login.
				convertView.setOnClickListener(new OnClickListener() {
					
					public void onClick(View v) {
						if (!UserInfo.getInstance(context).hasLogin()) {
							onLoginClick("登录后才能发表评论");
						}else{
							replyComment(comment);
						}
					}
				});
				
				// 自己的评论可以删除
				if (UserInfo.getInstance(context).hasLogin()
						&& UserInfo.getInstance(context).userid.equals(""
								+ comment.author_id)) {
					// Delete is offered only when the logged-in user's id string equals the
					// comment's author_id. Reply must stay first in both arrays, because
					// OnCommentLongClickListener maps index 0 to reply and index 1 to delete.
					String[] menuItem = { "回复", "删除" };
					convertView
							.setOnLongClickListener(new OnCommentLongClickListener(comment, menuItem));
				} else {
					String[] menuItem = { "回复" };
					convertView
							.setOnLongClickListener(new OnCommentLongClickListener(comment, menuItem));
				}
				return convertView;
			}
		};
		commentListView.setAdapter(baseAdapter);
		// requestComment clears this listener's flag while a page loads and sets it again only
		// after a full page arrives.
		scrollListener =  new AutoLoadListScrollListener() {
			
			public void request() {
				Common.showToast(context, "加载下一页", Toast.LENGTH_SHORT);
				requestComment();
				
			}
		};
		commentListView.setOnScrollListener(scrollListener);
	}
	/**
	 * Both OAuth flows report back here. The Sina result goes to Weibo's authorizeCallBack, and a
	 * new TencentWeibo instance handles its own result. A successful Tencent authorization calls
	 * shareToTencentWeibo again, which is what started the authorization.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Weibo.getInstance().authorizeCallBack(requestCode, resultCode, data);
		TencentWeibo tencentWeibo = new TencentWeibo(activity);
		tencentWeibo.oAuthCallBack(requestCode, resultCode, data,
				new TencentWeiboListener() {

					public void onError() {
						Toast.makeText(context, "授权失败", Toast.LENGTH_SHORT).show();
					}

					public void onComplete(JSONObject response) {
						shareToTencentWeibo();
					}
				});
	}

	/**
	 * Saves the favourite for the logged-in user. On success, the stored favourite count is parsed
	 * from its string form and incremented, and hasFavor is set; the button and recipe.favo_counts
	 * are then updated on the main thread.
	 */
	private void getSaveUserFavorite(final View v) {
		Common.showProgress(activity, false);
		Protocol pro = WebAPI.getSaveUserFavorite(context,
				UserInfo.getInstance(context).userid, recipeId);
		pro.startTrans(new OnJsonProtocolResult(SimpleBean.class) {
			public void onResult(Bean result) {

				int userFavorCount = Integer.parseInt(UserInfo
						.getInstance(context).getUserFavorRecipeCount());
				hasFavor = true;
				UserInfo.getInstance(context).setUserFavorRecipeCount(
						userFavorCount + 1);
				// The view and recipe changes are posted with runOnUiThread. hasFavor and the
				// stored count are set before that, on the callback's thread.
				runOnUiThread(new Runnable() {

					public void run() {
						recipe.favo_counts++;
						v.setBackgroundResource(R.drawable.big_favorited);
						Common.dismissProgress();
						Common.showToast(context, "收藏成功", Toast.LENGTH_SHORT);
					}
				});
			}

			public void onException(final Exception e) {
				runOnUiThread(new Runnable() {

					public void run() {
						Common.dismissProgress();
						// A WebAPIException with a non-empty message is shown as it is; any other
						// failure shows the generic failure toast.
						if (e instanceof WebAPIException
								&& !Tools.isEmptyString(e.getMessage())) {
							Common.showToast(context, e.getMessage(),
									Toast.LENGTH_SHORT);
						} else {
							Common.showToast(context, "收藏失败",
									Toast.LENGTH_SHORT);
						}
					}
				});
			}
		});
	}

	/**
	 * Mirror of getSaveUserFavorite: decrements the stored count and recipe.favo_counts and clears
	 * hasFavor. Every failure shows the same generic message.
	 */
	private void getCancelFavorite(final View v) {
		Common.showProgress(activity, false);
		Protocol pro = WebAPI.getCancelFavorite(context,
				UserInfo.getInstance(context).userid, recipeId);
		pro.startTrans(new OnJsonProtocolResult(SimpleBean.class) {
			public void onResult(Bean result) {
				int userFavorCount = Integer.parseInt(UserInfo
						.getInstance(context).getUserFavorRecipeCount());
				UserInfo.getInstance(context).setUserFavorRecipeCount(
						userFavorCount - 1);
				hasFavor = false;
				runOnUiThread(new Runnable() {
					public void run() {
						recipe.favo_counts--;
						v.setBackgroundResource(R.drawable.big_favorite);
						Common.dismissProgress();
						Common.showToast(context, "取消收藏成功", Toast.LENGTH_SHORT);
					}
				});
			}

			public void onException(Exception e) {
				runOnUiThread(new Runnable() {
					public void run() {
						Common.dismissProgress();
						Common.showToast(context, "取消收藏失败", Toast.LENGTH_SHORT);
					}
				});
			}
		});

	}

	private final int PAGE_SIZE = 30;
	/**
	 * Offset of the next comment page. It grows by PAGE_SIZE after each successful page: 0, then
	 * 30, then 60.
	 */
	private int startPosition = 0;

	/**
	 * On success, the server copy replaces the recipe field on the main thread. On failure, the
	 * activity finishes, even when it was already showing a passed-in recipe.
	 */
	private void requestRecipe() {
		Protocol pro = WebAPI.getRecipeDetail(context, recipeId,
				UserInfo.getInstance(context).userid);
		pro.startTrans(new OnJsonProtocolResult(RecipeList.Recipe.class) {
			@Override
			public void onResult(final Bean o) {
				runOnUiThread(new Runnable() {

					public void run() {
						recipe = (RecipeList.Recipe) o;
						// Only the first result dismisses the progress dialog, which onCreate
						// showed only when no usable recipe was passed.
						if(hasInitUI){
							freshUI();
						}else{
							initUI();
							Common.dismissProgress();
							requestComment();
						}
					}
				});
			}

			@Override
			public void onException(Exception e) {
				runOnUiThread(new Runnable() {

					public void run() {
						Common.dismissProgress();
						Common.showToast(context, "获取菜谱失败", Toast.LENGTH_SHORT);
						finish();
					}
				});
			}
		});
	}

	public ArrayList<Comment> commentLists = new ArrayList<Comment>();
	private NetWorkView footer;

	private void requestComment() {
		// Showing progress and clearing the flag mark a page as loading, so the scroll listener
		// does not fire request again until the flag is set.
		footer.showProgress();
		scrollListener.setFlag(false);
		Protocol pro = WebAPI.getRecipeComment(context, recipeId,
				startPosition, PAGE_SIZE);
		pro.startTrans(new OnJsonProtocolResult(CommentList.class) {
			@Override
			public void onResult(final Bean o) {
				runOnUiThread(new Runnable() {

					public void run() {
						CommentList commentList = (CommentList) o;
						// The new page is appended to the comments already loaded.
						commentLists.addAll(commentList.comments);
						// 不足一页说明已加载完
						if (commentList.comments.size() != PAGE_SIZE) {
							commentListView.removeFooterView(footer);
						} else {
							footer.showMoreItem();
							scrollListener.setFlag(true);
						}
						// The offset also advances after a short last page. By then the footer is
						// gone and the flag stays off, so neither path asks for another page.
						startPosition = startPosition + PAGE_SIZE;
						baseAdapter.notifyDataSetChanged();
					}
				});
			}

			@Override
			public void onException(Exception e) {
				runOnUiThread(new Runnable() {

					public void run() {
						if (commentLists == null) {
							commentLists = new ArrayList<Comment>();
						}
						// On failure the footer is removed, which ends both the retry tap and
						// further paging for this screen.
						commentListView.removeFooterView(footer);
						baseAdapter.notifyDataSetChanged();
					}
				});
			}
		});
	}

	private void addComment(CommentList.Comment comment) {
		final String edittext = editText.getEditableText().toString();
		String text = edittext.replace(replyString, "");
		if (Tools.isEmptyString(text.trim())) {
			Common.showToast(context, "请输入评论内容", Toast.LENGTH_SHORT);
			showSoftInput();
		} else {
			Common.showProgress(activity, false);
			
			Protocol p = WebAPI
					.getAddComment(context,comment == null ? 0:comment.id,
							(comment == null?0:comment.parentId==0 ? comment.id : comment.parentId), recipeId,(comment == null ? 0: comment.type),
							text,
							UserInfo.getInstance(context).userid,
							(comment == null ? 0:comment.author_id));
			p.startTrans(new OnJsonProtocolResult(SimpleBean.class) {

				@Override
				public void onResult(Bean o) {
					// The local copy is built from the user's stored profile and gets the server's
					// result string as its new comment id.
					Comment tempComment = new Comment();
					tempComment.author_id = Integer.valueOf(UserInfo.getInstance(context).userid);
					tempComment.id = Integer.valueOf(((SimpleBean) o).result);
					tempComment.author_nick = UserInfo.getInstance(context).nick;
					tempComment.author_verified = UserInfo.getInstance(context).verified;
					// The local copy keeps the full input, including any @nick prefix, while the
					// server received the stripped text.
					tempComment.content = edittext;
					tempComment.time = DateFormat.format("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis()).toString();
					tempComment.user_photo = UserInfo.getInstance(context).userPhoto;
					// This runs off the UI thread, so the comment is added to the list only when
					// handler message 0 is handled.
					handler.sendMessage(Message.obtain(handler, 0, tempComment));
				}

				public void onException(Exception e) {
					handler.sendEmptyMessage(1);
				}
			});
		}
	}
	/**
	 * Deletes by the comment's id for the logged-in user. The same Comment object travels in
	 * message 3, so the handler can remove it from the list.
	 */
	private void deleteComment(final CommentList.Comment comment) {
		Common.showProgress(activity, false);
		Protocol protocol = WebAPI
				.getDeleteComment(context,
						UserInfo.getInstance(context).userid, comment.id);
		protocol.startTrans(new Protocol.OnJsonProtocolResult(SimpleBean.class) {

			public void onResult(Bean o) {
				handler.sendMessage(Message.obtain(handler, 3, comment));
			}

			public void onException(Exception e) {
				handler.sendEmptyMessage(4);
			}
		});
	}

	/**
	 * toggleSoftInputFromWindow toggles rather than forces, so if the keyboard is already open
	 * this call closes it.
	 */
	private void showSoftInput() {
		editText.requestFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInputFromWindow(editText.getWindowToken(), 0, 0);
	}
	

	private void hideSoftInput() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}
	private String replyString = "";
	private void replyComment(Comment comment) {
		currentComment = comment;
		replyString = "@" + comment.author_nick + " ";
		editText.setText(replyString);
		editText.setSelection(replyString.length());
		showSoftInput();
	}
	
	private class OnCommentLongClickListener implements OnLongClickListener {

		private Comment comment;
		private String[] menuItem;

		public OnCommentLongClickListener(Comment comment, String[] menuItem) {
			this.comment = comment;
			this.menuItem = menuItem;
		}

		/**
		 * Returning true consumes the long press, so the row's click handler, which also replies,
		 * does not fire as well.
		 */
		public boolean onLongClick(View v) {
			new AlertDialog.Builder(activity).setTitle("")
					.setItems(menuItem, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (which == 0) {
								replyComment(comment);
							} else if (which == 1) {
								deleteComment(comment);
							}
						}
					}).show();
			return true;
		}

	}

	/**
	 * Per-row cache kept in the row's tag. holder loads the user photo into pic, with the default
	 * photo as the placeholder.
	 */
	public class ViewHolder {
		private TextView content;
		private TextView nick;
		private ImageView pic;
		private ImageView userMarkImageView;
		private ImageViewHolder holder;
	}

	/**
	 * Posts the recipe text and link. filePath points at the cache location of the same /300_
	 * image that initUI loaded.
	 */
	private void shareToSinaWeibo() {
		StringBuilder sb = new StringBuilder();
		
		sb.append("这个菜谱【"+recipe.title+"】不错，在@小厨网 有具体做法，详细做法请戳这里：");
		sb.append("http://www.kitchen.example/cookbook/");
		sb.append(recipe.cook_id);
		sb.append(".html（分享来自@小厨网 ）");

		String filePath = "";
		File f = null;
		if(recipe!=null&&!Tools.isEmptyString(recipe.thumb_path)){
			String pathString = recipe.thumb_path.replace("/170_", "/300_");
			ImageCacheProtocol imgP = new ImageCacheProtocol(
					context, pathString);
			filePath = imgP.getCachePath(context, pathString);
			try {
				f = new File(filePath);

			} catch (Exception e) {
				e.printStackTrace();
			}
			// 图片尚未缓存时只发文字
			if (f == null || !f.exists()) {
				filePath = "";
			}
		}
		WeiboHelper.updateStatus(activity, sb.toString(),
				filePath,new AsyncWeiboRunner.RequestListener() {
					
					public void onIOException(IOException e) {
						e.printStackTrace();
						runOnUiThread(new Runnable() {
							
							public void run() {
								Common.showToast(context, "分享失败", Toast.LENGTH_SHORT);
							}
						});
					}
					
					public void onError(WeiboException e) {
						e.printStackTrace();
						runOnUiThread(new Runnable() {
							
							public void run() {
								Common.showToast(context, "分享失败", Toast.LENGTH_SHORT);
							}
						});
					}
					
					public void onComplete(String response) {
						runOnUiThread(new Runnable() {
							
							public void run() {
								Common.showToast(context, "分享成功", Toast.LENGTH_SHORT);
							}
						});
					}
				});
	}
	/**
	 * Builds the feed parameters: link, title, description, and photo_path as the image when it is
	 * not empty. With a valid session, the feed dialog opens at once. Otherwise the user is asked
	 * to grant the send_invitation and publish_feed permissions, and the dialog opens from the
	 * auth success callback on the main thread. Cancelling does nothing.
	 */
	private void shareToRenren() {
		
		final Renren renren = new Renren(RenrenHelper.API_KEY, RenrenHelper.API_SECRET,
				RenrenHelper.API_ID, context);
		final Bundle params = new Bundle();
		params.putString("app_id", RenrenHelper.API_ID);
		params.putString("url", "http://www.kitchen.example/cookbook/"
				+ recipe.cook_id + ".html");
		params.putString("action_name",
				"来自小厨安卓版");
		params.putString("name", recipe.title);
		params.putString("action_link",
				"http://www.kitchen.example/page/appcenter");
		String desc = "这个菜谱【"
				+ recipe.title
				+ "】不错，简单易学好上手，快来查看详细做法吧~";
		
		
		params.putString("description", desc);

		if (!Tools.isEmptyString(recipe.photo_path)) {
			params.putString("image", recipe.photo_path);

		}
		
		final RenrenWidgetListener shareListener = new RenrenWidgetListener() {

			public void onComplete(Bundle retParams) {
				Common.showToast(context, "分享成功", Toast.LENGTH_SHORT);
			}

			public void onCancel(Bundle retParams) {
			}

			public void onError(Bundle retParams) {
				Common.showToast(context, "分享失败", Toast.LENGTH_SHORT);
			}
		};
		if (renren.isSessionKeyValid()) {
			renren.widgetDialog(activity, params, shareListener, "feed", REQUEST_CODE_DIALOG);
		} else {
			RenrenAuthListener renrenAuthListener = new SimpleRenrenAuthListener(
					activity, "User Agent Flow") {
				@Override
				public void onComplete(Bundle values) {
					super.onComplete(values);
					runOnUiThread(new Runnable() {
						
						public void run() {
							renren.widgetDialog(activity, params, shareListener, "feed", REQUEST_CODE_DIALOG);
						}
					});
				}

				public void onCancelLogin() {
					super.onCancelLogin();
				}

				public void onCancelAuth(Bundle values) {
					super.onCancelAuth(values);
				}
			};
			String[] permissions = new String[] { "send_invitation",
					"publish_feed" };
			renren.authorize(activity, permissions, renrenAuthListener);
		}
	}
	
	/**
	 * When QZone reports its conditions unmet, authorization runs first and the share follows only
	 * in onCompelete; onFailed does nothing. Both paths send the same title, link, empty third
	 * argument, description and photo_path.
	 */
	private void shareToQZone() {
		final QZone qzone = QZone.getInstance(activity);
		if (!qzone.satisfyConditions()) {
			qzone.auth( new QZone.OAuthListener() {
					
					public void onFailed() {
					}
					
					public void onCompelete() {
						qzone.share(recipe.title, "http://www.kitchen.example/cookbook/"+recipe.cook_id+".html",
								"",
								"这个菜谱【"
										+ recipe.title
										+ "】不错，简单易学好上手，快来查看详细做法吧~（分享自小厨Android版）", recipe.photo_path);
					}
			});
		}else{
			qzone.share(recipe.title, "http://www.kitchen.example/cookbook/"+recipe.cook_id+".html", "",
					"这个菜谱【" + recipe.title + "】不错，简单易学好上手，快来查看详细做法吧~（分享自小厨Android版）",
					recipe.photo_path);
		}

	}
	/**
	 * Without authorization, this only starts the implicit-grant flow and shares nothing. After a
	 * successful grant, onActivityResult calls this method again, which then sends the text with
	 * photo_path.
	 */
	private void shareToTencentWeibo() {
		StringBuilder sb = new StringBuilder();
		
		sb.append("这个菜谱【"+recipe.title+"】不错，在@小厨网 有具体做法，详细做法请戳这里：");
		sb.append("http://www.kitchen.example/cookbook/");
		sb.append(recipe.cook_id);
		sb.append(".html（分享来自@小厨网 ）");
		TencentWeibo tencentWeibo = new TencentWeibo(activity);
		if (!tencentWeibo.hasOAuthed()) {
			tencentWeibo.getOAuthV2ImplicitGrant();
		} else {
			tencentWeibo.sendMsg(sb.toString(),recipe.photo_path, new TencentWeiboListener() {

				public void onError() {
					Common.showToast(context, "分享到腾讯微博失败",
							Toast.LENGTH_SHORT);
				}

				public void onComplete(JSONObject response) {
					Common.showToast(context, "分享到腾讯微博成功",
							Toast.LENGTH_SHORT);
				}
			});
		}
	}

	protected void onResume() {
		super.onResume();
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Dismisses the popup so it is not left attached to a destroyed window, then empties the
	 * comment list.
	 */
	protected void onDestroy() {
		super.onDestroy();
		if (window != null) {
			hideView();
		}
		commentLists.clear();
	}
}
