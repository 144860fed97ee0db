/*
 * Runs a single preview from the command line instead of asserting. It builds ConfigParams from
 * system properties, launches PreviewActivity as a host would, and waits until the file is shown
 * or the download reports an error. Then it prints what the screen holds, the download dialog, any
 * toast and the matching log lines. After closing, it prints whether the shown file still exists.
 * It reuses launch and shown from PreviewActivityTest.
 */
package com.elrario.uniplugin.reader;

import static com.elrario.uniplugin.reader.PreviewActivityTest.launch;
import static com.elrario.uniplugin.reader.PreviewActivityTest.shown;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;

import com.elrario.uniplugin.reader.bean.ConfigParams;
import com.elrario.uniplugin.reader.bean.RequestFileConfig;
import com.elrario.uniplugin.reader.ui.ImageFragment;
import com.elrario.uniplugin.reader.ui.VideoFragment;
import com.elrario.uniplugin.reader.ui.WpsFragment;
import com.elrario.uniplugin.reader.watermark.Watermark;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * The start: does the host's part under Robolectric and prints what the screen shows. Run by the
 * README's start command with -Dpreview.path=FILE_OR_URL (and optional preview.showName,
 * preview.watermark, preview.downloadFirst, preview.disableScreen, preview.deleteFile).
 */
@RunWith(RobolectricTestRunner.class)
public class PreviewExample {
    /**
     * Only log lines with these tags are printed; the rest of the log is dropped.
     */
    private static final List<String> TAGS = Arrays.asList("PreviewActivity", "DownloadOnlineFileTask", "ErrorCode");

    @Test
    public void preview() throws Exception {
        ConfigParams params = new ConfigParams();
        // getProperty gives null for a missing property, so an unset path, showName or watermark
        // stays null.
        params.setFilePath(System.getProperty("preview.path"));
        params.setShowName(System.getProperty("preview.showName"));
        // Boolean.getBoolean is true only when the property exists and equals "true", ignoring
        // case; "1" or "yes" count as false.
        params.setDisableScreen(Boolean.getBoolean("preview.disableScreen"));
        params.setDeleteFile(Boolean.getBoolean("preview.deleteFile"));
        RequestFileConfig request = new RequestFileConfig();
        request.setDownloadFirst(Boolean.getBoolean("preview.downloadFirst"));
        // The request config is always attached, even when downloadFirst is false.
        params.setRequestOnlineFileConfig(request);
        Watermark watermark = new Watermark();
        watermark.setShowText(System.getProperty("preview.watermark"));
        params.setWatermark(watermark);

        ActivityController<PreviewActivity> controller = launch(params);
        PreviewActivity activity = controller.get();
        // A download runs on its own thread and an image loads on Glide's: wait for them, 20 s at most.
        for (int i = 0; i < 200 && !ready(shown(activity)); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Read again after the wait; it can still be null if 20 s passed with nothing shown.
        Fragment fragment = shown(activity);
        System.out.println("title: " + ((TextView) activity.findViewById(R.id.tv_name)).getText()
                + " (title bar " + (activity.findViewById(R.id.title_bar).getVisibility() == View.VISIBLE ? "shown" : "hidden") + ")");
        System.out.println("fragment: " + (fragment == null ? "none" : fragment.getClass().getSimpleName()));
        if (fragment instanceof ImageFragment) {
            Drawable image = ((ImageView) fragment.getView()).getDrawable();
            System.out.println("image: " + (image == null ? "not loaded" : image.getIntrinsicWidth() + "x" + image.getIntrinsicHeight()));
        } else if (fragment instanceof VideoFragment) {
            VideoView video = (VideoView) ((ViewGroup) fragment.getView()).getChildAt(0);
            System.out.println("video: " + shadowOf(video).getVideoPath());
        } else if (fragment instanceof WpsFragment) {
            ViewGroup frame = (ViewGroup) fragment.getView();
            // The reader's text spans lines, so newlines become spaces to keep one output line.
            System.out.println("reader: " + (frame.getChildCount() == 0 ? "empty" : ((TextView) frame.getChildAt(0)).getText()).toString().replace('\n', ' '));
        }
        // ProgressDialog is an AlertDialog, so the download's progress dialog is found here; null
        // means no AlertDialog was created in this run.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null) {
            System.out.println("download dialog: " + (dialog.isShowing() ? "shown" : "closed"));
        }
        // A failed download reports its message as a toast, as DownloadTest checks.
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("message: " + ShadowToast.getTextOfLatestToast());
        }
        // The watermark, when set, is the container's foreground.
        System.out.println("watermark: " + (activity.findViewById(R.id.fl_container).getForeground() != null));
        System.out.println("FLAG_SECURE: " + ((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0));
        // ShadowLog holds every Log call made during this test run.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (TAGS.contains(item.tag)) {
                System.out.println("log " + item.tag + ": " + item.msg);
            }
        }

        // The shown file: the given path, or for a URL the copy that was downloaded.
        File[] files = params.getFilePath().toLowerCase().startsWith("http")
                ? new File(activity.getFilesDir(), "cache/filereader").listFiles()
                : new File[]{new File(params.getFilePath())};
        // Destroy comes after the files are listed; with deleteFile set, a listing taken
        // afterwards would no longer include the deleted copy.
        controller.destroy();
        // listFiles gives null when the directory does not exist, which is treated as no files.
        for (File file : files == null ? new File[0] : files) {
            System.out.println("after close, " + file.getPath() + (file.exists() ? " exists" : " is deleted"));
        }
    }

    /** The file is shown (an image once loaded), or the download reported an error. */
    private static boolean ready(Fragment fragment) {
        // A PreviewActivity log line containing "errorNo:" ends the wait too, even though nothing
        // may be shown.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PreviewActivity")) {
            if (item.msg.contains("errorNo:")) {
                return true;
            }
        }
        // Otherwise the preview is ready once a fragment is shown; an ImageFragment also needs its
        // drawable, which Glide loads off the main thread.
        return fragment != null && (!(fragment instanceof ImageFragment) || ((ImageView) fragment.getView()).getDrawable() != null);
    }
}
