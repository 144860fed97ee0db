/*
 * Checks that ImageFragment's loadDataByMy puts a bitmap decoded from a 2000x1500 PNG into the
 * given view at reduced size: narrower than the file, yet no narrower than the screen.
 */
package com.elrario.uniplugin.reader.ui;

import static com.elrario.uniplugin.reader.PreviewActivityTest.idleUntil;
import static com.elrario.uniplugin.reader.PreviewActivityTest.launch;
import static com.elrario.uniplugin.reader.PreviewActivityTest.params;
import static com.elrario.uniplugin.reader.PreviewActivityTest.png;
import static com.elrario.uniplugin.reader.PreviewActivityTest.shown;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;

import com.elrario.uniplugin.reader.PreviewActivity;
import com.elrario.uniplugin.reader.view.image.MatrixImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageFragmentTest {

    @Test
    public void loadDataByMySetsABitmapDownSampledToTheScreen() throws Exception {
        // png writes a test image of that size; the launched screen shows an ImageFragment for it.
        PreviewActivity activity = launch(params(png("big.png", 2000, 1500).getPath())).get();
        // A fresh view, so any drawable on it can only come from loadDataByMy.
        MatrixImageView view = new MatrixImageView(activity);
        ((ImageFragment) shown(activity)).loadDataByMy(view);
        // The drawable does not arrive at once, so the looper is idled until it is set.
        idleUntil(() -> view.getDrawable() != null);
        int width = ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth();
        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        // The message puts the actual width into a failure.
        assertTrue(width + " px", width < 2000 && width >= screenWidth);
    }
}
