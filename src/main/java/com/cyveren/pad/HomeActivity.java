/*
 * Home screen that shows recipe, ingredient and category tags as a grid of tiles sized to fit the
 * display. Tags come from the App cache or, if none are cached, from a network request that also
 * fills the cache. fillTags shuffles them into tagItems, and a handler message then makes initUI
 * build the grid, both on first load and after a configuration change. For a logged-in user it
 * also signs in again when needed and checks the stored sign; if the sign is invalid it logs out
 * and opens the login screen. A second back press within two seconds closes the activity.
 */
package com.cyveren.pad;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.common.Common;
import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Device;
import com.cyveren.lib.util.Tools;
import com.cyveren.pad.bean.TagItem;
import com.cyveren.pad.bean.TagItemList;
import com.cyveren.pad.bean.UserAppBasicBean;
import com.cyveren.pad.bean.UserLoginBean;
import com.cyveren.pad.user.UserInfo;
import com.cyveren.pad.webapi.CyverenWebAPI;
import com.cyveren.pad.widget.TitleBar;
import com.cyveren.webapi.bean.Bean;

import java.util.ArrayList;
import java.util.Random;

public class HomeActivity extends BaseTabActivity {

    /**
     * Tags in shuffled display order; initUI reads only this list.
     */
    private ArrayList<TagItem> tagItems = new ArrayList<TagItem>();
    private LinearLayout container;
    /**
     * Working pool of tags that fillTags empties as it moves them into tagItems.
     */
    private TagItemList tags = new TagItemList();

    /**
     * Indexed directly by TagItem.type, so every type value must be a valid index into this array.
     */
    private static final int TAG_TEXT_COLOR[] = new int[] { R.color.text_red,
	    R.color.text_orange, R.color.text_orange };

    @Override
    protected View getMainScreenContentView() {
	View v = View.inflate(context, R.layout.a_home, null);
	v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
		ViewGroup.LayoutParams.FILL_PARENT));
	container = (LinearLayout) v.findViewById(R.id.home_container);

	TagItemList tis = ((App) getApplication()).getTagItemList();
	if (tis != null) {
	    tags.tags.addAll(tis.tags);
	    fillTags();
	    // The grid is built through the handler rather than by calling initUI directly, the same
	    // path the network callback and configuration changes use.
	    handler.sendEmptyMessage(1);
	} else {
	    WebAPI.getMainPageTags(context).startTrans(
		    new Protocol.OnJsonProtocolResult(TagItemList.class) {

			@Override
			public void onResult(Bean o) {
			    ((App) getApplication()).setMainTags((TagItemList) o);
			    TagItemList ti = ((App) getApplication())
				    .getTagItemList();
			    tags.tags.addAll(ti.tags);
			    fillTags();
			    handler.sendEmptyMessage(1);
			}

			@Override
			public void onException(Exception e) {
			    Common.showToast(context, R.string.IOExceptionPoint, Toast.LENGTH_SHORT);
			}
		    }, false);
	}

	if (UserInfo.getInstance(getApplicationContext()).hasLogin())
	    checkNeedLogin();

	return v;
    }

    /**
     * Rebuilds the grid to fill the screen below the title bar and tab bar. For example, with a
     * 1280-pixel width, a 200-pixel tile and a 10-pixel span, each cell is 220 pixels wide, giving
     * 1280/220 = 5 columns. With an 800-pixel height minus two 60-pixel bars, 680/170 = 4 rows fit
     * for a 150-pixel tile height, so there are 20 cells.
     */
    private void initUI() {
	container.removeAllViews();
	int w = Device.getInstance(context).getDisplayMetrics().widthPixels;
	int h = Device.getInstance(context).getDisplayMetrics().heightPixels
		- getResources().getDimensionPixelSize(R.dimen.tab_bar_height)
		- getResources()
			.getDimensionPixelSize(R.dimen.title_bar_height);
	int span = getResources().getDimensionPixelSize(
		R.dimen.recipe_catalog_item_span);
	int home_table_item_width = getResources().getDimensionPixelSize(
		R.dimen.home_table_item_width)
		+ span * 2;
	int home_table_item_height = getResources().getDimensionPixelSize(
		R.dimen.home_table_item_height)
		+ span * 2;

	int maxx = w / home_table_item_width;
	int maxy = h / home_table_item_height;
	for (int y = 0; y < maxy; y++) {
	    LinearLayout ll = new LinearLayout(getApplicationContext());
	    ll.setLayoutParams(new LinearLayout.LayoutParams(
		    LinearLayout.LayoutParams.MATCH_PARENT,
		    LinearLayout.LayoutParams.WRAP_CONTENT));
	    ll.setGravity(Gravity.CENTER);

	    for (int x = 0; x < maxx; x++) {
		LinearLayout v = (LinearLayout) View.inflate(
			getApplicationContext(), R.layout.v_home_table_item,
			null);
		v.setLayoutParams(new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT,
			LinearLayout.LayoutParams.WRAP_CONTENT));
		ll.addView(v);

		// Cells are filled row by row; in the 5-column example, x=2 and y=1 gives index 7. Cells
		// beyond the tag count stay as empty tiles with no click listener.
		int index = x + y * maxx;
		if (index < tagItems.size()) {
		    TagItem ti = tagItems.get(index);
		    TextView tv = (TextView) v.findViewById(R.id.main_item_name);
		    tv.setText(ti.text);
		    tv.setTextColor(getResources().getColor(
			    TAG_TEXT_COLOR[ti.type]));
		    v.setTag(ti);
		    v.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			    TagItem ti = (TagItem) v.getTag();
			    // Recipe tags open the detail screen, so their id must parse as an integer.
			    // Ingredient and catalog tags open the list screen and search by the tag text.
			    if (ti.type == TagItem.TYPE_RECIPE) {
				Intent i = new Intent(context,
					RecipeDetailActivity.class);
				i.putExtra("recipe_id", Integer.parseInt(ti.id));
				startActivity(i);
			    } else if (ti.type == TagItem.TYPE_INGREDIENTS) {
				Intent i = new Intent();
				i.setClass(context, RecipeListActivity.class);
				i.putExtra("recipe_list_title", ti.text);
				i.putExtra("recipe_list_search_key", ti.text);
				i.putExtra("recipe_list_type", RecipeListActivity.SEARCH_TYPE_INGREDIENT);
				startActivity(i);
			    } else if (ti.type == TagItem.TYPE_CATALOG) {
				Intent i = new Intent();
				i.setClass(context, RecipeListActivity.class);
				i.putExtra("recipe_list_search_key", ti.text);
				i.putExtra("recipe_list_title", ti.text);
				i.putExtra("recipe_list_type", RecipeListActivity.SEARCH_TYPE_TAG);
				startActivity(i);
			    }
			}
		    });
		}
	    }
	    container.addView(ll);
	}
    }

    /**
     * Shuffles by repeatedly removing a random element from the pool and appending it to tagItems.
     * The pool ends up empty, which is why later rebuilds depend on tagItems alone.
     */
    private void fillTags() {
	int s = tags.tags.size();
	for (int k = 0; k < s; k++) {
	    // The unsigned shift clears the sign bit, so the modulo result is never negative. For
	    // example, with 3 tags left and a shifted value of 10, 10 % 3 = 1 removes the second tag.
	    int index = (random.nextInt() >>> 1) % tags.tags.size();
	    TagItem ti = tags.tags.remove(index);
	    tagItems.add(ti);
	}
    }

    private Handler handler = new Handler() {
	@Override
	public void handleMessage(Message msg) {
	    if (msg.what == 1)
		initUI();
	}
    };

    private static final Random random = new Random();

    /**
     * With a stored sign the app goes straight to verifying it. Without one it logs in again
     * first, sending "0" in place of any empty email, password or user id.
     */
    private void checkNeedLogin() {
	if (!Tools
		.isEmptyString(UserInfo.getInstance(getApplicationContext()).sign)) {
	    getAppBasic();
	} else {
	    String email = UserInfo.getInstance(getApplicationContext()).email;
	    String password = UserInfo.getInstance(getApplicationContext()).password;
	    String userid = UserInfo.getInstance(getApplicationContext()).userid;

	    if (Tools.isEmptyString(email))
		email = "0";
	    if (Tools.isEmptyString(password))
		password = "0";
	    if (Tools.isEmptyString(userid))
		userid = "0";
	    Protocol p = CyverenWebAPI.getLogin(getApplicationContext(), email,
		    password, userid);
	    p.startTrans(new Protocol.OnJsonProtocolResult(UserLoginBean.class) {

		@Override
		public void onResult(Bean o) {
		    UserLoginBean login = (UserLoginBean) o;

		    // A new sign is saved only when the server returns a non-empty one, but the check in
		    // getAppBasic runs either way.
		    if (!Tools.isEmptyString(login.sign)) {
			UserInfo.getInstance(getApplicationContext()).sign = login.sign;
			UserInfo.getInstance(getApplicationContext()).save();
		    }
		    getAppBasic();
		}

		@Override
		public void onException(Exception e) {
		    e.printStackTrace();
		}
	    });
	}
    }

    private void getAppBasic() {
	WebAPI.getAppBasic(
		getApplicationContext(),
		UserInfo.getInstance(getApplicationContext()).userid,
		UserInfo.getInstance(getApplicationContext()).sign)
		.startTrans(
			new Protocol.OnJsonProtocolResult(UserAppBasicBean.class) {

			    @Override
			    public void onResult(Bean o) {
				UserAppBasicBean b = (UserAppBasicBean) o;
				// An invalid sign means the password changed elsewhere. The toast is posted to the
				// UI thread, the local login is cleared and the login screen is opened with
				// CLEAR_TOP.
				if (!b.sign.validate) {
				    runOnUiThread(new Runnable() {

					@Override
					public void run() {
					    Common.showToast(
						    getApplicationContext(),
						    "您近期修改过密码，请重新登录。",
						    Toast.LENGTH_LONG);
					}
				    });
				    UserInfo.getInstance(context).logout();

				    Intent i = new Intent(
					    getApplicationContext(),
					    LoginActivity.class);
				    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				    startActivity(i);
				}
			    }

			    @Override
			    public void onException(Exception e) {

			    }
			});
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
	if (keyCode == KeyEvent.KEYCODE_BACK) {
	    long current = System.currentTimeMillis();
	    // A second press within 2000 ms of the last one closes the activity; otherwise the time is
	    // recorded and a hint is shown, and the key is consumed in both cases.
	    if (current - lastPressBackTime < 2000)
		finish();
	    else {
		lastPressBackTime = System.currentTimeMillis();
		Toast.makeText(getApplicationContext(), "再按一次退出程序", 2000).show();
	    }
	    return true;
	}

	return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void addTitleBarRightView(TitleBar titleBar) {
	titleBar.addRightView(createSearchButton(activity));
    }

    private long lastPressBackTime;

    @Override
    protected String getViewTitle() {
	return "豆果美食";
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
	super.onConfigurationChanged(newConfig);
	// Rebuilds the grid for the new screen dimensions using the already-shuffled tagItems.
	handler.sendEmptyMessage(1);
    }

    @Override
    protected void onDestroy() {
	super.onDestroy();
	// Clears both tag lists so they are not kept after the activity is destroyed.
	tagItems.clear();
	if (tags != null)
	    tags.tags.clear();
    }
}
