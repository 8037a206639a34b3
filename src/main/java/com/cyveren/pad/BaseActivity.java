/*
 * Base for the app's activities. It hides the window title, registers a receiver for logout
 * broadcasts and closes login-only screens on logout or on resume without a session. It reports
 * resume and pause to MobclickAgent. It also routes activity results to registered callbacks by
 * request code, and it builds the shared title-bar back, search and title views.
 */
package com.cyveren.pad;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.common.Common;
import com.cyveren.common.Keys;
import com.cyveren.pad.user.UserInfo;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;

public class BaseActivity extends Activity {

    protected Context context;
    protected BaseActivity activity;

    /**
     * Forwards only intents that carry an action, so onRecieveBroadcast always gets a non-null
     * action string.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                onRecieveBroadcast(context, intent, action);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any content view is set; subclasses such as BaseTabActivity call
        // setContentView only after super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        activity = this;
        context = getApplicationContext();

        IntentFilter filter = new IntentFilter();
        // Subclasses may override this to add actions, but they must call super or they stop
        // receiving the logout action.
        onAddIntentFilterAction(filter);

        // Registered once per instance here and unregistered in onDestroy, so the two calls stay
        // paired.
        registerReceiver(receiver, filter);
    }

    protected void sendLogOutBroadcast() {
        Intent intent = new Intent(Keys.ACTION_USER_LOGOUT);
        sendBroadcast(intent);
    }

    protected void onAddIntentFilterAction(IntentFilter intentFilter) {
        intentFilter.addAction(Keys.ACTION_USER_LOGOUT);
    }

    protected void onRecieveBroadcast(Context context, Intent intent, String action) {
        if (action.equals(Keys.ACTION_USER_LOGOUT)) {
            if (needLogin()) {
                finish();
            }
        }
    }

    /**
     * Default is false; screens that require a signed-in user override this to return true.
     */
    protected boolean needLogin() {
        return false;
    }

    protected void onLoginClick(String msg) {
        Common.showToast(context, msg, Toast.LENGTH_LONG);
        Intent intent = new Intent(context, LoginActivity.class);
        startActivity(intent);
    }


    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);

        // Runs on every resume, so a login-only screen closes even if it missed the logout
        // broadcast while paused.
        if (!UserInfo.getInstance(context).hasLogin()) {
            if (needLogin()) {
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }






    /**
     * Callbacks stay in this list after their result arrives; only remove() takes them out.
     */
    private ArrayList<ActivityResultCallBack> observer = new ArrayList<ActivityResultCallBack>();

    public interface ActivityResultCallBack {
        int getRequestCode();
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    /**
     * Registers the callback first so that onActivityResult can find it when the started activity
     * returns.
     */
    public void requestActivityForResult(ActivityResultCallBack ob, Intent data) {
        add(ob);
        startActivityForResult(data, ob.getRequestCode());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every callback whose request code matches is called, so two callbacks that share a code
        // both receive the same result.
        for (int i = 0; i < observer.size(); i++) {
            ActivityResultCallBack ob = observer.get(i);
            if (ob.getRequestCode() == requestCode) {
                ob.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    public void add(ActivityResultCallBack ob) {
        // contains() uses equals, so adding the same callback twice leaves one entry.
        if (!observer.contains(ob)) {
            observer.add(ob);
        }
    }

    public void remove(ActivityResultCallBack ob) {
        if (observer.contains(ob)) {
            observer.remove(ob);
        }
    }

    /**
     * 构造一个后退按钮View
     */
    protected static View createBackButton(final BaseActivity activity) {
        // Closes the activity that is passed in, not necessarily the one that shows the button.
        View back = View.inflate(activity, R.layout.v_title_back_button, null);
        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
        return back;
    }

    /**
     * 构造一个PAD搜索按钮View
     */
    protected static View createSearchButton(final BaseActivity activity) {
        View search = View.inflate(activity, R.layout.v_title_search_button, null);
        search.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.startActivity(new Intent(activity, SearchActivity.class));
            }
        });
        return search;
    }

    protected static TextView createTitleView(Context context, String title) {
        // Assumes the root of v_title_text is a TextView; any other root fails this cast.
        TextView titleView = (TextView) View.inflate(context, R.layout.v_title_text, null);
        titleView.setText(title);
        return titleView;
    }
}
