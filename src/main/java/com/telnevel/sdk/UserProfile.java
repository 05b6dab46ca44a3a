package com.telnevel.sdk;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户实体类.
 */
public class UserProfile implements Serializable {

    /**
     * The constant MALE.
     */
    public static final String MALE = "Male";
    /**
     * The constant FEMALE.
     */
    public static final String FEMALE = "Female";
    /**
     * The constant NA.
     */
    public static final String NA = "NA";

    /**
     * APUS登录
     */
    public static final int ORIGIN_APUS = 1;
    /**
     * GOOGLE登录.
     */
    public static final int ORIGIN_GOOGLE = 2;
    /**
     * Facebook登录.
     */
    public static final int ORIGIN_FACEBOOK = 3;
    /*** serialVersionUID */
    private static final long serialVersionUID = 4917637392162689915L;
    /**
     * Account identifier set from the login page; it is the owner id given to the open token, so
     * set it before setOpenToken.
     */
    private String openId;
    /**
     * Starts as an empty string rather than null, so getSpUserInfo writes "" for a profile that
     * never had a client id set.
     */
    private String clientId = "";
    private AccessToken accessToken;
    private int userOrigin;
    private int typeId;
    /**
     * User id; isValid depends on it, and setToken passes it to the access token, so set it before
     * setToken.
     */
    private String id;
    private String name;
    private String nickName;
    private String mobile;
    private String email;
    /**
     * Only the value 1 makes isBind return true; any other value counts as not bound.
     */
    private int bind; // 1 表示已绑定
    private String gender;
    private String area;
    private String avatar;
    private String countryCode;
    /**
     * Second token, built by setOpenToken with a different id pair from accessToken.
     */
    private AccessToken openToken;

    /**
     * Gets token expiration.
     *
     * @return the token expiration
     */
    public Date getTokenExpiration() {
        return accessToken == null ? null : accessToken.getExpiration();
    }

    /**
     * Sets token expiration.
     *
     * @param tokenExpiration the token expiration
     */
    public void setTokenExpiration(Date tokenExpiration) {
        // With no access token this does nothing, so the expiration is dropped rather than kept
        // for later.
        if (accessToken != null)
            accessToken.setExpiration(tokenExpiration);
    }

    /**
     * Gets country code.
     *
     * @return the country code
     */
    public String getCountryCode() {
        return countryCode;
    }

    /**
     * Sets country code.
     *
     * @param countryCode the country code
     */
    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    /**
     * Gets type id.
     *
     * @return the type id
     */
    public int getTypeId() {
        return typeId;
    }

    /**
     * Sets type id.
     *
     * @param typeId the type id
     */
    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    /**
     * Gets token.
     *
     * @return the token
     */
    public AccessToken getAccessToken() {
        return accessToken;
    }

    /**
     * Sets token.
     *
     * @param token the token
     */
    public void setAccessToken(AccessToken token) {
        this.accessToken = token;
    }

    /**
     * Set token.
     *
     * @param token the token
     */
    public void setToken( String token) {
        // Reads id at call time; if setId has not run yet the token is bound to a null id.
        this.accessToken = new AccessToken(token, TelneVelSdk.getInstance().getApplicationId(), this.id);
    }

    /**
     * Gets open id.
     *
     * @return the open id
     */
    public String getOpenId() {
        return openId;
    }

    /**
     * Sets open id.
     *
     * @param id the id
     */
    public void setOpenId(String id) {
        this.openId = id;
    }

    /**
     * Gets user email.
     *
     * @return the user email
     */
    public String getEmail() {
        return email;
    }

    /**
     * Set user email.
     *
     * @param email the user email
     */
    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Gets user mobile.
     *
     * @return the mobile
     */
    public String getMobile() {
        return mobile;
    }

    /**
     * Set user mobile.
     *
     * @param mobile the mobile
     */
    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    /**
     * Gets client id.
     *
     * @return the client id
     */
    public String getClientId() {
        return clientId;
    }

    /**
     * Set user client id.
     *
     * @param clientId the client id
     */
    public void setClientId(String clientId) {
        this.clientId = clientId;
    }
    /**
     * Parse json user profile.
     *
     * @param json the json
     * @return the user profile
     */
    public static UserProfile parseJson( String json) {
        // Returns null on null or empty input, and also when parsing fails or the status is not
        // "ok".
        if (TextUtils.isEmpty(json))
            return null;

        UserProfile userProfile = null;
        try {
            JSONObject jo = new JSONObject(json);
            // Gives null when the key is absent, so the empty check below also covers a missing
            // status.
            String status = jo.optString("status", null);

            JSONObject data = jo.optJSONObject("data");
            // With no status or no data object the whole object is read as the profile, so a bare
            // profile body and a wrapped one both parse.
            if (TextUtils.isEmpty(status) || data == null) {
                status = "ok";
                data = jo;
            }
            if (status != null && status.equals("ok")) {
                // id, name and avatar are required; if any is missing a JSONException is thrown
                // and the method returns null.
                String uid = data.getString("id");
                String name = data.getString("name");
                String avatar = data.getString("avatar");
                userProfile = new UserProfile();
                userProfile.setId(uid);
                userProfile.setName(name);
                userProfile.setAvatar(avatar);

                // Optional fields are set only when present, so absent ones stay null.
                if (data.has("gender")) {
                    userProfile.setGender(data.getString("gender"));
                }
                if (data.has("area")) {
                    userProfile.setArea(data.getString("area"));
                }
                if (data.has("nickName")) {
                    userProfile.setNickName(data.getString("nickName"));
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return userProfile;
    }

    /**
     * Parse user info user profile.
     *
     * @param userInfo the user info
     * @return the user profile
     */
    public static UserProfile parseUserInfo(JSONObject userInfo) {
        // Unlike parseJson this never sets id, so the result fails isValid until an id is set.
        UserProfile userProfile = null;

        if (userInfo != null) {
            try {
                // Any failure, including a missing name or avatar, returns null.
                String name = userInfo.getString("name");
                String avatar = userInfo.getString("avatar");
                userProfile = new UserProfile();
                userProfile.setName(name);
                userProfile.setAvatar(avatar);

                if (userInfo.has("gender")) {
                    userProfile.setGender(userInfo.getString("gender"));
                }
                if (userInfo.has("area")) {
                    userProfile.setArea(userInfo.getString("area"));
                }
                if (userInfo.has("nickName")) {
                    userProfile.setNickName(userInfo.getString("nickName"));
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return userProfile;
    }

    /**
     * Is valid boolean.
     *
     * @return the boolean
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(id);
    }


    /**
     * Gets uid.
     *
     * @return the uid
     */
    public String getId() {
        return id;
    }

    /**
     * Set user uid.
     *
     * @param uid the uid
     */
    public void setId(String uid) {
        this.id = uid;
    }

    /**
     * Gets name.
     *
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Set user name.
     *
     * @param name the name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Gets avatar.
     *
     * @return the avatar
     */
    public String getAvatar() {
        return avatar;
    }

    /**
     * Set user avatar.
     *
     * @param avatar the avatar
     */
    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    /**
     * Gets gender.
     *
     * @return the gender
     */
    public String getGender() {
        return gender;
    }

    /**
     * Set user gender.
     *
     * @param gender the gender
     */
    public void setGender(int gender) {
        // Maps 1 to MALE and 2 to FEMALE; 0 and any other number give NA.
        switch (gender) {
            case 0:
                setGender(NA);
                break;

            case 1:
                setGender(MALE);
                break;
            case 2:
                setGender(FEMALE);
                break;
            default:
                setGender(NA);
                break;
        }
    }

    /**
     * Set user gender.
     *
     * @param gender the gender
     */
    public void setGender(String gender) {
        this.gender = gender;
    }

    /**
     * Gets area.
     *
     * @return the area
     */
    public String getArea() {
        return area;
    }

    /**
     * Set user area.
     *
     * @param area the area
     */
    public void setArea(String area) {
        this.area = area;
    }

    /**
     * Gets nick name.
     *
     * @return the nick name
     */
    public String getNickName() {
        return nickName;
    }

    /**
     * Sets nick name.
     *
     * @param nickName the nick name
     */
    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    /**
     * Sets bind.
     *
     * @param isBind the is bind
     */
    public void setBind(int isBind) {
        this.bind = isBind;
    }

    /**
     * Gets bind.
     *
     * @return the bind
     */
    public int getBind() {
        return bind;
    }

    /**
     * Is bind boolean.
     *
     * @return the boolean
     */
    public boolean isBind() {
        return bind == 1;
    }

    /**
     * Gets token.
     *
     * @return the token
     */
    public String getToken() {
        return accessToken == null ? null : accessToken.getToken();
    }

    /**
     * Gets sp user info.
     *
     * @return the sp user info
     */
    public String getSpUserInfo() {
        // Unset fields are left out, and values are escaped, so the text parses back as JSON.
        JSONObject json = new JSONObject();
        try {
            json.putOpt("access_token", getToken());
            json.putOpt("area", getArea());
            json.putOpt("avatar", getAvatar());
            json.putOpt("email", getEmail());
            json.putOpt("gender", getGender());
            json.putOpt("mobile", getMobile());
            json.putOpt("nick", getNickName());
            json.putOpt("openId", getOpenId());
            json.putOpt("clientId", getClientId());
            // Numeric fields are written without quotes, as in "origin":1.
            json.put("origin", getUserOrigin());
            json.put("typeId", getTypeId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Gets sp uid info.
     *
     * @return the sp uid info
     */
    public String getSpUidInfo() {
        // Gives the same string as getSpUserInfo.
        return getSpUserInfo();
    }

    /**
     * Gets key value string.
     *
     * @param key   the key
     * @param value the value
     * @return the key value string
     */
    public String getKeyValueString(String key, String value) {
        return "\"" + key + "\":\"" + value + "\"";
    }

    /**
     * Gets key value string.
     *
     * @param key   the key
     * @param value the value
     * @return the key value string
     */
    public String getKeyValueString(String key, int value) {
        return "\"" + key + "\":" + value;
    }

    /**
     * Set the user user origin APUS or GOOGLE or Facebook.
     *
     * @param userOrigin the user origin
     */
    public void setUserOrigin(int userOrigin) {
        this.userOrigin = userOrigin;
    }

    /**
     * Gets user user origin APUS or GOOGLE or Facebook login
     *
     * @return the user origin
     */
    public int getUserOrigin() {
        return userOrigin;
    }

    /**
     * The Status.
     */
    int status;

    /**
     * Sets status.
     *
     * @param status the status
     */
    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Gets status.
     *
     * @return the status
     */
    public int getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "{id=" + id + ",openId=" + openId + ",clientId=" + clientId + ",userOrigin="
                + userOrigin + ",typeId=" + typeId + ",name=" + name
                + ",nickName=" + nickName + ",mobile=" + mobile + ",email=" + email
                + ",bind=" + bind + ",gender=" + gender + ",area=" + area + ",avatar=" + avatar
                + ",token=" + getToken() + ",openToken=" + getOpenToken()
                + ",tokenExpiration=" + getTokenExpiration() + "}";
    }

    /**
     * Gets open token.
     *
     * @return the open token
     */
    public String getOpenToken() {
        return openToken == null ? null : openToken.getToken();
    }

    /**
     * Sets open token.
     *
     * @param token the token
     */
    public void setOpenToken(String token) {
        // Built from the current open id and the configured IM id, so setOpenId must run first.
        this.openToken = new AccessToken(token,TelneVelSdk.getInstance().getConfig().getApusImId(), this.getOpenId());
    }

}
