/*
 * Holds the fields of one push payload, filled through setters. Until a setter runs, the int
 * fields read 0, the strings null and checkApp false.
 */
package com.dravivex.push;

import java.io.Serializable;

/**
 * One push payload as PushService parses it: the text shown, what to open (uxid), the id it
 * refers to (ref), a web address, and whether it asks for an update check. Serializable, since it
 * travels as the "push" extra.
 */
public class PushMessage implements Serializable {
    /**
     * A fixed serialVersionUID keeps serialized instances readable across builds, as long as the
     * fields stay compatible.
     */
    private static final long serialVersionUID = 5019276437281395240L;
    private String message;
    private int uxid;
    private int ref;
    private String url;
    private boolean checkApp;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getUxid() {
        return uxid;
    }

    public void setUxid(int uxid) {
        this.uxid = uxid;
    }

    public int getRef() {
        return ref;
    }

    public void setRef(int ref) {
        this.ref = ref;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setCheckApp(boolean checkApp) {
        this.checkApp = checkApp;
    }
}
