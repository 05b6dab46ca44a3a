/*
 * Holds the local record of a signed-in user and maps it between server JSON, a content-provider
 * row and outgoing JSON. A parsed account gets status 4 and session status 1. persist demotes
 * whichever account is current before inserting the new row, so getCurrentAccount, which selects a
 * row with status 1 or 4, does not return the demoted one. The row id read back from the insert is
 * kept in mLocalId. setAccountStatus, enableSession and disableSession do nothing until it is set,
 * and their updates are keyed by it.
 */
package com.lanvavik.sdk.im.api.account;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.lanvavik.gcm.component.DbProvider;
import com.lanvavik.sdk.im.Constants;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ApusAccountManager {

    public static class Account {

        public long mLocalId = -1;//account id in content provider db
        public String mSupaNo = null;
        public int mLoginType = -1;
        public int mGender = 0;
        public String mAccountName = null;
        public String mNickName = null;
        public String mPictureUrl = null;
        public String mPicturePath = null;
        public String mAccessToken = null;
        public long mBirthday = -1;
        /**
         * Stored as ac_status. The code uses 0, 1, 2 and 4, and only 1 and 4 make an account
         * current.
         */
        public int mAccountStatus = 0;
        /**
         * Starts at 2; it is set to 1 by parseAccount, and on the row enableSession writes 1 and
         * disableSession writes 2.
         */
        public int mSessionStatus = 2;
        public String mSid = null;
        public String mSessionPath = null;
        public String mSessionDomain = null;
        public String mEmail = null;
        public String mCountryCode = null;
        public String mMobile = null;
        public String mIdentity = null;
        /**
         * Stays -1 until a servertime cookie is parsed or a row is read.
         */
        public long mServerTime = -1;
        public String mRandom = null;

        /**
         * Returns the first row whose status is 1 or 4, or null when the query yields no cursor or
         * no rows. If several rows match, the provider's default order decides which one comes
         * first.
         */
        public static Account getCurrentAccount(Context ctx) {
            Account r = null;
            StringBuilder whereString = new StringBuilder();

            // accounts with status 1 or 4 count as the current one
            whereString.append("ac_status=").append(1)
                    .append(" or ac_status=").append(4);

            Cursor cursor = ctx.getContentResolver().query(DbProvider.CONTENT_ACCOUNT_URI, null,
                    whereString.toString(), null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    r = readFromCursor(cursor);
                }
                // The cursor is closed whether or not a row was read; readFromCursor has already
                // read every column into fields.
                cursor.close();
            }
            return r;
        }

        /**
         * Builds an unsaved account (mLocalId -1) from a login response: fields come from the
         * "data" object, and the sid and server time come from the psu and servertime cookies. Any
         * exception makes the whole result null, for example a missing data object or supa_no, a
         * Google or Facebook response without access_token, or a non-numeric sex or servertime.
         */
        public static Account parseAccount(Context ctx, JSONObject in, Map<String, String> cookies,
                int loginType) {
            Account account = null;

            try {
                account = new Account();
                JSONObject dataObject = in.getJSONObject("data");

                String supaNo = dataObject.getString("supa_no");
                String accessToken = null;
                switch (loginType) {
                    case Constants.UTYPE_GOOGLE:
                    case Constants.UTYPE_FACEBOOK: {
                        accessToken = dataObject.getString("access_token");
                        break;
                    }
                }

                // org.json optString returns an empty string, not null, for a missing key. So
                // nickname, country code and mobile are never null here, and neither is a Google
                // email. Other emails and the picture stay null when absent.
                String nickName = dataObject.optString("nickname");
                String email = null;
                String accountName = null;
                switch (loginType) {
                    case Constants.UTYPE_GOOGLE: {
                        email = dataObject.optString("email");
                        // Only Google logins get an account name, equal to the email.
                        accountName = email;
                        break;
                    }
                    default:
                        if (dataObject.has("email")) {
                            email = dataObject.optString("email");
                        }
                }

                String upic = null;
                if (dataObject.has("upic")) {
                    upic = dataObject.optString("upic");
                }

                int gender = Constants.GENDER_UNKNOWN;
                if (dataObject.has("sex")) {
                    // A numeric value outside the three GENDER_ constants falls back to
                    // GENDER_UNKNOWN through the default branch. A non-numeric value throws and
                    // makes the account null.
                    gender = Integer.parseInt(dataObject.optString("sex"));

                    switch (gender) {
                        case Constants.GENDER_UNKNOWN:
                        case Constants.GENDER_MALE:
                        case Constants.GENDER_FEMALE: {
                            break;
                        }
                        default: {
                            gender = Constants.GENDER_UNKNOWN;
                            break;
                        }
                    }
                }

                String countryCode = dataObject.optString("country_code");
                String mobile = dataObject.optString("mobile");

                account.mSupaNo = supaNo;
                account.mNickName = nickName;
                account.mEmail = email;
                account.mGender = gender;
                account.mPictureUrl = upic;

                if (cookies != null) {
                    account.mSid = cookies.get("psu");
                    if (cookies.get("servertime") != null) {
                        account.mServerTime = Long.parseLong(cookies.get("servertime"));
                    }
                }

                account.mLoginType = loginType;
                // New logins start with status 4, which counts as current, and session status 1.
                account.mAccountStatus = 4;
                account.mSessionStatus = 1;

                account.mAccountName = accountName;
                account.mAccessToken = accessToken;
                account.mCountryCode = countryCode;
                account.mMobile = mobile;

            } catch (Exception err) {
                account = null;
            }
            return account;
        }

        /**
         * Serializes profile and status fields only; sid, session path, server time and the local
         * id are left out. org.json drops a key whose value is null, so unset strings are absent
         * rather than null. Returns null if building the JSON fails.
         */
        public String toJson() {
            try {
                JSONObject obj = new JSONObject();
                obj.put("supa_no", mSupaNo);
                obj.put("access_token", mAccessToken);
                obj.put("nickname", mNickName);
                obj.put("email", mEmail);
                obj.put("upic", mPictureUrl);
                obj.put("sex", mGender);
                obj.put("country_code", mCountryCode);
                obj.put("mobile", mMobile);
                obj.put("login_type", mLoginType);
                obj.put("ac_status", mAccountStatus);
                obj.put("ac_session_status", mSessionStatus);

                return obj.toString();

            } catch (Exception e) {
                return null;
            }
        }

        /**
         * First demotes the existing current account (1 to 2, 4 to 0, each guarded by its old
         * value), then inserts this account as a new row. Returns true only when the insert URI
         * has at least two path segments and the second is the row id. For instance, a second
         * segment "17" sets mLocalId to 17. A non-numeric segment throws NumberFormatException.
         */
        public boolean persist(Context ctx, boolean activeAccount) {
            boolean r = false;

            Account currentAcc = Account.getCurrentAccount(ctx);
            if (currentAcc != null) {
                if (currentAcc.mAccountStatus == 1) {
                    currentAcc.setAccountStatus(ctx, 2, 1);
                } else if (currentAcc.mAccountStatus == 4) {
                    currentAcc.setAccountStatus(ctx, 0, 4);
                }
            }

            ContentValues v = new ContentValues();
            v.put("ac_supa_no", mSupaNo);
            v.put("ac_login_type", mLoginType);
            v.put("ac_gender", mGender);
            v.put("ac_name", mAccountName);
            v.put("ac_nickname", mNickName);
            v.put("ac_picture_url", mPictureUrl);
            v.put("ac_accesstoken", mAccessToken);
            v.put("ac_birth", mBirthday);
            v.put("ac_status", mAccountStatus);
            v.put("ac_session_status", mSessionStatus);
            v.put("ac_sid", mSid);
            v.put("ac_path", mSessionPath);
            v.put("ac_domain", mSessionDomain);
            v.put("ac_email", mEmail);
            v.put("ac_cn", mCountryCode);
            v.put("ac_mobile", mMobile);
            v.put("ac_identity", mIdentity);
            v.put("ac_servertime", mServerTime);
            v.put("ac_random", mRandom);

            Uri uri = ctx.getContentResolver().insert(DbProvider.CONTENT_ACCOUNT_URI, v);
            if (uri != null) {
                List<String> paths = uri.getPathSegments();
                if (paths != null && paths.size() >= 2) {
                    mLocalId = Long.parseLong(paths.get(1));
                    r = true;
                }
            }
            return r;
        }

        /**
         * Reads the cursor's current row without moving it; the caller positions and closes the
         * cursor. The projection must include _id and every ac_ column read here.
         */
        public static Account readFromCursor(Cursor cursor) {
            Account r = new Account();

            r.mSupaNo = cursor.getString(cursor.getColumnIndex("ac_supa_no"));
            r.mLoginType = cursor.getInt(cursor.getColumnIndex("ac_login_type"));
            r.mGender = cursor.getInt(cursor.getColumnIndex("ac_gender"));
            r.mAccountName = cursor.getString(cursor.getColumnIndex("ac_name"));
            r.mNickName = cursor
                    .getString(cursor.getColumnIndex("ac_nickname"));
            r.mPictureUrl = cursor
                    .getString(cursor.getColumnIndex("ac_picture_url"));
            r.mAccessToken = cursor
                    .getString(cursor.getColumnIndex("ac_accesstoken"));
            r.mBirthday = cursor.getLong(cursor.getColumnIndex("ac_birth"));
            r.mAccountStatus = cursor
                    .getInt(cursor.getColumnIndex("ac_status"));
            r.mSessionStatus = cursor
                    .getInt(cursor.getColumnIndex("ac_session_status"));
            r.mSid = cursor.getString(cursor.getColumnIndex("ac_sid"));
            r.mSessionPath = cursor
                    .getString(cursor.getColumnIndex("ac_path"));
            r.mSessionDomain = cursor
                    .getString(cursor.getColumnIndex("ac_domain"));
            r.mEmail = cursor.getString(cursor.getColumnIndex("ac_email"));
            r.mLocalId = cursor.getLong(cursor.getColumnIndex("_id"));
            r.mCountryCode = cursor
                    .getString(cursor.getColumnIndex("ac_cn"));
            r.mMobile = cursor.getString(cursor.getColumnIndex("ac_mobile"));
            r.mIdentity = cursor.getString(cursor.getColumnIndex("ac_identity"));
            r.mServerTime = cursor
                    .getLong(cursor.getColumnIndex("ac_servertime"));

            r.mRandom = cursor.getString(cursor.getColumnIndex("ac_random"));

            return r;
        }

        /**
         * Writes newStatus to this account's row. It accepts only 0, 1, 2 or 4 and ignores other
         * values, and does nothing for an account with no row yet. A non-negative oldValue makes
         * the update a compare-and-set: setAccountStatus(ctx, 2, 1) changes the row only if it is
         * still at 1. A negative oldValue updates unconditionally. The in-memory mAccountStatus is
         * left unchanged.
         */
        public boolean setAccountStatus(Context ctx, int newStatus, int oldValue) {
            boolean r = false;

            if (mLocalId >= 0) {
                switch (newStatus) {
                    case 0:
                    case 1:
                    case 2:
                    case 4: {
                        ContentValues values = new ContentValues();
                        values.put("ac_status", newStatus);

                        if (oldValue >= 0) {
                            ctx.getContentResolver().update(DbProvider.CONTENT_ACCOUNT_URI, values,
                                    "_id=" + mLocalId +
                                            " and ac_status=" + oldValue,
                                    null);
                        } else {
                            ctx.getContentResolver().update(DbProvider.CONTENT_ACCOUNT_URI, values,
                                    "_id=" + mLocalId, null);
                        }
                        break;
                    }
                }
            }

            return r;
        }

        /**
         * Writes this object's email, nickname, picture URL and mobile onto the current account's
         * row, not onto this object's own mLocalId, and only for fields that differ.
         * TextUtils.equals treats two nulls as equal. Returns true only when a row changed, so
         * false covers both "no current account" and "nothing differs".
         */
        public boolean updateCurrentAccount(Context ctx) {
            boolean ret = false;
            Account localAcc = Account.getCurrentAccount(ctx);

            if (localAcc != null && localAcc.mLocalId >= 0) {
                ContentValues n = new ContentValues();
                if (TextUtils.equals(mEmail, localAcc.mEmail) == false) {
                    n.put("ac_email", mEmail);
                }

                if (TextUtils.equals(mNickName, localAcc.mNickName) == false) {
                    n.put("ac_nickname", mNickName);
                }

                if (TextUtils.equals(mPictureUrl, localAcc.mPictureUrl) == false) {
                    n.put("ac_picture_url", mPictureUrl);
                }

                if (TextUtils.equals(mMobile, localAcc.mMobile) == false) {
                    n.put("ac_mobile", mMobile);
                }

                int affectNum = 0;
                if (n.size() > 0) {
                    affectNum = ctx.getContentResolver().update(
                            DbProvider.CONTENT_ACCOUNT_URI,
                            n,
                            "_id=" + localAcc.mLocalId, null);
                }

                if (affectNum > 0)
                    ret = true;
            }

            return ret;
        }

        /**
         * Stores the new sid and server time and sets session status 1 on the row; the in-memory
         * fields are not updated. Returns false only when the account has no row, since the update
         * count is not checked.
         */
        public boolean enableSession(Context ctx, String servertime, String sid) {
            boolean r = true;

            if (mLocalId < 0) {
                r = false;
            } else {
                ContentValues v = new ContentValues();
                v.put("ac_sid", sid);
                v.put("ac_session_status", 1);
                v.put("ac_servertime", servertime);

                ctx.getContentResolver()
                        .update(DbProvider.CONTENT_ACCOUNT_URI, v, "_id=" + mLocalId, null);
            }
            return r;
        }

        /**
         * Sets session status 2 on the row and leaves the stored sid in place. It uses the same
         * return rule as enableSession.
         */
        public boolean disableSession(Context ctx) {
            boolean r = true;
            if (mLocalId < 0) {
                r = false;
            } else {
                ContentValues v = new ContentValues();
                v.put("ac_session_status", 2);

                ctx.getContentResolver()
                        .update(DbProvider.CONTENT_ACCOUNT_URI, v, "_id=" + mLocalId, null);
            }

            return r;
        }
    }
}
