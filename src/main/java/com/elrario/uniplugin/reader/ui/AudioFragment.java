/*
 * Plays the audio file at mFilePath with a MediaPlayer, a seek bar, and play/pause, stop and
 * replay buttons. The view is inflated in onCreateView, and onActivityCreated then calls loadData,
 * which prepares the player, starts the seek-bar timer, wires the controls through initListener
 * and registers a call-state listener. mPlayer is shared by the button handlers, the timer thread,
 * the call listener and onDestroyView; the buttons and the timer return early once it is null.
 * Playback loops at the end. An incoming call stops it and remembers the position so playback
 * resumes when the call ends.
 */
package com.elrario.uniplugin.reader.ui;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;

import com.elrario.uniplugin.reader.R;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class AudioFragment extends AbsBaseFragment {

    private static final String TAG = "AudioFragment";

    private MediaPlayer mPlayer;
    private Timer mTimer;
    private TimerTask mTimerTask;
    private SeekBar skbProgress;
    private Button playBtn, stopBtn, replayBtn;
    /**
     * Position in ms saved when a call starts ringing; zero means there is nothing to resume,
     * which is why the idle branch restarts only when it is positive.
     */
    private int playPosition;
    private MyPhoneListener mPhoneListener;


    public AudioFragment(String mFilePath) {
        super(mFilePath);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_audio, container, false);
        skbProgress = view.findViewById(R.id.seekBar);
        playBtn = view.findViewById(R.id.btn_play);
        stopBtn = view.findViewById(R.id.btn_stop);
        replayBtn = view.findViewById(R.id.btn_replay);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadData();
    }

    /**
     * Prepares the player synchronously and starts a 10 ms timer that copies the playback position
     * into the seek bar while playing. It also registers for call-state changes. A file that fails
     * to prepare releases the player and sets nothing up; any other failure is only printed.
     */
    public void loadData() {
        try {
            if (skbProgress != null) {
                mPlayer = new MediaPlayer();
                try {
                    mPlayer.setDataSource(mFilePath);
                    mPlayer.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                    mPlayer.release();
                    mPlayer = null;
                    return;
                }

                skbProgress.setMax(mPlayer.getDuration());
                mTimer = new Timer();
                mTimerTask = new TimerTask() {
                    @Override
                    public void run() {
                        // The timer thread may run after onDestroyView has released the player and
                        // cleared this field; the lock keeps the release from coming in between.
                        synchronized (AudioFragment.this) {
                            if (mPlayer == null) {
                                return;
                            }
                            if (mPlayer.isPlaying()) {
                                skbProgress.setProgress(mPlayer.getCurrentPosition());
                            }
                        }
                    }
                };
                // Delay 0 and period 10 ms: the first update runs at once, then about a hundred
                // per second while the player is playing.
                mTimer.schedule(mTimerTask, 0, 10);
            }
            initListener();
            TelephonyManager manager = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
            mPhoneListener = new MyPhoneListener();
            // Call-state changes reach MyPhoneListener until onDestroyView unregisters it with
            // LISTEN_NONE.
            manager.listen(mPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    /**
     * Must run after mPlayer is created, since the completion listener is attached to that
     * instance directly.
     */
    private void initListener() {
        playBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPlayer == null) {
                    return;
                }
                // One button toggles between the two states: while playing it pauses and shows 播放,
                // otherwise it starts and shows 暂停.
                if (mPlayer.isPlaying()) {
                    mPlayer.pause();
                    playBtn.setText("播放");
                } else {
                    mPlayer.start();
                    playBtn.setText("暂停");
                }
            }
        });
        stopBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (mPlayer == null) {
                        return;
                    }
                    // Pause plus seek to 0, instead of stop, keeps the player prepared, so the
                    // play button can start it again without preparing anew.
                    mPlayer.pause();
                    mPlayer.seekTo(0);
                    skbProgress.setProgress(0);
                    playBtn.setText("播放");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        replayBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPlayer == null) {
                    return;
                }
                // Replay re-prepares the file from the start through play.
                play(0);
            }
        });
        // Restarting here makes playback loop. The progress is reset to 0 first so the bar jumps
        // back before the timer catches up.
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                skbProgress.setProgress(0);
                playBtn.setText("暂停");
                // 播放结束后从头再次播放
                mPlayer.start();
            }
        });
        skbProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeks only when the drag ends. While the thumb moves, the player keeps playing
                // and the timer may overwrite the progress.
                mPlayer.seekTo(seekBar.getProgress());

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
            }
        });

    }

    /**
     * Resets the player, then reloads and synchronously prepares the file and resizes the bar to
     * the new duration. Starting and seeking to position are left to MyPreparedListener. Errors
     * are only printed, leaving the player in whatever state the failing step left it.
     */
    private void play(int position) {
        try {
            mPlayer.reset();
            mPlayer.setDataSource(mFilePath);
            mPlayer.prepare();
            skbProgress.setMax(mPlayer.getDuration());
            mPlayer.setOnPreparedListener(new MyPreparedListener(position));
            playBtn.setText("暂停");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The timer is cancelled before the player is released so no new ticks are scheduled; a
        // tick already running is held off by the lock below.
        if (mTimer != null) {
            mTimer.cancel();
        }
        if (mTimerTask != null) {
            mTimerTask.cancel();
        }
        if (mPhoneListener != null) {
            ((TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE))
                    .listen(mPhoneListener, PhoneStateListener.LISTEN_NONE);
        }

        // Uses the same lock as the timer task, so from the timer's view the stop, release and
        // null assignment happen as one step.
        synchronized (this) {
            if (mPlayer != null) {
                mPlayer.stop();
                mPlayer.release();
                mPlayer = null;
            }
        }
    }

    private final class MyPreparedListener implements MediaPlayer.OnPreparedListener {
        /**
         * Keeps its own copy of the target position, separate from the fragment's playPosition,
         * which the call listener clears right after calling play.
         */
        private int playPosition;

        public MyPreparedListener(int playPosition) {
            this.playPosition = playPosition;
        }

        @Override
        public void onPrepared(MediaPlayer mp) {
            mPlayer.start();
            // Position 0 just starts from the beginning; a positive value, e.g. 42000 ms saved
            // during a call, seeks there after starting.
            if (playPosition > 0) {
                mPlayer.seekTo(playPosition);
            }
        }
    }

    private final class MyPhoneListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    // Ringing while playing saves the position and stops the player. A stopped
                    // MediaPlayer must be prepared again, which the idle branch does through play.
                    if (mPlayer.isPlaying()) {
                        playPosition = mPlayer.getCurrentPosition();
                        mPlayer.stop();
                    }
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    // When the call ends with a saved position, e.g. 42000, play(42000)
                    // re-prepares and resumes there. The field then goes back to 0, so a later
                    // idle state does nothing.
                    if (playPosition > 0 && mFilePath != null) {
                        play(playPosition);
                        playPosition = 0;
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
