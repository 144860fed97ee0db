// Stand-in for the io.dcloud.plugin.reader library, which no registry serves: only the members
// that this project calls, written from those callers.
// It stands in for a document-rendering engine, which is not rebuilt: the frame shows the file's
// name and its size in bytes.
package io.dcloud.plugin.reader;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import io.dcloud.plugin.reader.callback.CloseTbsCallbackManager;
import io.dcloud.plugin.reader.utils.FileTypeUtil;

import java.io.File;

public class ReaderEngineImpl {
    private static final ReaderEngineImpl INSTANCE = new ReaderEngineImpl();

    public static ReaderEngineImpl get() {
        return INSTANCE;
    }

    public void openFile(Context context, final FrameLayout frame, String path) {
        final TextView view = new TextView(context);
        view.setGravity(Gravity.CENTER);
        view.setText(FileTypeUtil.getFileNameByUrl(path) + "\n" + new File(path).length() + " bytes");
        frame.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        CloseTbsCallbackManager.getInstance().addObserver(new Runnable() {
            @Override
            public void run() {
                frame.removeView(view);
            }
        });
    }
}
