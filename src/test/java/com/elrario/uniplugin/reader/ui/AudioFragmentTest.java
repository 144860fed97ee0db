/*
 * Runs AudioFragment inside a launched preview screen with Robolectric's shadow media player,
 * which reports SONG as lasting 10000 ms. Each test clicks the play, stop and replay buttons,
 * moves the seek bar or changes the shadow telephony call state. It then advances the main looper
 * and checks the captured player's state and position and the play button's label. A last test
 * removes the fragment and changes the call state once more, to check that no listener is left to
 * reach the released player.
 */
package com.elrario.uniplugin.reader.ui;

import static com.elrario.uniplugin.reader.PreviewActivityTest.launch;
import static com.elrario.uniplugin.reader.PreviewActivityTest.params;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.Button;
import android.widget.SeekBar;

import androidx.fragment.app.FragmentManager;

import com.elrario.uniplugin.reader.PreviewActivity;
import com.elrario.uniplugin.reader.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioFragmentTest {
    /**
     * Only registered with the shadow media player, so nothing is read from this path.
     */
    private static final String SONG = "/sdcard/song.mp3";

    private PreviewActivity activity;
    private MediaPlayer player;
    private Button play;

    /** A public fragment that a host adds itself: here into the preview screen's container. */
    @Before
    public void addFragment() {
        // Duration 10000 ms and no preparation delay, so prepare completes at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SONG), new ShadowMediaPlayer.MediaInfo(10000, 0));
        // The fragment creates its own player; this keeps the latest one so the tests can inspect
        // it.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
        // The preview's own file is not under test; launching only supplies the fl_container the
        // fragment goes into.
        activity = launch(params("/sdcard/none.txt")).get();
        // commitNow makes the fragment's view exist before the buttons are looked up below.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.fl_container, new AudioFragment(SONG)).commitNow();
        play = activity.findViewById(R.id.btn_play);
    }

    private static State state(MediaPlayer mediaPlayer) {
        return shadowOf(mediaPlayer).getState();
    }

    @Test
    public void buttonsPlayPauseStopReplaySeekAndLoop() {
        play.performClick();
        assertEquals("暂停", play.getText().toString());
        assertTrue(player.isPlaying());
        // 10500 ms runs 500 ms past the 10000 ms end, so the player still playing means it looped
        // instead of completing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10500));
        assertTrue("loops at the end", player.isPlaying());
        play.performClick();
        assertEquals("播放", play.getText().toString());
        assertEquals(State.PAUSED, state(player));

        SeekBar seekBar = activity.findViewById(R.id.seekBar);
        // The seek bar's range matches the 10000 ms duration, so progress is in milliseconds.
        assertEquals(10000, seekBar.getMax());
        seekBar.setProgress(4000);
        // A programmatic setProgress does not fire onStopTrackingTouch, which is where the seek
        // happens, so the test calls it directly.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4000, player.getCurrentPosition());

        play.performClick();
        // Stop must reset all three: the label, the position to 0, and the seek bar to 0.
        activity.findViewById(R.id.btn_stop).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("播放", play.getText().toString());
        assertEquals(0, player.getCurrentPosition());
        assertEquals(0, seekBar.getProgress());

        activity.findViewById(R.id.btn_replay).performClick();
        assertEquals("暂停", play.getText().toString());
        // The label already reads as playing, while the shadow player has only reached PREPARED.
        assertEquals(State.PREPARED, state(player));
    }

    @Test
    public void ringingStopsAndTheEndOfTheCallResumes() {
        play.performClick();
        // Three seconds of play give the position that resuming is checked against below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        // Ringing stops the player rather than pausing it, so resuming needs a fresh prepare.
        assertEquals(State.STOPPED, state(player));

        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // Android reports a prepare on the looper, after play() has set its listener; the shadow
        // reports it inside prepare(), so the test delivers it.
        shadowOf(player).invokePreparedListener();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isPlaying());
        // Playback resumes at 3000 ms, where the call stopped it, not from 0.
        assertEquals(3000, player.getCurrentPosition());
    }

    @Test
    public void aCallAfterTheViewIsGoneReachesNoListener() {
        FragmentManager fragments = activity.getSupportFragmentManager();
        // Removing the fragment destroys its view and releases its player.
        fragments.beginTransaction().remove(fragments.findFragmentById(R.id.fl_container)).commitNow();
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // A listener still registered would meet the released player and throw here.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
    }
}
