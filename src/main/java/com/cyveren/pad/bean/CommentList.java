/*
 * Parses the "comments" array inside "result", filling each Comment by reflection from its JSON
 * object. Each comment's "replys" array becomes nested Comment objects tagged with the parent's
 * id, so the tree is two levels deep.
 */
package com.cyveren.pad.bean;

import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.ReflectionFactory;
import com.cyveren.webapi.bean.Bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentList extends Bean {

    private static final long serialVersionUID = 438003599843344264L;
    public ArrayList<Comment> comments = new ArrayList<CommentList.Comment>();

    @Override
    protected void onParseJson(JSONObject result) throws Exception {
        JSONObject r = result.getJSONObject("result");
        JSONArray ja = r.getJSONArray("comments");
        for (int i = 0; i < ja.length(); i++) {
            Comment comment = new Comment();
            JSONObject jObj = ja.getJSONObject(i);
            ReflectionFactory.fillProperty(jObj, comment);

            // A comment whose replys array is missing or fails to parse is still kept, because the
            // exception is swallowed; replies parsed before the failure stay attached.
            try {
                JSONArray ja2 = jObj.getJSONArray("replys");
                for (int j = 0; j < ja2.length(); j++) {
                    Comment reply = new Comment();
                    ReflectionFactory.fillProperty(ja2.getJSONObject(j), reply);
                    // Assigned after fillProperty, so it overrides whatever value reflection put
                    // in parentId.
                    reply.parentId = comment.id;
                    comment.replys.add(reply);
                }
            } catch (Exception e) {
            }

            Logger.i(comment.toString());
            comments.add(comment);

        }
    }

    public static class Comment extends Bean {

        private static final long serialVersionUID = 7896050842957151574L;

        public int type;

        public int id;

        public int parentId;

        public int author_id;

        public String author_nick;

        public String user_photo;

        public String content;

        public String time;

        public int author_verified;

        public ArrayList<Comment> replys = new ArrayList<CommentList.Comment>();

    }
}
