/*
 * Serializable holder for a response's share settings: three lists of ShareConfig templates
 * (general, recommend-app and comment), a Sina app key and callback, two weibo names and an expo
 * id. ShareConfig.constructWapperShareConfig fills the three lists and the Sina key and callback.
 * The remaining fields are set only through their setters.
 */
package com.dravivex.aside.entity;

import java.io.Serializable;
import java.util.ArrayList;

public class ShareConfigWraper implements Serializable{
    private static final long serialVersionUID = 1005564612438972743L;
    /**
     * Not set by ShareConfig.constructWapperShareConfig; stays 0 until setExpoId is called.
     */
    private int expoId;
    private String sinaAppKey;
    private String sinaWeiboName;
    private String tencentWeiboName;
    private String sinaCallBack;
    /**
     * Null rather than empty when the response lacks share_templates; the recommend and comment
     * lists behave the same for their keys.
     */
    private ArrayList<ShareConfig> shareConfigList;
    private ArrayList<ShareConfig> recommendConfigList;
    private ArrayList<ShareConfig> commentConfigList;

    public String getSinaAppKey() {
        return sinaAppKey;
    }
    public void setSinaAppKey(String sinaAppKey) {
        this.sinaAppKey = sinaAppKey;
    }
    public String getSinaCallBack() {
        return sinaCallBack;
    }
    public void setSinaCallBack(String sinaCallBack) {
        this.sinaCallBack = sinaCallBack;
    }
    public String getSinaWeiboName() {
        return sinaWeiboName;
    }
    public void setSinaWeiboName(String sinaWeiboName) {
        this.sinaWeiboName = sinaWeiboName;
    }
    public String getTencentWeiboName() {
        return tencentWeiboName;
    }
    public void setTencentWeiboName(String tencentWeiboName) {
        this.tencentWeiboName = tencentWeiboName;
    }
    
    public ArrayList<ShareConfig> getShareConfigList() {
        return shareConfigList;
    }
    public void setShareConfigList(ArrayList<ShareConfig> shareConfigList) {
        this.shareConfigList = shareConfigList;
    }
    public ArrayList<ShareConfig> getRecommendConfigList() {
        return recommendConfigList;
    }
    public void setRecommendConfigList(ArrayList<ShareConfig> recommendConfigList) {
        this.recommendConfigList = recommendConfigList;
    }
    public ArrayList<ShareConfig> getCommentConfigList() {
        return commentConfigList;
    }
    public void setCommentConfigList(ArrayList<ShareConfig> commentConfigList) {
        this.commentConfigList = commentConfigList;
    }
    public int getExpoId() {
        return expoId;
    }
    public void setExpoId(int expoId) {
        this.expoId = expoId;
    }
    
}
