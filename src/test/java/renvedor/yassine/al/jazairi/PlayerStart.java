/*
 * Runs the app's start once as a test that prints rather than checks. It starts the loopback
 * playlist host, gives every media source a 60-second length and builds PlayerActivity through
 * setup. It then waits with PlayerActivityTest.listed and prints each row, then the now-playing
 * text after "> ".
 */
package renvedor.yassine.al.jazairi;

import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import playlist.PlaylistHost;

/**
 * The app's start here: the playlist's host on loopback, Robolectric as the device (every URL
 * plays for a minute), and PlayerActivity through its whole start; then prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerStart {

    @Test
    public void start() throws Exception {
        HttpServer host = PlaylistHost.start();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        ListView list = PlayerActivityTest.listed(activity);
        // If the playlist never arrived within listed's wait, getAdapter is null and this loop
        // throws NullPointerException.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            System.out.println(((TextView) list.getAdapter().getView(i, null, list)).getText());
        }
        System.out.println("> " + ((TextView) activity.findViewById(R.id.mediaNowPlaying)).getText());
        host.stop(0);
    }
}
