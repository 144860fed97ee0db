/*
 * Gives the reader engine an empty frame to draw the document into. The frame is made in
 * onCreateView and handed over only in onActivityCreated, when both the frame and the activity
 * from onAttach are set.
 */
package com.elrario.uniplugin.reader.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import io.dcloud.plugin.reader.ReaderEngineImpl;

/**
 * Documents (txt, pdf, office files, ...): the reader engine shows the file in this frame.
 */
public class WpsFragment extends AbsBaseFragment {
    private FrameLayout mFrame;

    public WpsFragment(String mFilePath) {
        super(mFilePath);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mFrame = new FrameLayout(getContext());
        return mFrame;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Passes the attached activity, not a fresh context.
        ReaderEngineImpl.get().openFile(mActivity, mFrame, mFilePath);
    }
}
