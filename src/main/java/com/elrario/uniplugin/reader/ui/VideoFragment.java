/*
 * Builds its whole view in code, with no layout file: a black frame, a VideoView filling it, and
 * the show name in white at the top-left above the video. The VideoView gets the path as given, a
 * local file or a URL. It starts playing by itself once the player is ready, and a MediaController
 * gives it touch controls.
 */
package com.elrario.uniplugin.reader.ui;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

/**
 * Video and audio: a full-screen VideoView playing the local file or URL, with the name over it.
 */
public class VideoFragment extends AbsBaseFragment {
    private final String mShowName;

    public VideoFragment(String mFilePath, String showName) {
        super(mFilePath);
        mShowName = showName;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(getContext());
        root.setBackgroundColor(Color.BLACK);
        // Final so that the prepared listener below can reach it.
        final VideoView videoView = new VideoView(getContext());
        root.addView(videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        TextView name = new TextView(getContext());
        name.setTextColor(Color.WHITE);
        // The padding is in raw pixels and is not scaled by density.
        name.setPadding(24, 24, 24, 24);
        name.setText(mShowName);
        root.addView(name, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        videoView.setMediaController(new MediaController(getContext()));
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                videoView.start();
            }
        });
        // Set last, so the listener is already registered when loading begins.
        videoView.setVideoPath(mFilePath);
        return root;
    }
}
