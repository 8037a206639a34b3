/*
 * Data bean for a user profile: counts, photo, location and text fields. It has no onParseJson of
 * its own and is built through ReflectionFactory.create in UserInfoBean. toString gives nick and
 * user_id joined by a space.
 */
package com.cyveren.pad.bean;

import com.cyveren.webapi.bean.Bean;

public class UserBean extends Bean {

    private static final long serialVersionUID = 7147500101734234987L;

    public int recipes_count;
    public int diaries_count;
    public int followers_count;

    public int following_count = 0;

    public String user_photo;
    public String location;
    public String user_id;
    public String hometown;
    public String introduction;
    public String nick;

    public int favorites_count = 0;
    public int verified;
    public int relationship;

    @Override
    public String toString() {
        return nick + " " + user_id;
    }

}
