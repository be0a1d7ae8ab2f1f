/*
 * Holds share settings read from a JSON object: an enable flag, a config version, source and
 * target, and the subject, body and link of the shared content. Keys that are missing or null in
 * the JSON leave the matching field at its default. The comment id, image URL and include-pic flag
 * are never read from JSON and are filled only through their setters. The no-argument constructor
 * leaves everything at defaults for callers that set fields themselves.
 */
package com.dravivex.aside.entity;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Share implements Serializable {
    private static final long serialVersionUID = 920806459164627565L;
    /**
     * Not read by the JSON constructor; stays 0 until setCommentId is called.
     */
    long commentId;
    String imageUrl;
    boolean includePic;
    boolean enable;
    String source;
    String target;
    String subject;
    String body;
    String shareLink;
    /**
     * Taken from config_ver; 0 when that key is absent.
     */
    int configVersion;

    public Share() {
    }

    /**
     * Keys are read in the order enable, config_ver, source, target, body, subject, sharelink.
     */
    public Share(JSONObject jsonObject) {
        try {
            if (!jsonObject.isNull("enable")) {
                enable = jsonObject.getBoolean("enable");
            }
            if (!jsonObject.isNull("config_ver")) {
                configVersion = jsonObject.getInt("config_ver");
            }
            if (!jsonObject.isNull("source")) {
                source = jsonObject.getString("source");
            }
            if (!jsonObject.isNull("target")) {
                target = jsonObject.getString("target");
            }
            if (!jsonObject.isNull("body")) {
                body = jsonObject.getString("body");
            }
            if (!jsonObject.isNull("subject")) {
                subject = jsonObject.getString("subject");
            }
            if (!jsonObject.isNull("sharelink")) {
                shareLink = jsonObject.getString("sharelink");
            }
        } catch (JSONException e) {
            // A wrong-typed value, e.g. a non-boolean enable, ends parsing there without throwing;
            // fields read before it stay set and later ones keep their defaults.
            e.printStackTrace();
        }

    }

    public long getCommentId() {
        return commentId;
    }

    public void setCommentId(long commentId) {
        this.commentId = commentId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public boolean isIncludePic() {
        return includePic;
    }

    public void setIncludePic(boolean includePic) {
        this.includePic = includePic;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public int getConfigVersion() {
        return configVersion;
    }

    public void setConfigVersion(int configVersion) {
        this.configVersion = configVersion;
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

    public String getShareLink() {
        return shareLink;
    }

    public void setShareLink(String shareLink) {
        this.shareLink = shareLink;
    }
}
