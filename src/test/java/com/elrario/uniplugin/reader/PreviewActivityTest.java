/*
 * Robolectric tests that drive PreviewActivity end to end. Each test builds ConfigParams and
 * launches through the same start call a host makes. It then inspects the fragment placed in
 * fl_container, the title bar, the container's foreground, the window flags or the file on disk.
 * PreviewExample and DownloadTest reuse the static helpers, so changing them changes those too.
 * Test files go to the app's cache directory, and slow work is awaited with idleUntil.
 */
package com.elrario.uniplugin.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;

import com.elrario.uniplugin.reader.bean.ConfigParams;
import com.elrario.uniplugin.reader.ui.ImageFragment;
import com.elrario.uniplugin.reader.ui.VideoFragment;
import com.elrario.uniplugin.reader.ui.WpsFragment;
import com.elrario.uniplugin.reader.watermark.Watermark;
import com.elrario.uniplugin.reader.watermark.WatermarkDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PreviewActivityTest {

    /** Does the host's part: PreviewActivity.start, then the activity from the intent it sent. */
    public static ActivityController<PreviewActivity> launch(ConfigParams params) {
        // Robolectric records the intent instead of starting the activity; getNextStartedActivity
        // takes it back, so the activity is built from exactly what start put in it.
        Application app = RuntimeEnvironment.getApplication();
        PreviewActivity.start(app, params);
        Intent intent = shadowOf(app).getNextStartedActivity();
        // setup() runs create, start and resume and makes the activity visible; the controller is
        // returned so that a test can destroy it later.
        return Robolectric.buildActivity(PreviewActivity.class, intent).setup();
    }

    /**
     * Only the path is set; every other option keeps its default.
     */
    public static ConfigParams params(String path) {
        ConfigParams params = new ConfigParams();
        params.setFilePath(path);
        return params;
    }

    /**
     * The text is written as UTF-8, so "hello" gives the 5 bytes the reader reports.
     */
    public static File file(String name, String text) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    public static File png(String name, int width, int height) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // ImageIO runs on the test JVM; a new RGB image is all black.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    public static Fragment shown(PreviewActivity activity) {
        // Null until something is placed in the container, for example while a download is still
        // running.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fl_container);
    }

    /** Runs the main looper 100 ms at a time, with short sleeps for other threads, until done holds. */
    public static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        // At most 50 rounds of a 100 ms sleep plus 100 ms of looper time, about 5 s of real time.
        // Sleeping lets background threads progress, and idleFor runs what they posted to the main
        // thread.
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Checked once more after the loop so that a timeout fails with its own message.
        assertTrue("timed out", done.getAsBoolean());
    }

    @Test
    public void pictureOpensInImageFragmentTitledWithItsName() throws Exception {
        PreviewActivity activity = launch(params(png("pic.png", 40, 30).getPath())).get();
        Fragment fragment = shown(activity);
        assertTrue(fragment instanceof ImageFragment);
        // No showName is set, so the title shows the file name.
        assertEquals("pic.png", ((TextView) activity.findViewById(R.id.tv_name)).getText().toString());
        ImageView view = (ImageView) fragment.getView();
        // The picture arrives later, off the main thread, so the test waits for it.
        idleUntil(() -> view.getDrawable() != null);
    }

    @Test
    public void documentOpensInReaderWhichClosesWithTheScreen() throws Exception {
        ActivityController<PreviewActivity> controller = launch(params(file("doc.txt", "hello").getPath()));
        Fragment fragment = shown(controller.get());
        assertTrue(fragment instanceof WpsFragment);
        ViewGroup frame = (ViewGroup) fragment.getView();
        // The reader puts one TextView in the frame with the name and the byte count; destroying
        // the activity empties the frame again.
        assertEquals("doc.txt\n5 bytes", ((TextView) frame.getChildAt(0)).getText().toString());
        controller.destroy();
        assertEquals(0, frame.getChildCount());
    }

    @Test
    public void remoteVideoPlaysAsItIsWithoutTitleBar() {
        // Nothing is expected to answer on port 1; the test only checks that the URL reaches the
        // VideoView unchanged, without a download.
        String url = "http://127.0.0.1:1/clip.mp4";
        ConfigParams params = params(url);
        params.setShowName("Clip");
        PreviewActivity activity = launch(params).get();
        Fragment fragment = shown(activity);
        assertTrue(fragment instanceof VideoFragment);
        assertEquals(View.GONE, activity.findViewById(R.id.title_bar).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.v_line).getVisibility());
        VideoView video = (VideoView) ((ViewGroup) fragment.getView()).getChildAt(0);
        assertEquals(url, shadowOf(video).getVideoPath());
    }

    @Test
    public void watermarkTextSetsForegroundAndEmptyTextNone() throws Exception {
        String path = file("w.txt", "w").getPath();
        // Each pass launches a fresh activity on the same file. Text gives a WatermarkDrawable
        // foreground; empty text gives none.
        for (String text : new String[]{"secret", ""}) {
            ConfigParams params = params(path);
            Watermark watermark = new Watermark();
            watermark.setShowText(text);
            params.setWatermark(watermark);
            FrameLayout container = launch(params).get().findViewById(R.id.fl_container);
            if (text.isEmpty()) {
                assertNull(container.getForeground());
            } else {
                assertTrue(container.getForeground() instanceof WatermarkDrawable);
            }
        }
    }

    @Test
    public void disableScreenSetsFlagSecure() throws Exception {
        ConfigParams params = params(file("s.txt", "s").getPath());
        params.setDisableScreen(true);
        int flags = launch(params).get().getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    }

    @Test
    public void deleteFileDeletesItOnDestroy() throws Exception {
        File file = file("gone.txt", "x");
        ConfigParams params = params(file.getPath());
        params.setDeleteFile(true);
        ActivityController<PreviewActivity> controller = launch(params);
        // The file survives while it is shown and is gone only after destroy.
        assertTrue(file.exists());
        controller.destroy();
        assertFalse(file.exists());
    }

    @Test
    public void backClosesTheTintedScreen() throws Exception {
        PreviewActivity activity = launch(params(file("b.txt", "b").getPath())).get();
        assertEquals(Color.WHITE, activity.getWindow().getStatusBarColor());
        activity.findViewById(R.id.group_back).performClick();
        assertTrue(activity.isFinishing());
    }
}
