package com.telnevel.sdk.push;

/**
 * 系统支持两种消息模式：IM、Push。
 *
 * Push消息: 只负责推送通知，由APP自己负责消息的管理。
 * IM消息: 系统自助管理聊天记录，提供相关发送和接收消息的接口，则由调用方实现UI自己显示。
 */
public interface PushMessage {
    /**
     * Wasp and IM status codes overlap; for example 0x0001 means mark-read for wasp but
     * send-success for IM, so read a status together with its channel.
     */
    int WASP_MSG_STATUS_MARKREAD    = 0x0001;
    int WASP_MSG_STATUS_UNREAD      = -1;

    // 信息成功到达IM服务器。下次更新为{@link MESSAGE_STATUS_MARKREAD}
    int IM_MSG_STATUS_SENDSUCCESS       = 0x0001;

    // 发送信息失败，发送失败页需提供重新发送按钮。下次更新为{@link MESSAGE_STATUS_MARKREAD}
    int IM_MSG_STATUS_SENDFAIL          = 0x0002;

    // 信息无应答。需通知服务器删除缓存数据。下次更新为{@link MESSAGE_STATUS_MARKREAD}
    int IM_MSG_STATUS_SENDNORESPONSE    = 0x0004;

    // 信息正常收到。下次更新为{@link MESSAGE_STATUS_MARKREAD}
    int IM_MSG_STATUS_RECEIVED          = 0x0008;

    // 管理员用户已经读取过信息，需通知IM服务器对应信息已读。用于更新IM服务器数据
    int IM_MSG_STATUS_MARKREAD          = 0x0010;

    // 信息已经已读信息成功到达IM服务器。下次更新为{@link MESSAGE_STATUS_MARKREAD}
    int IM_MSG_STATUS_MARKTOSERVER      = 0x0020;

    // 草稿信息
    int IM_MSG_STATUS_DRAFT             = 0x0040;

    // 数据错误
    int IM_MSG_STATUS_UNKNOWN           = -1;


    /**
     * 获取消息类型，即消息发送者的类型。
     * @return {@link com.lanvavik.sdk.im.api.SessionInfo#SESSIONTYPE_APUSER} or {@link SessionInfo#SESSIONTYPE_ADMINUSER}
     */
    int getType();

    /**
     * 获取消息内容。
     * @return 消息内容
     */
    String getBody();

    /**
     * 消息状态
     * @return
     */
    int getStatus();

    /**
     * 消息过期时间
     * @return
     */
    long getExpiration();

    /**
     * 本地数据库中的消息ID。
     * @return
     */
    long getLocalId();

    /**
     * 远程服务器上的消息ID。
     * @return
     */
    String getRemoteId();

    /**
     * 远程服务器上的处理消息时间。
     * @return
     */
    long getRemoteTime();

    /**
     * 本地数据库中的添加/修改消息时间。
     * 如果添加与修改消息时，此时间不同。
     * @return
     */
    long getLocalTime();

    /**
     * 消息发送者。
     * @return
     */
    String getFrom();

    /**
     * 消息接收者。
     * @return
     */
    String getTo();
}
