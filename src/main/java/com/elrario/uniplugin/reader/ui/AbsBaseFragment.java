package com.elrario.uniplugin.reader.ui;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Base of the fragments that show one file: holds its path and the activity it is attached to.
 */
public abstract class AbsBaseFragment extends Fragment {
    protected String mFilePath;
    protected FragmentActivity mActivity;

    public AbsBaseFragment(String filePath) {
        mFilePath = filePath;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = getActivity();
    }
}
