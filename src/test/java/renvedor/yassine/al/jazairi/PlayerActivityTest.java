/*
 * Drives PlayerActivity under Robolectric against an HTTP server on loopback port 8089 that serves
 * the playlist, with every media source reported as 60 seconds long and ready at once. Each test
 * gets a fresh activity through setup and waits, via listed, until the downloaded playlist fills
 * the list. It then acts through clicks, row taps, menu actions and main-looper time. The static
 * host is shared by all tests; the slow-host test stops it and must restart it. The create
 * listener keeps player on the newest MediaPlayer, which most assertions read.
 */
package renvedor.yassine.al.jazairi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import playlist.PlaylistHost;

/** PlayerActivity started as the app starts it, against the playlist's host; every surate plays for a minute. */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    /**
     * Replaced when the slow-host test restarts the server, so stopHost always stops the current
     * one.
     */
    private static HttpServer host;
    private ActivityController<PlayerActivity> controller;
    private PlayerActivity activity;
    /**
     * Reassigned by the create listener on every new MediaPlayer; a test that must watch an
     * earlier one copies it to a local first.
     */
    private MediaPlayer player;

    @BeforeClass
    public static void startHost() throws Exception {
        host = PlaylistHost.start();
    }

    @AfterClass
    public static void stopHost() {
        host.stop(0);
    }

    @Before
    public void start() throws InterruptedException {
        // MediaInfo(60000, 0) gives a 60000 ms length with no preparation delay, so one idle
        // completes a prepare and 61 seconds of idle runs past the end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
        controller = Robolectric.buildActivity(PlayerActivity.class).setup();
        activity = controller.get();
        listed(activity);
    }

    // Runs the UI thread until the playlist, downloaded off it, is listed
    static ListView listed(PlayerActivity activity) throws InterruptedException {
        ListView list = activity.findViewById(R.id.listViewP);
        // Polls up to 500 times at 10 ms, about five seconds, idling the main looper each time so
        // the posted result of the download can set the adapter; on timeout the list comes back
        // with a null adapter.
        for (int i = 0; i < 500 && list.getAdapter() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return list;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private void tap(int position) {
        ListView list = activity.findViewById(R.id.listViewP);
        // Passes the position as the row id too, which matches ArrayAdapter, whose getItemId
        // returns the position.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private void advance(int seconds) {
        // Moves the main looper's clock forward and runs every task due by then; zero runs only
        // what is already due, such as a finished prepare.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    // A finger down on the seek bar, moved to the position, then lifted once the player has sought
    private void drag(int position) {
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(seekBar);
        listener.onProgressChanged(seekBar, position, true);
        // Idling between the two calls lets any work posted by the progress change run before the
        // stop event.
        advance(0);
        listener.onStopTrackingTouch(seekBar);
        advance(0);
    }

    // The options menu that the action bar holds
    private Menu menu() {
        return ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    private void choose(int id) {
        menu().performIdentifierAction(id, 0);
    }

    private String lastAdCall() {
        List<ShadowLog.LogItem> calls = ShadowLog.getLogsForTag("AdView");
        return calls.get(calls.size() - 1).msg;
    }

    private String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private String row(int position) {
        ListView list = activity.findViewById(R.id.listViewP);
        return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
    }

    @Test
    public void startListsEverySurateAndReportsToTheStandIns() {
        ListView list = activity.findViewById(R.id.listViewP);
        // Four rows, in the order of surates.xml as the host serves it.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("1- Al-Fatiha", row(0));
        assertEquals("12- Yusuf", row(1));
        assertEquals("36- Ya-Sin", row(2));
        assertEquals("114- An-Nas", row(3));
        // Expects start to have logged a crash report at error level, and the banner's first log
        // entry to be an ad load.
        assertEquals(Log.ERROR, ShadowLog.getLogsForTag("FirebaseCrash").get(0).type);
        assertTrue(ShadowLog.getLogsForTag("AdView").get(0).msg.startsWith("loadAd"));
    }

    @Test
    public void theScreenOpensWhileThePlaylistsHostIsSlowToAnswer() throws Exception {
        // Frees port 8089 so a bare socket can take it and accept the request without answering.
        host.stop(0);
        try (ServerSocket slow = new ServerSocket(8089, 1, InetAddress.getLoopbackAddress())) {
            // Closes the socket after five seconds, so a request that never comes cannot block
            // accept forever.
            new Thread(() -> {
                try {
                    Thread.sleep(5000);
                    slow.close();
                } catch (Exception e) {
                }
            }).start();
            PlayerActivity opened = Robolectric.buildActivity(PlayerActivity.class).setup().get();
            ListView list = opened.findViewById(R.id.listViewP);
            // setup has returned while the request is still unanswered, so no adapter exists yet.
            assertEquals(null, list.getAdapter());
            try (Socket request = slow.accept(); OutputStream out = request.getOutputStream()) {
                // HTTP/1.0 with no length header: the body ends when the socket closes, which
                // try-with-resources does right after the file is written.
                out.write("HTTP/1.0 200 OK\r\n\r\n".getBytes());
                out.write(Files.readAllBytes(Paths.get("stubs/host/playlist/surates.xml")));
            }
            assertEquals(4, listed(opened).getAdapter().getCount());
        } finally {
            // Runs even on failure, since later tests load the playlist from the shared host.
            host = PlaylistHost.start();
        }
    }

    @Test
    public void tappingARowPlaysItAndTappingItAgainWhilePausedResumes() {
        tap(1);
        // Before any idle, the status ends in ouverture; one idle completes the zero-delay
        // prepare, giving lecture and a total of 01:00 from 60000 ms.
        assertEquals("12- Yusuf ouverture", text(R.id.mediaNowPlaying));
        advance(0);
        assertEquals("12- Yusuf lecture", text(R.id.mediaNowPlaying));
        assertEquals("01:00", text(R.id.totalTime));
        advance(3);
        // Three seconds played reads 00:03 and a progress of 3000, so the bar counts milliseconds.
        assertEquals("00:03", text(R.id.currentTime));
        assertEquals(3000, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
        click(R.id.buttonPause);
        int position = player.getCurrentPosition();
        MediaPlayer paused = player;
        advance(5);
        // Tapping the same row while paused must resume the paused player at the kept position;
        // five paused seconds must not move it.
        tap(1);
        advance(0);
        assertTrue(paused.isPlaying());
        assertEquals(position, paused.getCurrentPosition());
    }

    @Test
    public void playStartsTheFirstSurateAndPauseKeepsThePositionForPlay() {
        click(R.id.buttonPlay);
        advance(5);
        assertEquals("1- Al-Fatiha lecture", text(R.id.mediaNowPlaying));
        click(R.id.buttonPause);
        assertEquals("1- Al-Fatiha suspendu", text(R.id.mediaNowPlaying));
        int position = player.getCurrentPosition();
        // Ten paused seconds must leave the position where pause put it.
        advance(10);
        assertFalse(player.isPlaying());
        click(R.id.buttonPlay);
        advance(0);
        assertTrue(player.isPlaying());
        assertEquals(position, player.getCurrentPosition());
        assertEquals("1- Al-Fatiha lecture", text(R.id.mediaNowPlaying));
    }

    @Test
    public void nextAndPreviousWrapRoundAtEitherEnd() {
        // Previous from the start wraps to row 3, and next from row 3 wraps to row 0, then goes to
        // 1, then back to 0. Only the last choice is idled, so earlier ones stay at ouverture, and
        // the final player streams row 0's 001.mp3.
        click(R.id.buttonPrevious);
        assertEquals("114- An-Nas ouverture", text(R.id.mediaNowPlaying));
        click(R.id.buttonNext);
        assertEquals("1- Al-Fatiha ouverture", text(R.id.mediaNowPlaying));
        click(R.id.buttonNext);
        assertEquals("12- Yusuf ouverture", text(R.id.mediaNowPlaying));
        click(R.id.buttonPrevious);
        advance(0);
        assertEquals("1- Al-Fatiha lecture", text(R.id.mediaNowPlaying));
        assertEquals(DataSource.toDataSource("http://localhost:8089/001.mp3"), shadowOf(player).getDataSource());
    }

    @Test
    public void draggingTheSeekBarMovesPlaybackOrOnlyStoresItWhilePaused() {
        click(R.id.buttonPlay);
        advance(1);
        drag(30000);
        assertTrue(player.isPlaying());
        assertEquals(30000, player.getCurrentPosition(), 100);
        assertEquals("00:30", text(R.id.currentTime));

        click(R.id.buttonPause);
        // While paused, the drag must not start playback; the stored position is applied on play,
        // landing exactly on 40000.
        drag(40000);
        assertFalse(player.isPlaying());
        click(R.id.buttonPlay);
        advance(0);
        assertTrue(player.isPlaying());
        assertEquals(40000, player.getCurrentPosition());
    }

    @Test
    public void theEndOfASurateFollowsRepeatThenAutoNextElseStops() {
        // Previous starts row 3; after 61 s its end, with auto-next on and repeat off, moves on
        // and wraps to row 0.
        click(R.id.buttonPrevious);
        advance(61);
        assertEquals("1- Al-Fatiha lecture", text(R.id.mediaNowPlaying));

        // With repeat on, the next end replays row 0 rather than moving to row 1, so the source
        // stays 001.mp3.
        choose(R.id.action_repetition);
        advance(61);
        assertEquals("1- Al-Fatiha lecture", text(R.id.mediaNowPlaying));
        assertEquals(DataSource.toDataSource("http://localhost:8089/001.mp3"), shadowOf(player).getDataSource());

        // With repeat off and auto-next off, the end stops playback, and the status keeps the last
        // lecture text.
        choose(R.id.action_repetition);
        choose(R.id.action_lecture_auto_stop);
        advance(61);
        assertFalse(player.isPlaying());
        assertEquals("1- Al-Fatiha lecture", text(R.id.mediaNowPlaying));
    }

    @Test
    public void withoutNetworkEachWayToPlayShowsTheMessageAndPlaysNothing() {
        click(R.id.buttonPlay);
        advance(0);
        MediaPlayer playing = player;
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network during playback; the end after 61 s is expected to try the next row
        // and show the no-connection dialog instead.
        shadowOf(manager).setActiveNetworkInfo(null);
        advance(61);
        assertEquals("Pas de connexion Internet.", dialogMessage());
        for (int id : new int[] {R.id.buttonPlay, R.id.buttonNext, R.id.buttonPrevious, R.id.listViewP}) {
            // Clears the latest dialog, so the message checked below can only come from this
            // action.
            ShadowAlertDialog.reset();
            if (id == R.id.listViewP) {
                tap(2);
            } else {
                click(id);
            }
            assertEquals("Pas de connexion Internet.", dialogMessage());
        }
        // No attempt created a player, and the status still names row 0.
        assertEquals(playing, player);
        assertEquals("1- Al-Fatiha lecture", text(R.id.mediaNowPlaying));
    }

    @Test
    public void anUnplayableSurateShowsTheErrorAndBufferingShowsTheSpinner() {
        // Setting 036.mp3 as source throws IOException, which must show the error, mark row 2
        // arrêté and disable pause.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8089/036.mp3"), new IOException());
        tap(2);
        assertEquals("Impossible de lire cette surate.", dialogMessage());
        assertEquals("36- Ya-Sin arrêté", text(R.id.mediaNowPlaying));
        assertFalse(activity.findViewById(R.id.buttonPause).isEnabled());

        ShadowMediaPlayer.MediaInfo underrun = new ShadowMediaPlayer.MediaInfo(60000, 0);
        // Underrun from 2 s to 5 s of playback: at 3 s the status reads chargement with the
        // spinner shown, and at 6 s it reads lecture again with the spinner hidden.
        underrun.scheduleBufferUnderrunAtOffset(2000, 3000);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8089/114.mp3"), underrun);
        tap(3);
        advance(3);
        assertEquals("114- An-Nas chargement", text(R.id.mediaNowPlaying));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
        advance(3);
        assertEquals("114- An-Nas lecture", text(R.id.mediaNowPlaying));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBar).getVisibility());

        // A prepared player whose start throws
        ShadowAlertDialog.reset();
        // Called directly with a player whose start throws, so the activity must catch it, show
        // the error and mark the current row, 114, arrêté.
        activity.onPrepared(new MediaPlayer() {
            @Override
            public void start() {
                throw new IllegalStateException();
            }
        });
        assertEquals("Impossible de lire cette surate.", dialogMessage());
        assertEquals("114- An-Nas arrêté", text(R.id.mediaNowPlaying));
    }

    @Test
    public void theVolumeDialogSetsTheMusicStream() {
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Volume 4 is set first, so the dialog's bar is expected to open at it; moving the bar to
        // 9 must set the stream to 9.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        choose(R.id.action_volume);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Volume", shadowOf(dialog).getTitle().toString());
        SeekBar bar = (SeekBar) shadowOf(dialog).getView();
        assertEquals(4, bar.getProgress());
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 9, true);
        assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void autoNextAndRepeatFlipTheirTitleAndShowAToast() {
        Menu menu = menu();
        // Auto-next starts on and repeat off; each title then names what the next choice will do,
        // and each toast names the new state.
        choose(R.id.action_lecture_auto_stop);
        assertEquals("Lecture automatique", menu.findItem(R.id.action_lecture_auto_stop).getTitle().toString());
        assertEquals("Lecture automatique désactivée", ShadowToast.getTextOfLatestToast());
        choose(R.id.action_lecture_auto_stop);
        assertEquals("Arrêter la lecture automatique", menu.findItem(R.id.action_lecture_auto_stop).getTitle().toString());
        assertEquals("Lecture automatique activée", ShadowToast.getTextOfLatestToast());
        choose(R.id.action_repetition);
        assertEquals("Arrêter la répétition", menu.findItem(R.id.action_repetition).getTitle().toString());
        assertEquals("Répétition activée", ShadowToast.getTextOfLatestToast());
        choose(R.id.action_repetition);
        assertEquals("Répétition", menu.findItem(R.id.action_repetition).getTitle().toString());
        assertEquals("Répétition désactivée", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRingingOrAnsweredCallPausesPlayback() {
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // Each call state must pause playback; going back to idle must not resume it, so each loop
        // pass clicks play again.
        for (int state : new int[] {TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_OFFHOOK}) {
            click(R.id.buttonPlay);
            advance(2);
            shadowOf(telephony).setCallState(state);
            assertFalse(player.isPlaying());
            assertEquals("1- Al-Fatiha suspendu", text(R.id.mediaNowPlaying));
            shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        }
        // After the off-hook pause, play must resume at the kept position.
        int position = player.getCurrentPosition();
        click(R.id.buttonPlay);
        advance(0);
        assertTrue(player.isPlaying());
        assertEquals(position, player.getCurrentPosition());
    }

    @Test
    public void backReleasesThePlayerAndTheLifecycleReachesTheBannerAndCallListener() {
        click(R.id.buttonPlay);
        advance(1);
        MediaPlayer playing = player;
        // Back must release the player, leaving it in END.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(playing).getState());
        // Lifecycle steps must reach the banner: pause, resume, then destroy, each seen as its
        // newest log line.
        controller.pause();
        assertEquals("pause", lastAdCall());
        controller.resume();
        assertEquals("resume", lastAdCall());
        controller.pause().stop().destroy();
        assertEquals("destroy", lastAdCall());
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // After destroy, no phone events stay subscribed.
        assertEquals(PhoneStateListener.LISTEN_NONE, shadowOf(telephony).getEventFlags());
    }
}
