package com.elrario.uniplugin.reader.view.image;

import android.content.Context;
import android.widget.ImageView;

/**
 * The image view that ImageFragment.loadDataByMy decodes a picture into.
 */
public class MatrixImageView extends ImageView {

    public MatrixImageView(Context context) {
        super(context);
    }
}
