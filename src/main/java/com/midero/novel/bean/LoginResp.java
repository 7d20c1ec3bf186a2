/*
 * Login response carrying the user's profile and token. user_id is a long and sex is an int code,
 * and getAvatar returns the avatar field as it is.
 */
package com.midero.novel.bean;

public class LoginResp extends Base {

    public UserInfo rows;

    public static class UserInfo {
        public long user_id;
        public String token;
        public String nickname;
        public String avatar;
        //1 男
        public int sex;
        public String birthday;
        public String slogan;
        public String mobile;

        public String getAvatar() {
            return avatar;
        }
    }
}
