/*
 * Integer status codes for SDK results: zero marks success, every other code is negative, and no
 * two failure codes are equal.
 */
package com.telnevel.sdk;

/**
 * SDK Status code
 */
public interface SdkStatusCode {
    /**
     * 初始化
     */
    int STATUS_SDK_INIT_FAILURE = -11;
    
    /**
     * sdk初始化超时
     */
    int STATUS_SDK_INIT_TIMEOUT = -22;

    /**
     * Codes are not in numeric order: -20 and -21 sit between -22 and -18.
     */
    int TOKEN_REFURBISH_ERROR = -21;

    int SERVER_ERROR = -20;

    /**
     * 账号
     */
    int STATUS_ACCOUNT_NOT_EXISTS = -18;
    
    int STATUS_ACCOUNT_ALREADY_EXISTS = -19;

    /**
     * 登录状态
     */
    int STATUS_SUCCESS = 0;
    
    /**
     * STATUS_SUCCESS, STATUS_LOGIN_SUCCESS and STATUS_PAY_SUCCESS all equal 0, so a 0 result
     * matches each of them.
     */
    int STATUS_LOGIN_SUCCESS = 0;
    
    int STATUS_LOGOUT_FAILURE = -3;
    
    int STATUS_LOGIN_FAILURE = -2;
    
    int STATUS_USRE_CANCELED = -15;

    /**
     * 支付状态
     */
    int STATUS_PAY_SUCCESS = 0;
    
    int STATUS_PAY_FAILURE = -1;
    
    /**
     * 用户信息
     */
    int STATUS_USRE_INFO_GET_FAILURE = -4;
    
    int STATUS_USRE_INFO_UPDATE_FAILURE = -5;
    
    int STATUS_USRE_INFO_GET_EXT_FAILURE = -6;
    
    int STATUS_USRE_INFO_UPDATE_EXT_FAILURE = -7;
    
    int STATUS_USRE_INFO_GET_AVATAR_FAILURE = -8;
    
    int STATUS_USRE_INFO_UPDATE_AVATAR_FAILURE = -9;
    
    /**
     * Numerically next to STATUS_SDK_INIT_FAILURE (-11), although it is declared among the
     * user-info codes.
     */
    int STATUS_SDK_NOT_INIT_ERROR = -12;
    
    /**
     * 支付方式
     */
    int STATUS_PAY_TYPE_NOT_SUPPORTED = -10;
    
    //SNS相关错误定义

    //1000-1099   social
    int STATUS_SOCIAL_AUTH_FAILURE = -1001;
    int STATUS_SOCIAL_SHARE_FAILURE = -1002;
    int STATUS_SOCIAL_FOLLOW_FAILURE = -1003;
    int STATUS_SOCIAL_MESSAGE_FAILURE = -1004;
    int STATUS_SOCIAL_LIST_FRIEND_FAILURE = -1005;
    int STATUS_SOCIAL_USER_INFO_FAILURE = -1006;
    //不支持的平台(weixin\facebook\etc)
    int STATUS_SOCIAL_SHARE_UNSUPPORT = -1007;

    /**
     * Unsupported-target codes occupy -1020 to -1022, while -1010 below also falls in the social
     * block.
     */
    int STATUS_UNSUPPORT_SOCIAL = -1020;
    int STATUS_UNSUPPORT_ACTION = -1021;
    int STATUS_UNSUPPORT_CONTENT = -1022;

    int STATUS_SOCIAL_MISSING_REQUIRED = -1010;

}
