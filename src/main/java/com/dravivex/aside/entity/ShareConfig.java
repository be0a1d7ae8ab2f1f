/*
 * Parses share templates. Each ShareConfig takes target and source from the top level of its JSON
 * object, and subject, body, include-pic flag, link and tags from a nested template object. The
 * static constructWapperShareConfig reads three template arrays from a response and turns each
 * element into a ShareConfig. It collects them, together with two Sina settings, into a
 * ShareConfigWraper.
 */
package com.dravivex.aside.entity;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareConfig implements Serializable {
    private static final long serialVersionUID = 1005564612438972743L;
    private String target;
    private String subject;
    private String source;
    private String body;
    private boolean includePic;
    private String shareLink;
    private String shareTags;

    /**
     * Fields whose keys are missing or null stay null or false; without a template object only
     * target and source can be set.
     */
    public ShareConfig(JSONObject jsonObject) {
        try {
            if (!jsonObject.isNull("target")) {
                target = jsonObject.getString("target");
            }
            if (!jsonObject.isNull("source")) {
                source = jsonObject.getString("source");
            }
            if (!jsonObject.isNull("template")) {
                JSONObject jsonObj = jsonObject.getJSONObject("template");
                if (!jsonObj.isNull("subject")) {
                    subject = jsonObj.getString("subject");
                }
                if (!jsonObj.isNull("body")) {
                    body = jsonObj.getString("body");
                }
                if (!jsonObj.isNull("includepic")) {
                    includePic = jsonObj.getBoolean("includepic");
                }
                if (!jsonObj.isNull("sharelink")) {
                    shareLink = jsonObj.getString("sharelink");
                }
                if (!jsonObj.isNull("sharetags")) {
                    shareTags = jsonObj.getString("sharetags");
                }
            }

        } catch (JSONException e) {
            // A wrong-typed value ends parsing at that point without throwing, so callers get a
            // partly filled object rather than an error.
            e.printStackTrace();
        }

    }

    /**
     * Each of the three arrays is optional: an absent key leaves that list null on the wrapper,
     * while an empty array gives an empty list. For example, a response with two share_templates
     * entries and no commentshare_templates yields a two-element share list and a null comment
     * list.
     */
    public static ShareConfigWraper constructWapperShareConfig(
            JSONObject jsonObject) throws Exception {
        try {
            ShareConfigWraper wraper = new ShareConfigWraper();
            if (!jsonObject.isNull("share_templates")) {
                JSONArray shareConfigArr = jsonObject
                        .getJSONArray("share_templates");
                int size = shareConfigArr.length();
                ArrayList<ShareConfig> shareConfigs = new ArrayList<ShareConfig>();
                for (int i = 0; i < size; i++) {
                    // An element that is not a JSON object makes getJSONObject throw, which aborts
                    // the whole method; field-level errors inside an element are instead swallowed
                    // by the ShareConfig constructor.
                    ShareConfig shareConfig = new ShareConfig(
                            shareConfigArr.getJSONObject(i));
                    shareConfigs.add(shareConfig);
                }
                wraper.setShareConfigList(shareConfigs);
            }
            if (!jsonObject.isNull("recommendappshare_templates")) {
                JSONArray recommendConfigArr = jsonObject
                        .getJSONArray("recommendappshare_templates");
                int size = recommendConfigArr.length();
                ArrayList<ShareConfig> recommendConfigs = new ArrayList<ShareConfig>();
                for (int i = 0; i < size; i++) {
                    ShareConfig recommend = new ShareConfig(
                            recommendConfigArr.getJSONObject(i));
                    recommendConfigs.add(recommend);
                }
                wraper.setRecommendConfigList(recommendConfigs);
            }

            if (!jsonObject.isNull("commentshare_templates")) {
                JSONArray commentConfigArr = jsonObject
                        .getJSONArray("commentshare_templates");
                int size = commentConfigArr.length();
                ArrayList<ShareConfig> commentConfigs = new ArrayList<ShareConfig>();
                for (int i = 0; i < size; i++) {
                    ShareConfig commentConfig = new ShareConfig(
                            commentConfigArr.getJSONObject(i));
                    commentConfigs.add(commentConfig);
                }
                wraper.setCommentConfigList(commentConfigs);
            }

            // Only the Sina key and callback are copied here as plain strings; expoId and both
            // weibo names on the wrapper are left unset.
            if (!jsonObject.isNull("sinaappkey")) {
                wraper.setSinaAppKey(jsonObject.getString("sinaappkey"));
            }
            if (!jsonObject.isNull("sinaappcallback")) {
                wraper.setSinaCallBack(jsonObject.getString("sinaappcallback"));
            }
            return wraper;
        } catch (Exception e) {
            // Any failure is rethrown wrapped in a plain Exception with the original as its cause,
            // so callers must handle the checked Exception.
            throw new Exception(e);
        }

    }

    /**
     * Covers only target, source, subject and body, giving e.g. "target = a; source = b; subject =
     * c; body = d"; includePic, shareLink and shareTags are left out.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("target = ").append(target).append("; ");
        sb.append("source = ").append(source).append("; ");
        sb.append("subject = ").append(subject).append("; ");
        sb.append("body = ").append(body);
        return sb.toString();
    }

    public String getShareTags() {
        return shareTags;
    }

    public void setShareTags(String shareTags) {
        this.shareTags = shareTags;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public boolean isIncludePic() {
        return includePic;
    }

    public void setIncludePic(boolean includePic) {
        this.includePic = includePic;
    }

    public String getShareLink() {
        return shareLink;
    }

    public void setShareLink(String shareLink) {
        this.shareLink = shareLink;
    }

}
