/*
 * Shows a full-screen preview of one file described by a ConfigParams passed in the launching
 * Intent. onCreate reads the config, styles the status bar, builds the views and watermark, and
 * then takes one of two routes. It either shows the path as given or, for an http(s) path, first
 * downloads it into the app's files directory and then shows the local copy. showFile picks an
 * image, audio/video or generic WPS fragment by file extension and adds it to the container that
 * also carries the watermark. mFile, set by showFile, is the file onDestroy removes when the
 * config asks for deletion.
 */
package com.elrario.uniplugin.reader;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.elrario.uniplugin.reader.bean.ConfigParams;
import com.elrario.uniplugin.reader.bean.RequestFileConfig;
import com.elrario.uniplugin.reader.download.DownloadOnlineFileCallback;
import com.elrario.uniplugin.reader.download.RequestUtil;
import com.elrario.uniplugin.reader.ui.AbsBaseFragment;
import com.elrario.uniplugin.reader.ui.ImageFragment;
import com.elrario.uniplugin.reader.ui.VideoFragment;
import com.elrario.uniplugin.reader.ui.WpsFragment;
import com.elrario.uniplugin.reader.utils.DialogUtils;
import com.elrario.uniplugin.reader.utils.WpsFileUtils;
import com.elrario.uniplugin.reader.watermark.Watermark;
import com.elrario.uniplugin.reader.watermark.WatermarkDrawable;

import io.dcloud.plugin.reader.ReaderEngineImpl;
import io.dcloud.plugin.reader.callback.CloseTbsCallbackManager;
import io.dcloud.plugin.reader.utils.FileTypeUtil;
import io.dcloud.plugin.reader.utils.LogUtils;
import io.dcloud.plugin.reader.utils.StringUtil;

import java.io.File;

public class PreviewActivity extends AppCompatActivity {

    private static final String TAG = "PreviewActivity";

    /**
     * Intent extra key under which start stores the ConfigParams and getParamsByIntent reads it
     * back as a Serializable.
     */
    private static final String KEY_CONFIG_PARAM = "configParams";
    private static final String KEY_FILE_PATH = "filePath";
    /**
     * Never null after getParamsByIntent, because a missing extra is replaced by an empty
     * ConfigParams.
     */
    private ConfigParams mConfigParams;
    /**
     * Created only when a download starts and null for local files, so every use checks it first.
     */
    ProgressDialog mProgressDialog;
    private ViewGroup mTitleBar;
    private FrameLayout mFlRoot;
    /**
     * Path or URL to show; after a successful download it is replaced by the local copy's path.
     */
    private String mFilePath;

    /**
     * Set by showFile and deleted in onDestroy when isDeleteFile is set; stays null if nothing was
     * shown.
     */
    private File mFile;
    private TextView mTvName;

    /**
     * Starts the screen through the application context, and a non-Activity context may start an
     * Activity only with FLAG_ACTIVITY_NEW_TASK, hence the flag.
     */
    public static void start(Context context, ConfigParams configParams) {
        Context appContext = context.getApplicationContext();
        Intent intent = new Intent(appContext, PreviewActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(KEY_CONFIG_PARAM, configParams);
        appContext.startActivity(intent);
    }

    /**
     * From API 23 the status bar is white with dark icons through SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
     * Context.getColor(int) appears only in that branch because it arrived in API 23, while the
     * other branch reads its grey through Resources.
     */
    public void initSystemBarTint() {
        Window window = this.getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.clearFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
            ); //清除透明状态栏标志
            window.addFlags(
                    WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
            );
            window.setStatusBarColor(
                    this.getColor(R.color.white)
            );
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(
                    getResources().getColor(R.color.color_919090)
            );
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The config is read first so that FLAG_SECURE and the status bar flags reach the window
        // before super.onCreate and setContentView.
        getParamsByIntent();
        initSystemBarTint();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        initView();

        //加水印
        showWatermark();
        // The extension is the text after the last dot, so "docs/report.pdf" gives "pdf"; with no
        // dot, lastIndexOf gives -1 and the whole path is returned.
        String prefix = mFilePath.substring(mFilePath.lastIndexOf(".") + 1);//将文件的后缀名截取出来
        // A missing request config falls back to defaults so that isDownloadFirst can still be
        // queried.
        RequestFileConfig requestConfig = mConfigParams.getRequestOnlineFileConfig();
        if (requestConfig == null) {
            requestConfig = new RequestFileConfig();
        }
        // Audio and video go to showFile with the raw path, URL included, unless the config asks
        // to download first. Any other http path is downloaded, and anything else is opened in
        // place.
        if ( (WpsFileUtils.isAudioFile(prefix) || WpsFileUtils.isVideoFile(prefix)) && !requestConfig.isDownloadFirst()) {//是视频文件
            showFile();
        } else {
            // startsWith("http") also matches https, and getNoNullStr turns a null path into a
            // string before the check.
            if (StringUtil.getNoNullStr(mFilePath).toLowerCase().startsWith("http")) {//需要进行下载
                downloadOnlineFile(mFilePath);
            } else {
                showFile();
            }
        }

    }

    private void showFile() {
        mFile = new File(mFilePath);
        // The shown name is the config's showName when set, and otherwise is derived from the path
        // by FileTypeUtil.
        String showName = mConfigParams.getShowName();
        if(TextUtils.isEmpty(showName)) {
            showName = FileTypeUtil.getFileNameByUrl(mFilePath);
        }
        mTvName.setText(showName);
        String prefix = mFilePath.substring(mFilePath.lastIndexOf(".") + 1);//将文件的后缀名截取出来
        LogUtils.d(TAG, "showFile prefix:"+prefix+",mFilePath:"+ mFilePath);
        AbsBaseFragment fragment;
        if (WpsFileUtils.isPicFile(prefix)) {//是图片
            fragment = new ImageFragment(mFilePath);
        } else if (WpsFileUtils.isAudioFile(prefix) || WpsFileUtils.isVideoFile(prefix)) {//是视频文件
            // The title bar and its divider are hidden only for audio and video, which leaves the
            // fragment the whole screen.
            mTitleBar.setVisibility(View.GONE);
            findViewById(R.id.v_line).setVisibility(View.GONE);
            fragment = new VideoFragment(mFilePath, showName);
        } else {//使用统一加载方式
            fragment = new WpsFragment(mFilePath);
        }
        // The fragment goes into fl_container, the same view that holds the watermark foreground,
        // so the mark is drawn over its content.
        getSupportFragmentManager().beginTransaction().add(R.id.fl_container, fragment).commit();
    }

    /**
     * Opens mFile in mFlRoot through the shared ReaderEngineImpl instance; only showFile sets
     * mFile, so it must run first.
     */
    private void addTbsReaderView() {
        String readerTempPath = mFile.getPath();
        ReaderEngineImpl.get().openFile(this, mFlRoot, readerTempPath);
    }

    private void downloadOnlineFile(String url) {
        // The trailing slash matters because the download task builds its target as this folder
        // plus the file name.
        String file_save_path = this.getFilesDir() + "/cache/filereader/";
        File saveFile = new File(file_save_path);
        if (!saveFile.exists()) {
            saveFile.mkdirs();
        }

        RequestFileConfig requestConfig = mConfigParams.getRequestOnlineFileConfig();
        if (requestConfig == null) {
            requestConfig = new RequestFileConfig();
        }
        // Title and message fall back to fixed texts when the request config leaves them empty.
        mProgressDialog = DialogUtils.create(this,
                TextUtils.isEmpty(requestConfig.getDownloadTitle()) ? "下载文件" : requestConfig.getDownloadTitle(),
                TextUtils.isEmpty(requestConfig.getDownloadMsg()) ? "请等待..." : requestConfig.getDownloadMsg());
        RequestUtil.downloadOnlineFile(this, url, file_save_path, null, new DownloadOnlineFileCallback() {

            @Override
            public void onStart() {
                if (mProgressDialog != null) {
                    mProgressDialog.show();
                }
            }

            @Override
            public void onLoading(long downloadedBytes, long totalBytes) {
                // Example: 512 of 2048 bytes gives 25. An unknown total (zero or less) divides by
                // the bytes so far and gives 100; with nothing read yet that is 0/0, NaN, which
                // the int cast turns into 0.
                int progress = (int) (downloadedBytes * 1.0 / (totalBytes <= 0 ? downloadedBytes : totalBytes) * 100.0);
                if (mProgressDialog != null) {
                    mProgressDialog.setProgress(progress);
                }
            }

            @Override
            public void onSuccess(String fileRealPath, String fileName) {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    int progress = mProgressDialog.getProgress();
                    // A progress still at 0 means no onLoading arrived, for example when a copy
                    // was already present. In that case the bar is set to full and dismissed 100
                    // ms later.
                    if (progress == 0) {
                        mProgressDialog.setProgress(100);
                        mFlRoot.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mProgressDialog.dismiss();
                            }
                        }, 100);

                    } else {
                        mProgressDialog.dismiss();
                    }
                }
                LogUtils.d(TAG, "downloadOnlineFile filepath:" + fileRealPath + ",fileName:" + fileName);
                // The screen closed during the download: nothing is shown, and a copy that is to be
                // deleted on exit goes now, as onDestroy had no file to delete.
                if (isDestroyed()) {
                    if (mConfigParams.isDeleteFile()) {
                        new File(fileRealPath).delete();
                    }
                    return;
                }
                // From here on, showFile, mFile and the delete-on-exit rule all refer to the
                // downloaded local copy.
                mFilePath = fileRealPath;
                showFile();
            }

            @Override
            public void onError(int errorNo, String strMsg) {
                LogUtils.d(TAG, "downloadOnlineFile errorNo:" + errorNo + ",errMsg:" + strMsg);
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                // An error only shows a toast; the screen stays open with nothing shown.
                Toast.makeText(PreviewActivity.this, strMsg, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void getParamsByIntent() {
        // Read as Serializable, matching the extra that start stores.
        mConfigParams = (ConfigParams) getIntent().getSerializableExtra(KEY_CONFIG_PARAM);
        if (mConfigParams != null) {
            mFilePath = mConfigParams.getFilePath();
            if (mConfigParams.isDisableScreen()) {//不允许截屏
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            }
        } else {
            // The empty config keeps later getters from failing on mConfigParams itself, though
            // mFilePath then stays null.
            mConfigParams = new ConfigParams();
        }
    }

    private void initView() {
        mTitleBar = findViewById(R.id.title_bar);
        // fl_container is both the fragment host and the watermark target.
        mFlRoot = findViewById(R.id.fl_container);
        mTvName = findViewById(R.id.tv_name);
        findViewById(R.id.group_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

    }

    @Override
    public void onDestroy() {
        // The dialog is dismissed while the Activity window still exists, because it belongs to
        // that window.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        // Observers registered with CloseTbsCallbackManager are told the preview is closing,
        // before super.onDestroy runs.
        CloseTbsCallbackManager.getInstance().notifyObserver();
        super.onDestroy();
        // Deletion happens here only when showFile has set mFile; a download that finishes after
        // destruction is handled in onSuccess instead.
        if (mConfigParams != null && mConfigParams.isDeleteFile() && mFile != null) {//退出时删除文件
            try {
                boolean delete = mFile.delete();
                LogUtils.d(TAG, "onDestroy delete:" + delete);
            } catch (Exception e) {
                LogUtils.d(TAG, "onDestroy delete file 失败." + e.getMessage());
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }


    /**
     * 加水印
     */
    private void showWatermark() {
        // Must run after initView because the drawable is set on mFlRoot; a missing watermark or
        // empty text leaves the container without a foreground.
        Watermark watermark = mConfigParams.getWatermark();
        if (watermark == null || TextUtils.isEmpty(watermark.getShowText())) {
            LogUtils.d(TAG, "showWatermark watermark is null ");
            return;
        }
        WatermarkDrawable watermarkDrawable = new WatermarkDrawable(this, watermark);
        mFlRoot.setForeground(watermarkDrawable);

    }
}
