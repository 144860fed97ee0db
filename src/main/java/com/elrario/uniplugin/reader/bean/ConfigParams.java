/*
 * Carries the options of one preview from the host to PreviewActivity; it is Serializable, so the
 * whole object can travel in the intent as one extra. Fields left unset keep Java defaults: null
 * or false.
 */
package com.elrario.uniplugin.reader.bean;

import com.elrario.uniplugin.reader.watermark.Watermark;

import java.io.Serializable;

/**
 * What PreviewActivity shows, passed in its intent.
 */
public class ConfigParams implements Serializable {
    /**
     * A local path or an http URL; the tests pass both.
     */
    private String filePath;
    private String showName;
    private boolean disableScreen;
    private boolean deleteFile;
    /**
     * May stay null, as in most tests; then a video URL is played as given, not fetched first.
     */
    private RequestFileConfig requestOnlineFileConfig;
    /**
     * An empty show text leaves the screen without a watermark, as the tests check.
     */
    private Watermark watermark;

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getShowName() {
        return showName;
    }

    public void setShowName(String showName) {
        this.showName = showName;
    }

    public boolean isDisableScreen() {
        return disableScreen;
    }

    public void setDisableScreen(boolean disableScreen) {
        this.disableScreen = disableScreen;
    }

    public boolean isDeleteFile() {
        return deleteFile;
    }

    public void setDeleteFile(boolean deleteFile) {
        this.deleteFile = deleteFile;
    }

    public RequestFileConfig getRequestOnlineFileConfig() {
        return requestOnlineFileConfig;
    }

    public void setRequestOnlineFileConfig(RequestFileConfig requestOnlineFileConfig) {
        this.requestOnlineFileConfig = requestOnlineFileConfig;
    }

    public Watermark getWatermark() {
        return watermark;
    }

    public void setWatermark(Watermark watermark) {
        this.watermark = watermark;
    }
}
