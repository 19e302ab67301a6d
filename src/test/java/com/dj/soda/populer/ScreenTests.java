/*
 * Static helpers shared by the Robolectric tests. They step the paused main looper, either for
 * what is due or across a span of its clock, and poll with short real sleeps so work done on other
 * threads can finish. They also register service binders for binding, serve rewritten string
 * arrays, build local HTTP servers, and lay out list rows to reach their context menus. The class
 * holds no state of its own, but the binders, app-op modes and receivers it registers stay on the
 * Robolectric application.
 */
package com.dj.soda.populer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/** Helpers the screen tests (and some service tests) share. */
final class ScreenTests {

    /**
     * Only static helpers; no instances.
     */
    private ScreenTests() {
    }

    /** Runs what is due on the main looper. */
    static void idle() {
        // Runs only tasks already due; the looper clock does not move, so delayed posts stay
        // queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets millis of the main looper's clock pass, running what falls due. */
    static void idle(long millis) {
        // Advances the looper clock, so posts delayed by up to millis also run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Sleeps 10 ms and idles the main looper (for idleMillis of its clock, or what is due if 0), up to
     * tries times, until done holds; returns whether it does.
     */
    static boolean waitFor(BooleanSupplier done, int tries, long idleMillis) throws InterruptedException {
        // done is checked before each try, so an already true condition costs no sleep. With tries
        // 20 the loop sleeps at most about 200 ms of real time. The sleep gives other threads time
        // to work, and the idle runs what they posted to the main looper.
        for (int i = 0; i < tries && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            if (idleMillis > 0) {
                idle(idleMillis);
            } else {
                idle();
            }
        }
        // Checked once more after the loop, so the effect of the last idle counts.
        return done.getAsBoolean();
    }

    /** Waits (see waitFor, idling what is due) until done holds, and fails if it does not. */
    static void await(BooleanSupplier done, int tries) throws InterruptedException {
        // Idles only what is due; conditions that wait on delayed posts need waitFor with a
        // positive idleMillis.
        assertTrue(waitFor(done, tries, 0));
    }

    /** Waits (see waitFor, idling 50 ms at a time) until a dialog other than previous shows; returns the latest. */
    static Dialog awaitDialog(Dialog previous, int tries) throws InterruptedException {
        // Compares by identity, and previous may be null to wait for the first dialog. The latest
        // dialog is returned even when the wait ran out, so it may still be previous.
        waitFor(() -> ShadowDialog.getLatestDialog() != previous, tries, 50);
        return ShadowDialog.getLatestDialog();
    }

    /** The text of the latest dialog's view, or null while that view is not visible. */
    static String dialogText(int id) {
        // Throws NullPointerException when no dialog has shown yet or the dialog has no view with
        // that id.
        TextView view = ShadowDialog.getLatestDialog().findViewById(id);
        // Both INVISIBLE and GONE give null.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Has Robolectric hand a screen binding them the services' binders (AudioService for any intent, the cache for a plain one). */
    static void bindServices(AudioService audio, AudioCacheService cache) {
        Application app = RuntimeEnvironment.getApplication();
        // The first registration answers any bind to AudioService's component. The second answers
        // only an intent equal to a plain one for AudioCacheService. Both binders are taken with
        // onBind(null), so the services get no intent there.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    /** The app's resources with from replaced by to in the string arrays (the tracks' addresses pointed at a test's server). */
    static Resources arraysReplacing(final String from, final String to) {
        final Resources base = RuntimeEnvironment.getApplication().getResources();
        // Built on the same assets, metrics and configuration, so every other lookup returns what
        // the app's own resources do.
        return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                String[] a = base.getStringArray(id);
                for (int i = 0; i < a.length; i++) {
                    // A plain text replacement of every occurrence, in every element of every
                    // string array asked for.
                    a[i] = a[i].replace(from, to);
                }
                return a;
            }
        };
    }

    /** A server on 127.0.0.1 at a free port, not started yet. */
    static HttpServer localServer() throws IOException {
        // Port 0 lets the system choose a free port, read back through getAddress(); backlog 0
        // means the system default.
        return HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    }

    /** The server's address: http://127.0.0.1:port/ */
    static String serverUrl(HttpServer server) {
        // Ends with a slash, so paths are appended without a leading one.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** In a server's handler: waits until hold is open. */
    static void waitOpen(CountDownLatch hold) throws IOException {
        try {
            hold.await();
        } catch (InterruptedException e) {
            // Wrapped because an HttpHandler may throw only IOException.
            throw new IOException(e);
        }
    }

    /** The row at position of the screen's list, the list laid out (480 x 800) first. */
    static View row(Activity screen, int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Zero measure specs are unspecified. Laying out at 480 x 800 makes the adapter bind the
        // rows that fit; a position outside them has no view holder, and the call throws
        // NullPointerException.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The row's context menu as the screen fills it on a long press. */
    static ContextMenuBuilder contextMenu(Activity screen, int position) {
        // Collects the items the screen's context-menu callback adds, without showing anything.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, position).createContextMenu(menu);
        return menu;
    }

    /** The row's context menu shown as a dialog's list, opened by a long press. */
    static ListView openRowMenu(RecyclerView list, int position) {
        // The first idle lets pending layout and binding finish, and the second lets the dialog
        // opened by the long press show. The cast fails if the latest dialog is not an
        // AlertDialog.
        idle(50);
        assertTrue(list.findViewHolderForAdapterPosition(position).itemView.performLongClick());
        idle(50);
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    /** The labels of an open row menu's entries; the menu is dismissed. */
    static List<String> menuLabels(ListView items) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            labels.add(((MenuItem) items.getItemAtPosition(i)).getTitle().toString());
        }
        // Dismissed so that the next menu opened is a new latest dialog.
        ShadowDialog.getLatestDialog().dismiss();
        return labels;
    }

    /** Clicks the entry of an open row menu (of the row at position) with that label; fails if there is none. */
    static void clickMenuEntry(ListView items, Activity screen, int position, int label) {
        for (int i = 0; i < items.getCount(); i++) {
            // The first entry whose title equals the label's string is clicked.
            if (((MenuItem) items.getItemAtPosition(i)).getTitle().toString().equals(screen.getString(label))) {
                shadowOf(items).performItemClick(i);
                return;
            }
        }
        fail("no " + screen.getString(label) + " for row " + position);
    }

    /** The text the screen last sent with ACTION_SEND. */
    static String sharedText(Activity screen) {
        // getNextStartedActivity removes the intent it returns, so each call reads the next
        // started activity; with none left it gives null and this throws.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Allows the app to write the system settings, or not. */
    static void setCanWriteSettings(boolean allowed) {
        Application app = RuntimeEnvironment.getApplication();
        // Not allowed is set as MODE_ERRORED rather than MODE_IGNORED.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The statuses of the ERROR broadcasts the playlist manager with that action prefix sends from now on. */
    static List<String> errorStatuses(String prefix) {
        // The list fills only as broadcasts are delivered when the main looper idles. The receiver
        // is never unregistered, so it keeps collecting.
        final List<String> errors = new ArrayList<>();
        IntentFilter filter = new IntentFilter(prefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The same key as EXTRA + "STATUS" in PlaylistManagerTest.
                errors.add(intent.getStringExtra("com.dj.soda.populer.PlaylistManager.extra.STATUS"));
            }
        }, filter);
        return errors;
    }
}
