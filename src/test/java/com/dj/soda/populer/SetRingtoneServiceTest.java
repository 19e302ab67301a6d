/*
 * One Robolectric test: SetRingtoneService is handed a WEB audio item whose URL the local server
 * answers with 404. The test checks that the service replies with exactly one ERROR broadcast,
 * whose message names a FileNotFoundException. It also checks that nothing is inserted into the
 * content resolver and no default alarm sound is set.
 */
package com.dj.soda.populer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private static final String P = "com.dj.soda.populer.SetRingtoneService.";

    @Test
    public void missingWebFileRepliesErrorAndLeavesStoreAndDefaultAlone() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        final List<Intent> replies = new ArrayList<>();
        // Both the success and the error broadcast are caught, so a wrong RINGTONE_SET would break
        // the count of one reply.
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent);
            }
        }, filter);

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0); // no contexts: 404
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/missing.wav";
            Intent intent = new Intent(ctx, SetRingtoneService.class)
                    .putExtra(P + "AUDIO_ITEM", new AudioItem(url, "Missing", "", AudioItem.TrackType.WEB))
                    .putExtra(P + "AUDIO_FOLDER", "audio")
                    .putExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
            // The server is stopped as soon as startCommand returns, so the test relies on the
            // download being tried within that call.
            Robolectric.buildIntentService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        } finally {
            server.stop(0);
        }
        // Delivers the local broadcasts queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, replies.size());
        assertEquals(P + "ERROR", replies.get(0).getAction());
        // HttpURLConnection throws FileNotFoundException when the body of a 404 response is read.
        assertTrue(replies.get(0).getStringExtra(P + "ERROR_MESSAGE").startsWith("Unable to set the alarm sound: java.io.FileNotFoundException"));
        assertTrue(shadowOf(ctx.getContentResolver()).getInsertStatements().isEmpty());
        // null shows that no default alarm sound was ever set.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(ctx, RingtoneManager.TYPE_ALARM));
    }
}
