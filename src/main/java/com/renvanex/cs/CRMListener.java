/*
 * Defines the integer codes reported through onCallback, each paired with a payload whose type
 * depends on the code.
 */
package com.renvanex.cs;

/**
 * 消息回调接口
 */
public interface CRMListener {

    /**
     * 初始化成功
     */
    public static final int CODE_ID_INIT_SUCCESS    = 110;
    /**
     * 初始化失败
     */
    public static final int CODE_ID_INIT_FAILUE     = 111;
    /**
     * CS排队中
     */
    public static final int CODE_ID_CS_QUEUING      = 112;
    /**
     * CS连接成功，
     */
    public static final int CODE_ID_CS_CONNECTED    = 115;
    /**
     * 接收到服务器消息推送，可以刷新消息
     */
    public static final int CODE_ID_MSG_NOTIFY      = 101;
    /**
     * 显示满意度的评价页面，可能是自动提示，也可能是点击后
     */
    public static final int CODE_ID_START_VOTE      = 102;

    /**
     * These three codes carry no descriptions; like the others they are distinct values between
     * 101 and 115, so an implementer can branch on the code with a switch.
     */
    public static final int CODE_ID_CONNECT_SUCCESS = 113;
    public static final int CODE_ID_CONNECT_FAILUE = 114;
    public static final int CODE_ID_VOTE_MSG_NOTIFY = 103;

    /**
     * 回调接口
     */
    void onCallback(int code, Object data);
}
