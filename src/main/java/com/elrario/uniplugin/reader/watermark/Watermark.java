package com.elrario.uniplugin.reader.watermark;

import java.io.Serializable;

/**
 * 水印: the text drawn over the shown file.
 */
public class Watermark implements Serializable {
    private String showText;

    public String getShowText() {
        return showText;
    }

    public void setShowText(String showText) {
        this.showText = showText;
    }
}
