/*
 * Converts friend invitations, friendships and follow relations between JSON responses, in-memory
 * objects and rows behind DbProvider's content URIs. Each nested class follows the same path:
 * static parse methods build instances from a JSON payload and stamp the owner with the id from
 * SdkUtils.getSupaNo, persist inserts a row and records the returned row id in mLocalId, and
 * static queries read rows for that same owner back through readFromCursor. markProcessed and
 * deleteFriend act only on an object whose mLocalId was set by persist or readFromCursor. Friend
 * and follow rows use the same column names and differ only in the content URI they go to.
 */
package com.lanvavik.sdk.im.api.relation;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.lanvavik.gcm.component.DbProvider;
import com.lanvavik.gcm.component.SdkUtils;
import com.lanvavik.gcm.component.SdkUtils.FormPartBuilder.ValidState;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has no fields or methods of its own; all behaviour is in the three nested static classes.
 */
public class RelationSystem {

    /**
     * 好友邀请请求
     */
    public static class InvitationInfo {
        /**
         * Row id in the invitation table. It stays -1 until persist succeeds or readFromCursor
         * fills it, and markProcessed does nothing while it is negative.
         */
        public long mLocalId = -1;
        /** 接受邀请：0 | 主动邀请：1 */
        public int mInvitationType = -1;
        public String mName = null;
        public String mNickName = null;
        public String mPicUrl = null;
        public String mEmail = null;
        /**
         * The other user's supa_no, stored in finvitation_supano; the static updateInvitationValid
         * finds rows by it together with owner and ctime.
         */
        public String mPartner = null;
        /**
         * The current user's id. parseInvitationList and parseInvitation set it;
         * parseSingleInvitation alone leaves it null. The queries and the instance update filter
         * on it.
         */
        public String mOwner = null;
        public int mUtype = -1;
        /**
         * 关系状态
         * -1：陌生人 | 1成功 | 2, 正在处理 | 3: 拒绝 | 4: 忽略
         */
        public int mStatus = -1;
        /**
         * Taken from apply_time when the JSON has it, otherwise -1.
         */
        public long mCtime = -1;
        public long mMtime = -1;
        /**
         * 此条记录是否有效：默认有效：VALID
         */
        public int mValid = ValidState.VALID.getValue();

        /** 持久化到数据库 */
        public boolean persist(Context context) {
            // Writes every field except mLocalId as a new row; the provider assigns _ID, which is
            // then read back from the returned URI.
            ContentValues initialValues = new ContentValues();
            initialValues.put("finvitation_type", mInvitationType);
            initialValues.put("finvitaion_uname", mName);
            initialValues.put("finvitation_nickname", mNickName);
            initialValues.put("finvitation_upic", mPicUrl);
            initialValues.put("finvitation_email", mEmail);
            initialValues.put("finvitation_supano", mPartner);
            initialValues.put("finvitation_owner", mOwner);
            initialValues.put("finvitation_utype", mUtype);
            initialValues.put("finvitation_status", mStatus);
            initialValues.put("finvitation_ctime", mCtime);
            initialValues.put("finvitation_mtime", mMtime);
            initialValues.put("finvitation_valid", mValid);
            boolean result = false;
            Uri ret = context.getContentResolver().insert(
                    DbProvider.CONTENT_INVITATION_URI,
                    initialValues
            );
            // The second path segment of the returned URI is parsed as the new row id, so segments
            // [x, 42] set mLocalId to 42. A null URI or fewer than two segments leaves mLocalId
            // unchanged and returns false.
            if (ret != null) {
                List<String> ids = ret.getPathSegments();
                if (ids != null && ids.size() >= 2) {
                    mLocalId = Long.parseLong(ids.get(1));
                    result = true;
                }
            }

            return result;
        }

        /**
         * 获取所有邀请.
         *
         * @param statusList 需要查询的邀请状态 null ：全部 ｜ 其它筛选条件
         */
        public static List<InvitationInfo> getAllInvitationInfo(Context context, int[] statusList,
                int invitationType, ValidState validState) throws Exception {
            // Builds the selection by plain concatenation, and each filter after the owner is
            // optional. Example: statusList {2, 3}, invitationType 0 and VALID give
            // "finvitation_owner=<id> and (finvitation_status=2 or finvitation_status=3) and
            // finvitation_type=0 and finvitation_valid=<VALID value>".
            String sql = null;
            StringBuilder builder = new StringBuilder();
            String supaNo = SdkUtils.getSupaNo(context, null);
            builder.append("finvitation_owner").append("=").append(supaNo);
            //拼入过滤条件
            if (statusList != null) {
                builder.append(" and ").append("(");
                // Joins the statuses with " or " and puts no separator after the last one, so a
                // single status {2} gives "(finvitation_status=2)".
                for (int index = 0; index < statusList.length; index ++) {
                    builder.append("finvitation_status").append("=").append(statusList[index]);
                    if (index != statusList.length - 1) {
                        builder.append(" or ");
                    }
                }
                builder.append(")");
            }
            //拼入邀请类型
            if (invitationType != -1) {
                builder.append(" and ").append("finvitation_type").append("=").append(
                        invitationType);
            }
            //拼入是否有效
            if (validState != ValidState.NONE) {
                builder.append(" and ").append("finvitation_valid").append("=").append(
                        validState.getValue());
            }
            sql = builder.toString();
            List<InvitationInfo> infoList = new ArrayList<InvitationInfo>();
            // Orders by _ID descending, so the most recently inserted rows come first. A null
            // cursor or an empty result returns an empty list, not null.
            Cursor cursor = context.getContentResolver().query(DbProvider.CONTENT_INVITATION_URI,
                    null,
                    sql,
                    null,
                    // return results ordered desc by id
                    BaseColumns._ID + " DESC"
            );
            if (null != cursor) {
                // moveToFirst is false when there are no rows, which skips the loop; the do/while
                // then reads each remaining row exactly once.
                if (cursor.moveToFirst()) {
                    do {
                        InvitationInfo invInfo = readFromCursor(cursor);
                        infoList.add(invInfo);
                    } while (cursor.moveToNext());
                }
                // must close
                cursor.close();
            }

            return infoList;
        }

        /** 更新邀请信息为有效/无效  */
        public boolean updateInvitationValid(Context context, ValidState validState) {
            // Matches this object's own row by mLocalId and mOwner. It returns true whatever
            // number of rows the update changed.
            ContentValues values = new ContentValues();
            values.put("finvitation_valid", validState.getValue());
            //更新
            context.getContentResolver().update(DbProvider.CONTENT_INVITATION_URI, values,
                    "_id=" + mLocalId + " and " + "finvitation_owner" + "=" + mOwner, null);

            return true;
        }

        /** 更新邀请信息为有效/无效  */
        public static boolean updateInvitationValid(Context context, ValidState validState, String profileId,
                String mOwner, long ctime) {
            // Used when the row id is not known, for example for an invitation just parsed from
            // JSON. Values are bound as selection arguments, and ctime + "" turns 1500 into "1500"
            // so it compares with the stored value.
            ContentValues values = new ContentValues();
            values.put("finvitation_valid", validState.getValue());
            //更新
            context.getContentResolver().update(DbProvider.CONTENT_INVITATION_URI, values,
                    "finvitation_supano" + "=? and " + "finvitation_owner" + "=? and " +
                            "finvitation_ctime" + "=?",
                    new String[] {profileId, mOwner, ctime + ""});

            return true;
        }

        /**
         * Reads only the cursor's current row and does not move the cursor. The column names must
         * stay the same as those persist writes, or the two would stop matching.
         */
        public static InvitationInfo readFromCursor(Cursor cursor) {
            InvitationInfo invInfo = new InvitationInfo();
            invInfo.mLocalId = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
            invInfo.mInvitationType = cursor.getInt(cursor.getColumnIndex("finvitation_type"));
            invInfo.mName = cursor.getString(cursor.getColumnIndex("finvitaion_uname"));
            invInfo.mNickName = cursor.getString(cursor.getColumnIndex("finvitation_nickname"));
            invInfo.mPicUrl = cursor.getString(cursor.getColumnIndex("finvitation_upic"));
            invInfo.mEmail = cursor.getString(cursor.getColumnIndex("finvitation_email"));
            invInfo.mPartner = cursor.getString(cursor.getColumnIndex("finvitation_supano"));
            invInfo.mOwner = cursor.getString(cursor.getColumnIndex("finvitation_owner"));
            invInfo.mUtype = cursor.getInt(cursor.getColumnIndex("finvitation_utype"));
            invInfo.mStatus = cursor.getInt(cursor.getColumnIndex("finvitation_status"));
            invInfo.mCtime = cursor.getLong(cursor.getColumnIndex("finvitation_ctime"));
            invInfo.mMtime = cursor.getLong(cursor.getColumnIndex("finvitation_mtime"));
            invInfo.mValid = cursor.getInt(cursor.getColumnIndex("finvitation_valid"));
            return invInfo;
        }

        /**
         * Accepts only the final states 1 (success), 3 (rejected) and 4 (ignored). Any other
         * value, or a negative mLocalId, returns false without touching the database.
         */
        public boolean markProcessed(Context context, int result) {
            boolean succ = false;
            if (mLocalId >= 0) {
                switch (result) {
                    case 1:
                    case 3:
                    case 4:
                        ContentValues initialValues = new ContentValues();
                        initialValues.put("finvitation_status", result);
                        // 只更新仍在处理中(2)的邀请
                        context.getContentResolver().update(
                                DbProvider.CONTENT_INVITATION_URI,
                                initialValues,
                                BaseColumns._ID + "=" + mLocalId + " and " +
                                        "finvitation_status" + "=" + 2,
                                null
                        );
                        // Set once the update has been issued, even if the row was no longer at
                        // status 2 and so nothing changed.
                        succ = true;
                        break;
                    default:
                        break;
                }
            }

            return succ;
        }

        /**
         * Incoming invitations get type 0 and outgoing ones get type 1, matching the field's 0/1
         * meaning. supa_no and utype are required, and getString throws JSONException if either is
         * missing, while optString turns a missing name, nickname, picture or email into an empty
         * string.
         */
        public static InvitationInfo parseSingleInvitation(JSONObject data, boolean incoming) throws Exception {
            InvitationInfo info = new InvitationInfo();
            if (incoming) {
                info.mInvitationType = 0;
            } else {
                info.mInvitationType = 1;
            }
            info.mName = data.optString("uname");
            info.mNickName = data.optString("nickname");
            info.mPicUrl = data.optString("upic");
            info.mEmail = data.optString("email");
            info.mPartner = data.getString("supa_no");
            info.mOwner = null;
            // getString coerces a JSON number to text, so utype parses whether it is sent as 3 or
            // "3"; non-numeric text throws NumberFormatException.
            info.mUtype = Integer.parseInt(data.getString("utype"));
            info.mStatus = -1;
            // Without relation_type the status stays -1, which means stranger.
            if (data.has("relation_type")) {
                // -1：陌生人 | 1成功 | 2, 正在处理 | 3: 拒绝 | 4:忽略
                info.mStatus = Integer.parseInt(data.getString("relation_type"));
            }
            if (data.has("apply_time")) {
                info.mCtime = Long.parseLong(data.getString("apply_time"));
            }
            // mMtime is never in the payload and is always reset to -1. New records always start
            // as VALID.
            info.mMtime = -1;
            info.mValid = ValidState.VALID.getValue();

            return info;
        }

        /**
         * Reads the "data" array and stamps every parsed element with the same owner id, fetched
         * once before the loop. A missing "data" key or a bad element throws and discards the
         * whole list.
         */
        public static List<InvitationInfo> parseInvitationList(Context context, JSONObject obj, boolean incoming) throws Exception {
            String myselfId = SdkUtils.getSupaNo(context, null);
            JSONArray array = obj.getJSONArray("data");
            List<InvitationInfo> retVal = new ArrayList<InvitationInfo>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject data = array.getJSONObject(i);
                InvitationInfo info = parseSingleInvitation(data, incoming);
                info.mOwner = myselfId;
                retVal.add(info);
            }

            return retVal;
        }

        /**
         * Same as parseInvitationList, except "data" holds a single object instead of an array.
         */
        public static InvitationInfo parseInvitation(Context context, JSONObject obj, boolean incoming) throws Exception {
            String myselfId = SdkUtils.getSupaNo(context, null);
            JSONObject data = obj.getJSONObject("data");
            InvitationInfo info = parseSingleInvitation(data, incoming);
            info.mOwner = myselfId;

            return info;
        }
    }

    /**
     * 好友关系
     */
    public static class FriendInfo {
        /**
         * Row id in the friend table; -1 until persist or readFromCursor sets it, and deleteFriend
         * needs it to be non-negative.
         */
        public long mLocalId = -1;
        public String mFriendSupaNo = null;
        public int mFriendLoginType = -1;
        public int mFriendGender = 0;
        public String mFriendAccountName = null;
        public String mFriendNickName = null;
        public String mFriendPictureUrl = null;
        public String mFriendEmail = null;
        public long mFriendBirthay = -1;
        // current user supanumber
        public String mOwnerId = null;
        /**
         * 1 means friend and 0 means not a friend. getAllFriends and searchFriend return only rows
         * with status 1.
         */
        public int mRelationStatus = 0;
        public String mFriendGroup = null;
        public int mFriendType = -1;
        public long mCtime = -1;
        public String mCountryCode = null;
        public String mMobile = null;

        /**
         * 持久化到数据库.
         *
         * @param context Context
         * @return true/成功  false/失败
         */
        public boolean persist(Context context) {
            // Always an insert of all fields except mLocalId. On success mLocalId is taken from
            // the returned URI's second path segment, as in InvitationInfo.persist.
            ContentValues initialValues = new ContentValues();
            initialValues.put("friend_supa_no", mFriendSupaNo);
            initialValues.put("friend_login_type", mFriendLoginType);
            initialValues.put("friend_gender", mFriendGender);
            initialValues.put("friend_name", mFriendAccountName);
            initialValues.put("friend_nickname", mFriendNickName);
            initialValues.put("friend_picture_url", mFriendPictureUrl);
            initialValues.put("friend_email", mFriendEmail);
            initialValues.put("friend_birth", mFriendBirthay);
            initialValues.put("self_supa", mOwnerId);
            initialValues.put("friend_status", mRelationStatus);
            initialValues.put("friend_type", mFriendType);
            initialValues.put("friend_group", mFriendGroup);
            initialValues.put("friend_time", mCtime);
            initialValues.put("ac_cn", mCountryCode);
            initialValues.put("ac_mobile", mMobile);

            boolean result = false;
            Uri ret = context.getContentResolver().insert(
                    DbProvider.CONTENT_FRIEND_URI,
                    initialValues
            );
            if (ret != null) {
                List<String> ids = ret.getPathSegments();
                if (ids != null && ids.size() >= 2) {
                    mLocalId = Long.parseLong(ids.get(1));
                    result = true;
                }
            }

            return result;
        }

        /**
         * 在数据库中将此好友标记为非好友.
         *
         * @param context Context
         * @return true/成功  false/失败
         */
        public boolean deleteFriend(Context context) {
            boolean succ = false;
            // A soft delete: the row stays but friend_status becomes 0, so the status-1 queries
            // stop returning it. The in-memory status is cleared as well, and true is returned
            // whether or not a row matched.
            if (mLocalId >= 0) {
                ContentValues values = new ContentValues();
                values.put("friend_status", 0);
                mRelationStatus = 0;
                // 删除好友
                context.getContentResolver().update(
                        DbProvider.CONTENT_FRIEND_URI,
                        values, BaseColumns._ID + "=" + mLocalId, null);
                succ = true;
            }

            return succ;
        }

        /**
         * 添加好友信息到数据库.
         *
         * @param context Context
         * @return 是否添加成功
         */
        public boolean addFriend(Context context) {
            // Sets status 1 before inserting so the new row passes the friend_status=1 filter used
            // by the queries.
            mRelationStatus = 1;
            return persist(context);
        }

        /**
         * 更新好友信息.(不能从非好友更新到好友)
         *
         * @param context Context
         * @return boolean
         */
        public boolean updateFriend(Context context) {
            // Only delegates to persist, so it issues another insert with the current field values
            // and does not change mRelationStatus.
            return persist(context);
        }

        /**
         * Reads only the current row without moving the cursor; the columns mirror those persist
         * writes.
         */
        public static FriendInfo readFromCursor(Cursor cursor) {
            FriendInfo friInfo = new FriendInfo();
            friInfo.mFriendSupaNo = cursor.getString(cursor.getColumnIndex("friend_supa_no"));
            friInfo.mFriendLoginType = cursor.getInt(cursor.getColumnIndex("friend_login_type"));
            friInfo.mFriendGender = cursor.getInt(cursor.getColumnIndex("friend_gender"));
            friInfo.mFriendAccountName = cursor.getString(cursor.getColumnIndex("friend_name"));
            friInfo.mFriendNickName = cursor.getString(cursor.getColumnIndex("friend_nickname"));
            friInfo.mFriendPictureUrl = cursor.getString(cursor.getColumnIndex("friend_picture_url"));
            friInfo.mFriendEmail = cursor.getString(cursor.getColumnIndex("friend_email"));
            friInfo.mFriendBirthay = cursor.getLong(cursor.getColumnIndex("friend_birth"));
            friInfo.mOwnerId = cursor.getString(cursor.getColumnIndex("self_supa"));
            friInfo.mRelationStatus = cursor.getInt(cursor.getColumnIndex("friend_status"));
            friInfo.mFriendType = cursor.getInt(cursor.getColumnIndex("friend_type"));
            friInfo.mFriendGroup = cursor.getString(cursor.getColumnIndex("friend_group"));
            friInfo.mLocalId = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
            friInfo.mCtime = cursor.getLong(cursor.getColumnIndex("friend_time"));
            friInfo.mCountryCode = cursor.getString(cursor.getColumnIndex("ac_cn"));
            friInfo.mMobile = cursor.getString(cursor.getColumnIndex("ac_mobile"));
            return friInfo;
        }

        /** 得到所有好友 */
        public static List<FriendInfo> getAllFriends(Context context) throws Exception {
            // Returns every status-1 friend of the current owner. No sort order is given, so the
            // order is whatever the provider returns; a null or empty cursor gives an empty list.
            String supaNo = SdkUtils.getSupaNo(context, null);
            List<FriendInfo> friends = new ArrayList<FriendInfo>();
            Cursor cursor = context.getContentResolver().query(DbProvider.CONTENT_FRIEND_URI,
                    null,
                    "self_supa" + "=" + supaNo + "  and "
                            + "friend_status" + "=" + 1,
                    null, null);
            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    do {
                        FriendInfo info = readFromCursor(cursor);
                        friends.add(info);
                    } while (cursor.moveToNext());
                }
                // must close
                cursor.close();
            }

            return friends;
        }

        /** 根据supaNo获取好友 */
        public static FriendInfo searchFriend(Context context, String supNo) throws Exception {
            String supaNo = SdkUtils.getSupaNo(context, null);
            FriendInfo friend = null;
            // The friend id is bound as a selection argument while the owner is concatenated into
            // the text. Only the first matching row is read, and null is returned when none
            // matches.
            Cursor cursor = context.getContentResolver().query(DbProvider.CONTENT_FRIEND_URI,
                    null,
                    "self_supa" + "=" + supaNo + "  and "
                            + "friend_status" + "=" + 1 + " and " +
                            "friend_supa_no" + "=?",
                    new String[] {String.valueOf(supNo)}, null);
            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    friend = readFromCursor(cursor);
                }
                // must close
                cursor.close();
            }
            return friend;
        }

        /**
         * supa_no, utype and apply_time are required and throw if missing; sex is optional and
         * defaults to 0. Every parsed entry is marked as a friend (status 1), while mFriendType
         * and mFriendBirthay keep their -1 defaults.
         */
        private static FriendInfo parseSingleFriend(JSONObject data, String supaNo) throws Exception {
            FriendInfo friInfo = new FriendInfo();
            friInfo.mFriendSupaNo = data.getString("supa_no");
            friInfo.mFriendLoginType = Integer.parseInt(data.getString("utype"));
            friInfo.mFriendGender = 0;
            if (data.has("sex")) {
                friInfo.mFriendGender = Integer.parseInt(data.getString("sex"));
            }
            friInfo.mFriendAccountName = data.optString("uname");
            friInfo.mFriendNickName = data.optString("nickname");
            friInfo.mFriendPictureUrl = data.optString("upic");
            friInfo.mFriendEmail = data.optString("email");
            friInfo.mOwnerId = supaNo;
            friInfo.mRelationStatus = 1;
            friInfo.mCtime = Long.parseLong(data.getString("apply_time"));
            friInfo.mCountryCode = data.optString("country_code");
            friInfo.mMobile = data.optString("mobile");

            return friInfo;
        }

        /**
         * Walks the "data" array and stamps each friend with the owner id fetched once before the
         * loop; one bad element throws and discards the whole list.
         */
        public static List<FriendInfo> parseFriendInfoList(Context context, JSONObject obj) throws Exception {
            String supaNo = SdkUtils.getSupaNo(context, null);
            JSONArray array = obj.getJSONArray("data");
            List<FriendInfo> friInfos = new ArrayList<FriendInfo>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject data = array.getJSONObject(i);
                FriendInfo friInfo = parseSingleFriend(data, supaNo);
                friInfos.add(friInfo);
            }
            return friInfos;
        }

        /**
         * Passes obj itself to the parser without unwrapping a "data" key, unlike
         * InvitationInfo.parseInvitation.
         */
        public static FriendInfo parseFriend(Context context, JSONObject obj) throws Exception {
            String supaNo = SdkUtils.getSupaNo(context, null);
            return parseSingleFriend(obj, supaNo);
        }
    }

    /**
     * 关注关系
     */
    public static class FollowInfo {
        /**
         * Row id in the follow table; -1 until persist or readFromCursor sets it, and deleteFriend
         * needs it to be non-negative.
         */
        public long mLocalId = -1;
        public String mFriendSupaNo = null;
        public int mFriendLoginType = -1;
        public int mFriendGender = 0;
        public String mFriendAccountName = null;
        public String mFriendNickName = null;
        public String mFriendPictureUrl = null;
        public String mFriendEmail = null;
        public long mFriendBirthay = -1;
        // current user supanumber
        public String mOwnerId = null;
        public int mRelationStatus = 0;
        public String mFriendGroup = null;
        public int mFriendType = -1;
        public long mCtime = -1;
        public String mCountryCode = null;
        public String mMobile = null;

        /**
         * 持久化到数据库.
         *
         * @param context Context
         * @return true/成功  false/失败
         */
        public boolean persist(Context context) {
            // Writes the same columns as FriendInfo.persist but through CONTENT_FOLLOW_URI, and
            // sets mLocalId from the returned URI in the same way.
            ContentValues initialValues = new ContentValues();
            initialValues.put("friend_supa_no", mFriendSupaNo);
            initialValues.put("friend_login_type", mFriendLoginType);
            initialValues.put("friend_gender", mFriendGender);
            initialValues.put("friend_name", mFriendAccountName);
            initialValues.put("friend_nickname", mFriendNickName);
            initialValues.put("friend_picture_url", mFriendPictureUrl);
            initialValues.put("friend_email", mFriendEmail);
            initialValues.put("friend_birth", mFriendBirthay);
            initialValues.put("self_supa", mOwnerId);
            initialValues.put("friend_status", mRelationStatus);
            initialValues.put("friend_type", mFriendType);
            initialValues.put("friend_group", mFriendGroup);
            initialValues.put("friend_time", mCtime);
            initialValues.put("ac_cn", mCountryCode);
            initialValues.put("ac_mobile", mMobile);

            boolean result = false;
            Uri ret = context.getContentResolver().insert(
                    DbProvider.CONTENT_FOLLOW_URI,
                    initialValues
            );
            if (ret != null) {
                List<String> ids = ret.getPathSegments();
                if (ids != null && ids.size() >= 2) {
                    mLocalId = Long.parseLong(ids.get(1));
                    result = true;
                }
            }

            return result;
        }

        /**
         * Soft delete of a follow row: friend_status is set to 0 in the database and in memory,
         * and the method returns false only when mLocalId is negative.
         */
        public boolean deleteFriend(Context context) {
            boolean succ = false;
            if (mLocalId >= 0) {
                ContentValues values = new ContentValues();
                values.put("friend_status", 0);
                mRelationStatus = 0;
                // 删除好友
                context.getContentResolver().update(
                        DbProvider.CONTENT_FOLLOW_URI,
                        values, BaseColumns._ID + "=" + mLocalId, null);
                succ = true;
            }

            return succ;
        }

        /**
         * 添加好友信息到数据库.
         *
         * @param context Context
         * @return 是否添加成功
         */
        public boolean addFriend(Context context) {
            // Status 1 is set first so the inserted row shows up in getAllFollowFriends and
            // searchFriend.
            mRelationStatus = 1;
            return persist(context);
        }

        /**
         * Same column mapping as FriendInfo.readFromCursor, but it builds a FollowInfo; the cursor
         * is not advanced.
         */
        public static FollowInfo readFromCursor(Cursor cursor) {
            FollowInfo friInfo = new FollowInfo();
            friInfo.mFriendSupaNo = cursor.getString(cursor.getColumnIndex("friend_supa_no"));
            friInfo.mFriendLoginType = cursor.getInt(cursor.getColumnIndex("friend_login_type"));
            friInfo.mFriendGender = cursor.getInt(cursor.getColumnIndex("friend_gender"));
            friInfo.mFriendAccountName = cursor.getString(cursor.getColumnIndex("friend_name"));
            friInfo.mFriendNickName = cursor.getString(cursor.getColumnIndex("friend_nickname"));
            friInfo.mFriendPictureUrl = cursor.getString(cursor.getColumnIndex("friend_picture_url"));
            friInfo.mFriendEmail = cursor.getString(cursor.getColumnIndex("friend_email"));
            friInfo.mFriendBirthay = cursor.getLong(cursor.getColumnIndex("friend_birth"));
            friInfo.mOwnerId = cursor.getString(cursor.getColumnIndex("self_supa"));
            friInfo.mRelationStatus = cursor.getInt(cursor.getColumnIndex("friend_status"));
            friInfo.mFriendType = cursor.getInt(cursor.getColumnIndex("friend_type"));
            friInfo.mFriendGroup = cursor.getString(cursor.getColumnIndex("friend_group"));
            friInfo.mLocalId = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
            friInfo.mCtime = cursor.getLong(cursor.getColumnIndex("friend_time"));
            friInfo.mCountryCode = cursor.getString(cursor.getColumnIndex("ac_cn"));
            friInfo.mMobile = cursor.getString(cursor.getColumnIndex("ac_mobile"));

            return friInfo;
        }

        /**
         * Returns all status-1 follow rows for the current owner, whatever their friend_type, in
         * provider order; a null or empty cursor gives an empty list.
         */
        public static List<FollowInfo> getAllFollowFriends(Context context) throws Exception {
            String supaNo = SdkUtils.getSupaNo(context, null);
            List<FollowInfo> friends = new ArrayList<FollowInfo>();
            Cursor cursor = context.getContentResolver().query(DbProvider.CONTENT_FOLLOW_URI,
                    null,
                    "self_supa" + "=" + supaNo + "  and "
                            + "friend_status" + "=" + 1,
                    null, null);
            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    do {
                        FollowInfo info = readFromCursor(cursor);
                        friends.add(info);
                    } while (cursor.moveToNext());
                }
                // must close
                cursor.close();
            }

            return friends;
        }

        /**
         * Returns the first status-1 follow row for the given id, of any follow type, or null if
         * there is none.
         */
        public static FollowInfo searchFriend(Context context, String supNo) throws Exception {
            String supaNo = SdkUtils.getSupaNo(context, null);
            FollowInfo friend = null;
            Cursor cursor = context.getContentResolver().query(DbProvider.CONTENT_FOLLOW_URI,
                    null,
                    "self_supa" + "=" + supaNo + "  and "
                            + "friend_status" + "=" + 1 + " and " +
                            "friend_supa_no" + "=?",
                    new String[] {String.valueOf(supNo)}, null);
            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    friend = readFromCursor(cursor);
                }
                // must close
                cursor.close();
            }
            return friend;
        }

        /**
         * Same required and optional JSON keys as FriendInfo.parseSingleFriend, with status forced
         * to 1. A null followType throws NullPointerException when its code is read.
         */
        private static FollowInfo parseSingleFriend(JSONObject data, String supaNo, SdkUtils.MessageActions.FollowType followType) throws Exception {
            FollowInfo friInfo = new FollowInfo();
            friInfo.mFriendSupaNo = data.getString("supa_no");
            friInfo.mFriendLoginType = Integer.parseInt(data.getString("utype"));
            friInfo.mFriendGender = 0;
            if (data.has("sex")) {
                friInfo.mFriendGender = Integer.parseInt(data.getString("sex"));
            }
            friInfo.mFriendAccountName = data.optString("uname");
            friInfo.mFriendNickName = data.optString("nickname");
            friInfo.mFriendPictureUrl = data.optString("upic");
            friInfo.mFriendEmail = data.optString("email");
            friInfo.mOwnerId = supaNo;
            friInfo.mRelationStatus = 1;
            friInfo.mCtime = Long.parseLong(data.getString("apply_time"));
            friInfo.mCountryCode = data.optString("country_code");
            friInfo.mMobile = data.optString("mobile");
            // The type is the follow type the caller supplies, not one read from the JSON, so
            // every entry parsed in one call gets the same value.
            friInfo.mFriendType = followType.getCode();
            return friInfo;
        }

        /**
         * Walks the "data" array, giving each entry the owner id fetched once and the single
         * followType the caller passes in; a missing "data" key or a bad element throws.
         */
        public static List<FollowInfo> parseFollowInfoList(Context context, JSONObject obj, SdkUtils.MessageActions.FollowType followType) throws Exception {
            String supaNo = SdkUtils.getSupaNo(context, null);
            JSONArray array = obj.getJSONArray("data");
            List<FollowInfo> friInfos = new ArrayList<FollowInfo>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject data = array.getJSONObject(i);
                FollowInfo friInfo = parseSingleFriend(data, supaNo, followType);
                friInfos.add(friInfo);
            }
            return friInfos;
        }
    }
}
