/*
 * Holds the logged-in user's profile fields, filled by ReflectionFactory.fillProperty from
 * whichever object below carries them.
 */
package com.cyveren.pad.bean;

import com.cyveren.lib.util.ReflectionFactory;
import com.cyveren.webapi.bean.Bean;

import org.json.JSONObject;

public class UserLoginBean extends Bean {

    private static final long serialVersionUID = -9198545035276586707L;

    public int gender;
    public String nick;
    public String email; 
    public int setted_email; 
    public String sign; 
    public String user_photo;
    public String user_id; 
    public int diaries_count; 
    public int recipes_count; 
    public int favorites_count; 
    public String user_cover; 
    public String location; 
    public int following_count;
    public int followers_count; 
    public int verified; 
    public String mobile;
    
    @Override
    protected void onParseJson(JSONObject result) throws Exception {
        JSONObject user;
        // Accepts two response shapes: user fields nested under result.user, or placed directly in
        // result. If result itself is missing, the fallback's getJSONObject also throws and leaves
        // onParseJson.
        try {
            user = result.getJSONObject("result").getJSONObject("user");
        } catch (Exception e) {
            user = result.getJSONObject("result");
        }
        ReflectionFactory.fillProperty(user, this);
    }
}
