package renvedor.yassine.al.jazairi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import playlist.PlaylistHost;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    private static HttpServer host;
    private PlayerActivity activity;

    @BeforeClass
    public static void startHost() throws Exception {
        host = PlaylistHost.start();
    }

    @AfterClass
    public static void stopHost() {
        host.stop(0);
    }

    @Before
    public void start() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        activity = Robolectric.buildActivity(PlayerActivity.class).setup().get();
    }

    private String row(int position) {
        ListView list = activity.findViewById(R.id.listViewP);
        return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
    }

    @Test
    public void startListsEverySurateAndReportsToTheStandIns() {
        ListView list = activity.findViewById(R.id.listViewP);
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("1- Al-Fatiha", row(0));
        assertEquals("12- Yusuf", row(1));
        assertEquals("36- Ya-Sin", row(2));
        assertEquals("114- An-Nas", row(3));
        assertEquals(Log.ERROR, ShadowLog.getLogsForTag("FirebaseCrash").get(0).type);
        assertTrue(ShadowLog.getLogsForTag("AdView").get(0).msg.startsWith("loadAd"));
    }
}
