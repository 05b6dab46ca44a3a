package com.telnevel.sdk;

/**
 * Init settings; each getter fills one property that init validates, and init reads nothing else
 * from this interface.
 */
public interface InitConfig {

    /**
     * <br> 谷歌应用内结算的公钥 -可选</br>
     *
     *
     */
    String getPublicKey();


    /**
     * <br>指定需要支持拉查询，做支付的Apusphere ID</br>
     *
     * <br>这个Id在开发初期分配，会一直保持不变</br>
     *
     */
    String getApusImId();

    /**
     * <br>指定来源，开发初期分配 -必须有</br>
     *
     * <br>这个来源会用来识别用户来源，并且不希望更改</br>
     */
    String getApusAppSource();

    /**
     * <br>是否支持充值</br>
     */
    boolean isSupportTopup();

    /**
     * <br>平台分配，游戏唯一标识，作为Apps 平台游戏接入的标志</br>
     */
    String getAppId();


    /**
     * <br>游戏密钥，支付加密key 生成down的按钮的signature参数值</br>
     */
    String getAppKey();


}
