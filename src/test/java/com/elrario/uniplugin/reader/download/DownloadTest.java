/*
 * Exercises downloads against a JDK HttpServer on a random loopback port, started before and
 * stopped after each test. Some tests go through PreviewActivity and check the progress dialog,
 * the copy under files/cache/filereader, the fragment, the title and deleteFile. Others call
 * RequestUtil.downloadOnlineFile directly and read the outcome from a Recorder. Together they pin
 * how the saved name is chosen and which code each failure reports.
 */
package com.elrario.uniplugin.reader.download;

import static com.elrario.uniplugin.reader.PreviewActivityTest.idleUntil;
import static com.elrario.uniplugin.reader.PreviewActivityTest.launch;
import static com.elrario.uniplugin.reader.PreviewActivityTest.params;
import static com.elrario.uniplugin.reader.PreviewActivityTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.elrario.uniplugin.reader.PreviewActivity;
import com.elrario.uniplugin.reader.R;
import com.elrario.uniplugin.reader.bean.ConfigParams;
import com.elrario.uniplugin.reader.bean.RequestFileConfig;
import com.elrario.uniplugin.reader.ui.WpsFragment;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Only /get and /named send Content-Disposition: /get with a plain quoted filename, /named
     * with the filename* form and a percent-encoded UTF-8 name. Every other path sends none, so
     * its name has to come from the URL.
     */
    private static final Map<String, String> DISPOSITIONS = Map.of(
            "/get", "attachment; filename=\"report.txt\"",
            "/named", "attachment; filename*=UTF-8''%E6%8A%A5%E5%91%8A.pdf");
    private HttpServer server;
    private String base;
    /**
     * Holds back the /slow.txt answer until counted down, so a test can close the screen
     * mid-download; stopServer releases it too, so no handler thread stays blocked.
     */
    private final CountDownLatch slowAnswer = new CountDownLatch(1);

    /** Records what a download reports. */
    public static class Recorder implements DownloadOnlineFileCallback {
        /**
         * All null until a callback arrives; errorNo is an Integer so that null can mean no error
         * yet.
         */
        public String path, name;
        public Integer errorNo;
        public String errorMsg;

        public void onStart() {
        }

        public void onLoading(long downloadedBytes, long totalBytes) {
        }

        public void onSuccess(String fileRealPath, String fileName) {
            path = fileRealPath;
            name = fileName;
        }

        public void onError(int errorNo, String strMsg) {
            this.errorNo = errorNo;
            errorMsg = strMsg;
        }
    }

    /** Every path answers its own path as the body, with the disposition that the map gives it. */
    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back for base below; a backlog of
        // 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().equals("/slow.txt")) {
                try {
                    slowAnswer.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            String disposition = DISPOSITIONS.get(exchange.getRequestURI().getPath());
            if (disposition != null) {
                exchange.getResponseHeaders().add("Content-Disposition", disposition);
            }
            // The body is the request path, for example the 4 bytes "/get", so a saved file shows
            // which request wrote it.
            byte[] body = exchange.getRequestURI().getPath().getBytes(StandardCharsets.UTF_8);
            // /missing still sends a body, but with status 404.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        slowAnswer.countDown();
        server.stop(0);
    }

    private Recorder download(String url) throws InterruptedException {
        Recorder recorder = new Recorder();
        Context context = RuntimeEnvironment.getApplication();
        RequestUtil.downloadOnlineFile(context, url, context.getFilesDir() + "/dl/", null, recorder);
        idleUntil(() -> recorder.path != null || recorder.errorNo != null);
        return recorder;
    }

    @Test
    public void remoteFileIsDownloadedUnderItsHeaderNameAndShown() throws Exception {
        File stale = new File(RuntimeEnvironment.getApplication().getFilesDir(), "cache/filereader/report.txt");
        stale.getParentFile().mkdirs();
        // A stale, longer copy already sits under the target name; the check below that the file
        // holds just "/get" shows it is replaced, not kept or appended to.
        Files.write(stale.toPath(), "an older, longer copy".getBytes(StandardCharsets.UTF_8));
        PreviewActivity activity = launch(params(base + "/get?id=7")).get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // No RequestFileConfig is set, so this is the title the activity uses without one.
        assertEquals("下载文件", shadowOf(dialog).getTitle().toString());
        idleUntil(() -> shown(activity) != null);
        File saved = new File(activity.getFilesDir(), "cache/filereader/report.txt");
        // Saved as report.txt from the header, not as get from the URL.
        assertEquals("/get", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        assertTrue(shown(activity) instanceof WpsFragment);
        assertEquals("report.txt", ((TextView) activity.findViewById(R.id.tv_name)).getText().toString());
        // The dialog may close after the fragment appears, so this waits too.
        idleUntil(() -> !dialog.isShowing());
    }

    @Test
    public void aFailedDownloadClosesTheDialogAndSaysWhy() throws Exception {
        launch(params(base + "/missing"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        idleUntil(() -> !dialog.isShowing());
        // The toast carries the same message that onError gets for a 404.
        assertEquals("网络请求发生异常,状态码404", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingDuringTheDownloadShowsNothingAndDeletesTheCopy() throws Exception {
        ConfigParams params = params(base + "/slow.txt");
        params.setDeleteFile(true);
        ActivityController<PreviewActivity> controller = launch(params);
        // The screen closes before the server answers; releasing the latch then lets the download
        // finish.
        controller.destroy();
        slowAnswer.countDown();
        // PreviewActivity logs the finished download with its file name; after that, the copy must
        // not remain.
        idleUntil(() -> ShadowLog.getLogsForTag("PreviewActivity").stream()
                .anyMatch(item -> item.msg.contains("slow.txt,fileName")));
        assertFalse(new File(controller.get().getFilesDir(), "cache/filereader/slow.txt").exists());
    }

    @Test
    public void downloadFirstFetchesAVideoBeforePlayingIt() throws Exception {
        ConfigParams params = params(base + "/clip.mp4");
        RequestFileConfig config = new RequestFileConfig();
        config.setDownloadFirst(true);
        params.setRequestOnlineFileConfig(config);
        PreviewActivity activity = launch(params).get();
        idleUntil(() -> shown(activity) != null);
        // With downloadFirst the video plays from this local copy, not from the URL as in
        // PreviewActivityTest's remote video test.
        String local = new File(activity.getFilesDir(), "cache/filereader/clip.mp4").getPath();
        assertTrue(new File(local).exists());
        VideoView video = (VideoView) ((ViewGroup) shown(activity).getView()).getChildAt(0);
        assertEquals(local, shadowOf(video).getVideoPath());
    }

    @Test
    public void fileNameComesFromAnEncodedHeaderOrFromTheUrlWithoutItsQuery() throws Exception {
        assertEquals("报告.pdf", download(base + "/named").name);
        // With no header, the name is the URL's last path segment, percent-decoded and without the
        // query: doc%20v2.txt?t=1 gives doc v2.txt.
        Recorder fromUrl = download(base + "/a/doc%20v2.txt?t=1");
        assertEquals("doc v2.txt", fromUrl.name);
        assertTrue(new File(fromUrl.path).exists());
    }

    @Test
    public void errorsReachOnErrorWithTheirCodes() throws Exception {
        Recorder missing = download(base + "/missing");
        // For an HTTP error the code is the status itself.
        assertEquals(404, (int) missing.errorNo);
        assertEquals("网络请求发生异常,状态码404", missing.errorMsg);

        // With the server stopped, the connection is refused.
        server.stop(0);
        assertEquals(ErrorCode.CONNECTION_ERROR, (int) download(base + "/gone.txt").errorNo);

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the download fails as NO_NETWORK and never creates the target
        // file.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Recorder offline = download(base + "/any.txt");
        assertEquals(ErrorCode.NO_NETWORK, (int) offline.errorNo);
        assertEquals("网络异常，请检查网络再重试", offline.errorMsg);
        assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "dl/any.txt").exists());
    }
}
