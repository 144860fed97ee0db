package com.elrario.uniplugin.reader.utils;

import android.app.ProgressDialog;
import android.content.Context;

public class DialogUtils {

    /**
     * A horizontal progress dialog from 0 to 100. It is not shown yet; the caller shows it.
     */
    public static ProgressDialog create(Context context, String title, String message) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setMax(100);
        return dialog;
    }
}
