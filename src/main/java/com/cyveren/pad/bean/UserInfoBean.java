/*
 * Builds the UserBean from result.user with ReflectionFactory.create and casts the returned
 * object; either key missing throws out of onParseJson.
 */
package com.cyveren.pad.bean;

import com.cyveren.lib.util.ReflectionFactory;
import com.cyveren.webapi.bean.Bean;

import org.json.JSONObject;

public class UserInfoBean extends Bean {

    private static final long serialVersionUID = 268730803784848695L;

    public UserBean userBean;
    
    @Override
    protected void onParseJson(JSONObject result) throws Exception {
        userBean = (UserBean) (ReflectionFactory.create(result.getJSONObject("result").getJSONObject("user"), UserBean.class));
    }

}
