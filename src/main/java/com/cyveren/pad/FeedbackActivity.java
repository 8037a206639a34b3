/*
 * Popup form for sending feedback text and contact details to the server. The layout is built in
 * onSetContentView, which fills both fields from a stored draft or the user's email. The submit
 * listener checks the input, shows a progress dialog and starts the request. The request callbacks
 * only post messages to a Handler, which closes the dialog, shows a toast and either clears the
 * draft on success or saves the current input as the draft on failure.
 */
package com.cyveren.pad;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.common.Common;
import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.SharePersistent;
import com.cyveren.lib.util.Tools;
import com.cyveren.pad.bean.SimpleBean;
import com.cyveren.pad.user.UserInfo;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.webapi.json.WebAPIException;

/**
 * 意见反馈界面
 */
public class FeedbackActivity extends PopupBaseActivity {

    @Override
    protected void setTitle(TextView title) {
        title.setText("意见反馈");
    }

    @Override
    protected View onSetContentView() {
        View v = View.inflate(context, R.layout.v_pop_feedback, null);
        content = (EditText) v.findViewById(R.id.feedback_content_text);
        email = (EditText) v.findViewById(R.id.feedback_email_text);

        // Draft keys are read here and written in the handler; the email key must stay spelled the
        // same in all three places, or the saved draft will not be found.
        String ct = SharePersistent.getInstance().getPerference(context, "feedback_content");
        String em = SharePersistent.getInstance().getPerference(context, "feenback_email");

        content.setText(ct.trim());

        // A stored email draft takes priority; the account email is filled in only when there is
        // no draft and the account has a non-empty email marked as set.
        if (Tools.isEmptyString(em)) {
            if (UserInfo.getInstance(context).setted_email == 1 && !Tools.isEmptyString(UserInfo.getInstance(context).email))
                email.setText(UserInfo.getInstance(context).email);
        } else
            email.setText(em);

        v.findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String feedback_content = content.getEditableText().toString().trim();
                if (Tools.isEmptyString(feedback_content)) {
                    Toast.makeText(context, "请填写意见", Toast.LENGTH_SHORT).show();
                    return;
                }

                String mail = email.getEditableText().toString().trim();
                if (Tools.isEmptyString(mail)) {
                    Toast.makeText(context, "请填写联系方式", Toast.LENGTH_SHORT).show();
                    return;
                }

                // The dialog stays open until the handler receives message 1 or 2, and both
                // branches dismiss it.
                Common.showProgress(activity, "提示", "正在提交您提出的宝贵意见。");

                // The callbacks touch no views themselves; they hand results to the handler so the
                // toast and field updates run on the thread the handler was created on.
                WebAPI.getCommitFeedBack(context, mail, feedback_content, UserInfo.getInstance(context).userid).startTrans(new Protocol.OnJsonProtocolResult(SimpleBean.class) {

                    @Override
                    public void onResult(Bean o) {
                        handler.sendEmptyMessage(1);
                    }

                    @Override
                    public void onException(Exception e) {
                        // Server-side errors show their own message, while any other failure shows
                        // a generic "submit failed" text.
                        if (e instanceof WebAPIException) {
                            handler.sendMessage(Message.obtain(handler, 2, e.getMessage()));
                        } else {
                            handler.sendMessage(Message.obtain(handler, 2, "提交失败"));
                        }
                    }
                });
            }
        });
        return v;
    }

    /**
     * Message 1 means success; message 2 means failure and carries the text to show in msg.obj.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                Common.dismissProgress();
                Toast.makeText(context, "发送成功", Toast.LENGTH_SHORT).show();
                // Clearing both fields and the stored draft after success means later input
                // starts empty.
                content.setText("");
                email.setText("");
                SharePersistent.getInstance().deletePerference(context, "feedback_content");
                SharePersistent.getInstance().deletePerference(context, "feenback_email");

            } else if (msg.what == 2) {
                Common.dismissProgress();
                Toast.makeText(context, (String) msg.obj, Toast.LENGTH_SHORT).show();
                // Saving the trimmed input on failure lets onSetContentView restore it the next
                // time the popup opens.
                SharePersistent.getInstance().savePerference(context, "feedback_content", content.getEditableText().toString().trim());
                SharePersistent.getInstance().savePerference(context, "feenback_email", email.getEditableText().toString().trim());
            }
        }
    };

    private EditText content;
    private EditText email;
}
