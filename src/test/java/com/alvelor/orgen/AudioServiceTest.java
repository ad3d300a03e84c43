/*
 * Drives AudioService through the controls and menu of the Audio580452 screen under Robolectric,
 * with every track lasting 5 s. Time passes only when idle advances the main looper clock, so
 * playback positions, track ends and repeat behaviour follow the milliseconds given. Tests check
 * the track line, times, seek bar, button visibility, the activated row, retries when a track
 * fails to prepare, and that recreating the activity keeps the same bound service.
 */
package com.alvelor.orgen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private Host host;
    /**
     * Fetched once per test, so it can be compared with the activity's audioService after
     * recreation.
     */
    private AudioService service;

    @Before
    public void setUp() {
        // Every track, assets included (opened as file descriptors), lasts 5 s and prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        host = new Host();
        service = host.service(AudioService.class);
    }

    @Test
    public void tappingARowPlaysItsTrack() {
        Audio580452 activity = host.launch();
        tap(activity, 0);
        // At 2500 ms the current time reads "0:02", because TimeFormatter truncates to whole
        // seconds.
        idle(2500);

        assertTrue(service.isPlaying());
        assertEquals("Morning Bell", text(activity, R.id.track_title));
        assertEquals("0:05", text(activity, R.id.time_total));
        assertEquals("0:02", text(activity, R.id.time_current));
        assertTrue(((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() >= 2000);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertTrue(row(activity, 0).isActivated());
    }

    @Test
    public void pauseResumeStopAndMoveBetweenTracks() {
        Audio580452 activity = host.launch();
        tap(activity, 1);
        // Pauses 1.5 s into track 1.
        idle(1500);
        click(activity, R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        idle(500);
        // Half a second into the pause the current time is INVISIBLE, so it keeps its place in the
        // layout.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        click(activity, R.id.play);
        // Play resumes from at least 1500 ms rather than restarting the track.
        assertTrue(service.isPlaying() && service.getCurrentPosition() >= 1500);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        // From track 1, prev goes to track 0, Morning Bell, and next comes back to track 1,
        // Evening Chime.
        click(activity, R.id.prev);
        assertEquals("Morning Bell", service.getNowPlayingText());
        assertEquals("Morning Bell", text(activity, R.id.track_title));
        click(activity, R.id.next);
        assertEquals("Evening Chime", service.getNowPlayingText());
        assertTrue(service.isPlaying());

        click(activity, R.id.stop);
        assertTrue(service.isStopped());
        // After a stop the track line is empty, not the No track shown at launch.
        assertEquals("", text(activity, R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());

        click(activity, R.id.play);
        assertTrue(service.isPlaying());
        // The options menu's stop item must stop playback just as the stop button does.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.run();
        assertTrue(service.isStopped());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        Audio580452 activity = host.launch();
        tap(activity, 0);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Called directly with fromUser true, as a drag would call it, asking for 3000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        host.run();

        // Comparing formatted text lets any position within the third second pass.
        assertEquals("0:03", TimeFormatter.format(service.getCurrentPosition()));
        assertEquals("0:03", TimeFormatter.format(seekBar.getProgress()));
        assertEquals("0:03", text(activity, R.id.time_current));
    }

    @Test
    public void anEndedTrackGoesOnByTheRepeatMode() {
        Audio580452 activity = host.launch();
        tap(activity, 2);
        // Track 2 ends at 5 s and track 3, Example Radio, plays next. When that one ends too, the
        // default mode stops after the last row.
        idle(5500);
        assertEquals("Example Radio", service.getNowPlayingText());
        idle(5500);
        assertTrue(service.isStopped());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        tap(activity, 2);
        // With repeat all, starting at track 2, track 2 ends at 5 s and track 3 at 10 s, so the
        // list wraps to Morning Bell, heard at 11 s.
        idle(11000);
        assertEquals("Morning Bell", service.getNowPlayingText());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
        // With repeat single at 16 s, Morning Bell started at 10 s, ended at 15 s and restarted,
        // so it is about 1000 ms in, under 2000.
        idle(5000);
        assertEquals("Morning Bell", service.getNowPlayingText());
        assertTrue(service.isPlaying() && service.getCurrentPosition() < 2000);
    }

    @Test
    public void aTrackThatCannotBePreparedIsRetriedThenReported() {
        DataSource nightDrone = DataSource.toDataSource("https://audio.example.org/files/night_drone.mp3");
        // Makes preparing track 2's address throw, so the service retries three times and then
        // reports the track it could not play.
        ShadowMediaPlayer.addException(nightDrone, new IOException("unreachable"));
        Audio580452 activity = host.launch();
        tap(activity, 2);

        assertEquals(3, service.retryCount);
        assertTrue(service.isStopped());
        assertEquals("Unable to play Night Drone", text(activity, R.id.track_title));
    }

    @Test
    public void rotationKeepsTheTrackAndState() {
        // setup creates, starts and resumes the activity, and recreate then replaces it as a
        // configuration change would. assertSame shows that the new activity binds the same
        // service instance.
        ActivityController<Audio580452> controller =
                Robolectric.buildActivity(Audio580452.class).setup();
        host.run();
        tap(controller.get(), 1);

        controller.recreate();
        host.run();
        idle(100);
        Audio580452 activity = controller.get();
        assertSame(service, activity.audioService);
        assertEquals("Evening Chime", text(activity, R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertTrue(row(activity, 1).isActivated());
    }

    /**
     * Clicks a row, then runs what the click started.
     */
    private void tap(Audio580452 activity, int position) {
        row(activity, position).performClick();
        host.run();
    }

    private void click(Audio580452 activity, int id) {
        activity.findViewById(id).performClick();
        host.run();
    }

    /**
     * getChildAt counts the rows that are laid out, so it matches the adapter position only while
     * all four rows are on screen from the top.
     */
    private static View row(Audio580452 activity, int position) {
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(position);
    }

    private static String text(Audio580452 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Advances the main looper's clock by that many milliseconds, running each task that falls due
     * within it.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
