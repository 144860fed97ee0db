package com.elrario.uniplugin.reader.bean;

import java.io.Serializable;

/**
 * How a remote file is fetched: whether audio and video are downloaded first, and the texts of
 * the progress dialog.
 */
public class RequestFileConfig implements Serializable {
    private boolean downloadFirst;
    private String downloadTitle;
    private String downloadMsg;

    public boolean isDownloadFirst() {
        return downloadFirst;
    }

    public void setDownloadFirst(boolean downloadFirst) {
        this.downloadFirst = downloadFirst;
    }

    public String getDownloadTitle() {
        return downloadTitle;
    }

    public void setDownloadTitle(String downloadTitle) {
        this.downloadTitle = downloadTitle;
    }

    public String getDownloadMsg() {
        return downloadMsg;
    }

    public void setDownloadMsg(String downloadMsg) {
        this.downloadMsg = downloadMsg;
    }
}
