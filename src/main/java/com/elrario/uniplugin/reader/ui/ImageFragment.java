/*
 * Shows the image at mFilePath on a black background. onCreateView builds a plain ImageView in
 * code, and onActivityCreated hands it to loadData. loadData has Glide load the file as an
 * animated GIF when the path ends in .gif and as a still bitmap otherwise. loadDataByMy is a
 * separate path for a MatrixImageView: it decodes a downsampled bitmap off the main thread and
 * posts the result back to set it.
 */
package com.elrario.uniplugin.reader.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.elrario.uniplugin.reader.view.image.MatrixImageView;

import io.dcloud.plugin.reader.utils.CommonUtils;
import io.dcloud.plugin.reader.utils.ScreenUtils;
import io.dcloud.plugin.reader.utils.StringUtil;

public class ImageFragment extends AbsBaseFragment {
    private ImageView mImageView;

    public ImageFragment(String mFilePath) {
        super(mFilePath);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mImageView = new ImageView(getContext());
        mImageView.setBackgroundColor(Color.BLACK);
        return mImageView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadData(mImageView);
    }

    private void loadData(ImageView imageView) {
        try {
            // The extension test ignores case, so .GIF also animates; a null path becomes an empty
            // string and takes the bitmap branch.
            if (StringUtil.getNoNullStr(mFilePath).toLowerCase().endsWith(".gif")) {
                Glide.with(mActivity).
                        asGif().
                        load(mFilePath).
                        into(imageView);
            } else {
                Glide.with(mActivity).
                        asBitmap().
                        load(mFilePath).
                        into(imageView);
            }
        } catch (Exception e) {
        }
    }

    public void loadDataByMy(final MatrixImageView matrixView) {
        try {
            CommonUtils.runOnSubThread(new Runnable() {
                @Override
                public void run() {
                    BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                    // The first pass reads only the dimensions into outWidth and outHeight without
                    // allocating pixels.
                    bitmapOptions.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(mFilePath, bitmapOptions);
                    int screenWidth = ScreenUtils.getScreenWidth(getContext());
                    int screenHeight = ScreenUtils.getScreenHeight(getContext());
                    int imageWidth = bitmapOptions.outWidth;
                    int imageHeight = bitmapOptions.outHeight;
                    // Integer division per axis, then the larger ratio is taken. A 4000x3000 image
                    // on a 1080x1920 screen gives 3 and 1, so scale 3, which BitmapFactory rounds
                    // down to a sample size of 2. An image smaller than the screen gives 0, which
                    // the decoder treats as 1.
                    int widthRatio = imageWidth / screenWidth;
                    int heightRatio = imageHeight / screenHeight;
                    int scale = Math.max(widthRatio, heightRatio);
                    bitmapOptions.inDither = false;
                    bitmapOptions.inTempStorage = new byte[16 * 1024];
                    bitmapOptions.inSampleSize = scale;
                    // The second pass decodes the pixels with the computed sample size.
                    bitmapOptions.inJustDecodeBounds = false;
                    final Bitmap bitmap = BitmapFactory.decodeFile(mFilePath, bitmapOptions);
                    // The view is touched only on the main thread; a null bitmap from an
                    // unreadable file leaves the view as it was.
                    CommonUtils.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (bitmap != null){
                                matrixView.setImageBitmap(bitmap);
                            }
                        }
                    });
                }
            });
        } catch (Throwable e) {
        }
    }
}
