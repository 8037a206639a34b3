/*
 * Reads result.user_photo from an upload response into user_photo; a missing result object or key
 * throws from onParseJson.
 */
package com.cyveren.pad.bean;

import com.cyveren.webapi.bean.Bean;

import org.json.JSONObject;

public class UploadPicBean extends Bean {

    @Override
    protected void onParseJson(JSONObject result) throws Exception {
        user_photo = result.getJSONObject("result").getString("user_photo");
    }

    private static final long serialVersionUID = 3738413573891381159L;

    public String user_photo;

}
