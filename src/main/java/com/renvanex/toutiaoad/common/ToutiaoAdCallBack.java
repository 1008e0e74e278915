package com.renvanex.toutiaoad.common;

/**
 * Each callback receives one of the type constants below so a single listener can tell ad formats
 * apart.
 */
public interface ToutiaoAdCallBack {

    public String SPLASHAD="SPLASHAD";
    public String NATIVAD="NATIVAD";
    public String BANNERAD="BANNERAD";
    public String INTERSTIALAD="INTERSTIALAD";
    public String VIDEO="VIDEO";
    public String HORIZONTAL_REWARDVIDEO="HORIZONTAL_REWARDVIDEO";
    public String VERTICAL_REWARDVIDEO="VERTICAL_REWARDVIDEO";
    public String NATIVE_VERTICALVIDEO="NATIVE_VERTICALVIDEO";
    public String NATIVE_INTERACTION="NATIVE_INTERACTION";
    public String EXPRESS_BANNERAD="EXPRESS_BANNERAD";
    public String EXPRESS_INTERSTIALAD="EXPRESS_INTERSTIALAD";


    /**
     * 回调向头条api请求广告
     * @param adtype
     */
    void onAdLoadApi(String adtype);
    /**
     * 回调头条api判断广告是否已准备好展示
     * @param adtype
     */
    void onAdShowApi(String adtype);

    /**
     *回调广告失败原因
     * @param code
     * @param type
     */
    void onNoAD(String type, String code);

    /**
     * 回调广告已经调用请求
     * @param type
     */

    void onAdLoading(String type);

    /**
     * 回调开始加载广告素材
     * @param type
     */
    void onAdLoaded(String type);
    /**
     * 回调广告已经加载到点位
     * @param type
     */
    void onAdReady(String type);
    /**
     * 回调调用展示时广告没有加载成功
     * @param type
     */
    void onAdShowCheckFail(String type);

    /**
     * 回调广告加载成功并对用户展示内容
     * @param type
     */
    void onADPresent(String type);

    /**
     *回调广告被点击
     * @param type
     */
    void onADClicked(String type);

    /**
     * 回调广告被关闭
     * @param type
     */
    void onADDismissed(String type);

    /**
     * 回调奖励验证结果
     */
    void onRewardVerifyAd(String type, String code);

    /**
     * 回调视频已播放完成
     */
    void onCompletedAd(String type);
}
