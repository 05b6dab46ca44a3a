/*
 * Holds compile-time constants shared across the SDK: header names, client-type codes,
 * content-provider authority suffixes, relative endpoint paths grouped by server subsystem,
 * response field names, preference keys and gender codes. Each nested class groups the paths of
 * one subsystem and repeats the same response keys. The only logic is MessageSystem.getAppId,
 * which reads the app id from the configuration SdkManager holds.
 */
package com.lanvavik.sdk.im;

/**
 * Chat公共常量类
 *
 */
public class Constants {
    public static final String HEADER_PSU = "psu";
    public static final String HEADER_VERSION = "X-version";

    /**
     * Client type codes, as returned by IConfiguration.getClientType; the built-in default
     * configuration in SdkManager reports UTYPE_OFFICIAL.
     */
    public final static int UTYPE_OFFICIAL = 1;
    public final static int UTYPE_GOOGLE = 2;
    public final static int UTYPE_FACEBOOK = 3;
    public final static int UTYPE_TWITTER = 4;
    public final static int UTYPE_UNKNOWN = -1;

    public static final int MESSAGE_DATA = 1;
    public static final int ACCOUNT_DATA = 2;
    /**
     * Suffixes appended to a package name: SdkManager.initDB sets DbProvider.AUTHORITY to the
     * package name plus MESSAGEPROIVDER_AUTH, e.g. "com.example.app.message.db", so apps in
     * different packages get different message provider authorities.
     */
    public static final String ACCOUNTPROVIDER_AUTH = ".account.db";
    public static final String MESSAGEPROIVDER_AUTH = ".message.db";
    /**
     * SDK版本号
     */
    public final static int SDK_VERSION = 11;

    public static class GCM {
        public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    }

    /**
     * 消息系统
     */
    public static class MessageSystem {
        /**
         * Paths are relative, with no leading slash.
         */
        public static final String BINDCONN_URL = "msg/bindconn"; // 连接到服务器
        public static final String UNBINDCONN_URL = "msg/unbindconn"; // 从服务器断开连接
        public static final String QUERYMSG_URL = "msg/receive";// 接收消息，获取离线消息
        public static final String MARKMSG_URL = "msg/markmsg"; // 标记成全部已提送,阅之类
        public static final String SENDMSG_URL = "msg/send"; // 发送消息

        public static final String PLATFORM_ANDROID = "android";

        /**
         * Field names for the error code, error message and log id in server responses; the same
         * three strings recur in every subsystem class.
         */
        public static final String RESPOSNE_ERRORNO = "error_code";
        public static final String RESPONSE_DESP = "error_msg";
        public static final String RESPONSE_LOGID = "logid";

        public static final String KEY_LAST_SYNC_TIME = "msg_last_sync_time";

        public static final int SENDTIMEOUT = 60;

        public static final String SP_GCM = "gcm";

        /**
         * Falls back to "0" when no configuration has been set, so the result is 0 before
         * SdkManager.init. With the built-in default configuration it parses "1000" to 1000, and a
         * non-numeric app id throws NumberFormatException.
         */
        public static int getAppId() {
            IConfiguration config = SdkManager.getConfig();
            String appId = config == null ? "0" : config.getAppId();
            return Integer.parseInt(appId);
        }

        /**
         * Evaluated in int arithmetic before widening to long: 30 * 60 * 1000 = 1,800,000, which
         * fits easily.
         */
        public static final long MAX_MSG_SYNC_INTERVAL = 30 * 60 * 1000;
    }

    /**
     * 消息push系统
     */
    public static class PushSystem {
        public static final String BINDCONN_URL = "broadcast/binddevice"; // 连接到服务器
        public static final String UNBINDCONN_URL = "broadcast/unbinddevice"; // 从服务器断开连接
        public static final String QUERYMSG_URL = "broadcast/receive";// 接收消息，获取离线消息

        public static final String PLATFORM_ANDROID = "android";

        public static final String RESPOSNE_ERRORNO = "error_code";
        public static final String RESPONSE_DESP = "error_msg";
        public static final String RESPONSE_LOGID = "logid";

        public static final String KEY_PUSH_SERVER_TIME = "push_server_time";

        public static final String SP_GCM = "gcm";

        public static final String KEY_PUSH_LAST_SYNC_TIME = "push_last_sync_time";
    }

    /**
     * 用户系统
     */
    public static class UserSystem {
        public static final String GETINFO_URL = "user/getinfo"; // 获取用户信息
        public static final String UPDATEINFO_URL = "user/updateinfo"; // 修改用户信息
        public static final String GETEXTRA_URL = "user/getextra"; // 获取用户扩展信息 推送配置信息等
        public static final String UPDATEEXTRA_URL = "user/updateextra"; // 修改用户扩展信息 推送配置信息等
        public static final String REGISTRATION_URL = "user/register"; // 注册
        public static final String APUS_LOGIN_URL = "sdk/login"; // 登录
        public static final String APUS_CODE_URL = "user/code"; // 验证码

        public static final String RESPONSE_ERRORCODE = "error_code";
        public static final String RESPONSE_ERRORMSG = "error_msg";
        public static final String RESPONSE_LOGID = "logid";

        public static final String NEED_KEY = "1";
        public static final String NEED_NO_KEY = "0";

        /**
         * A fixed value that does not depend on the configured app id returned by
         * MessageSystem.getAppId.
         */
        public static final int APPID = 10000;
    }

    /**
     * 关联关系系统
     */
    public static class RelationSystem {
        public static final String FRIEND_INFO = "friend/info";
        public static final String FRIEND_FOLLOWER = "friend/follower";
        public static final String FRIEND_FOLLOWING = "friend/following";
        public static final String FRIEND_FRIEND = "friend/friend";
        public static final String FRIEND_DELETE = "friend/delete";
        public static final String FRIEND_ADD = "friend/add";
        public static final String FRIEND_ACCEPT = "friend/accept";
        public static final String FRIEND_REFUSE = "friend/refuse";
        public static final String FRIEND_CONFIRM_WAIT_ME = "friend/confirm_wait_me";
        public static final String FRIEND_CONFIRM_WAIT_HIM = "friend/confirm_wait_him";
        public static final String GET_STRANGER_INFO = "friend/find";

        public static final String RESPONSE_ERRORCODE = "error_code";
        public static final String RESPONSE_ERRORMSG = "error_msg";
        public static final String RESPONSE_LOGID = "logid";
    }

    /**
     * Keys for the client id and for connection, session and cookie status entries.
     */
    public static final String KEY_CLIENT_ID = "client_id";

    public static final String KEY_CONNECTION = "status_key_conn";
    public static final String KEY_SESSION = "status_key_session";
    public static final String KEY_SP = "status_key_sp";
    public static final String KEY_USEOBSOLETE_COOKIE = "status_key_use_obsolete_cookie";

    /**
     * Gender codes: 0, 1 and 2.
     */
    public static final int GENDER_UNKNOWN = 0;

    public static final int GENDER_MALE = 1;

    public static final int GENDER_FEMALE = 2;
}
