package cl.lanrimex.ing.adi.ucursos;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.TextView;

import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import cl.lanrimex.ing.adi.ucursos.database.DBHelper;
import cl.lanrimex.ing.adi.ucursos.notifications.UcursosNotificationsCenter;
import cl.lanrimex.ing.adi.ucursos.syncadapters.AuthenticatedEventsSyncService;
import cl.lanrimex.ing.adi.ucursos.syncadapters.EventsSyncService;
import cl.lanrimex.ing.adi.ucursos.syncadapters.FeedsSyncService;
import cl.lanrimex.ing.adi.ucursos.syncadapters.MenuPendingsSyncService;
import cl.lanrimex.ing.adi.ucursos.syncadapters.MenuSyncService;
import cl.lanrimex.ing.adi.ucursos.utilities.AnalyticsTracker;
import cl.lanrimex.ing.adi.ucursos.utilities.UpdateChecker;
import cl.lanrimex.ing.adi.ucursos_api.UcursosApi;
import cl.lanrimex.ing.adi.ucursos_api.UcursosError;
import cl.lanrimex.ing.adi.ucursos_api.interfaces.UcursosApiCallback;
import cl.lanrimex.ing.adi.ucursos_api.interfaces.UpasaporteAccessTokenCallback;
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import standin.server.StandinServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the system's part for the tests and the start command: the platform's stand-in server, a clean
 * app state per test, waiting for network answers, and running a requested sync through the adapter
 * that the manifest registers for its authority, as the sync manager would.
 */
public final class TestSupport {

    private TestSupport() {}

    /** Starts the stand-in server with its seed data and forgets the singletons of an earlier test. */
    public static void setUp() {
        // Runs on every test. reset then restores the seed data, so changes made by an earlier
        // test do not carry over.
        StandinServer.start();
        StandinServer.reset();
        // These classes keep singletons in static fields. Clearing them makes the next getInstance
        // build a fresh one on this test's application.
        resetStatics(UcursosApi.class, DBHelper.class, UpdateChecker.class, AnalyticsTracker.class,
                UcursosNotificationsCenter.class, MenuSyncService.class, MenuPendingsSyncService.class,
                FeedsSyncService.class, EventsSyncService.class, AuthenticatedEventsSyncService.class);
        // Robolectric created this test's application before the singletons of the earlier test were
        // forgotten: its start wiring (API user agent, hash callback) runs again on the fresh ones
        RuntimeEnvironment.getApplication().onCreate();
    }

    /**
     * Sets to null every static field that is neither final nor primitive: final fields cannot be
     * set, and primitives cannot hold null.
     */
    private static void resetStatics(Class<?>... classes) {
        try {
            for (Class<?> c : classes)
                for (Field f : c.getDeclaredFields())
                    if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())
                            && !f.getType().isPrimitive()) {
                        f.setAccessible(true);
                        f.set(null, null);
                    }
        } catch (IllegalAccessException e) {
            // A denied reflective write is a setup failure, not a test result.
            throw new AssertionError(e);
        }
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Puts the device on Wi-Fi (Robolectric's default network is mobile data). */
    public static void wifi() {
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Replaces the active network, which is what UcursosApiUtils.isNetworkConnected reads.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * May throw, unlike a plain supplier; waitUntil turns any exception into an AssertionError.
     */
    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Runs the main looper until the condition holds (network answers come from other threads). */
    public static void waitUntil(Condition condition) {
        // The deadline is 15 s of wall-clock time. The looper clock, advanced 50 ms per round,
        // runs ahead of it.
        long end = System.currentTimeMillis() + 15000;
        try {
            while (!condition.holds()) {
                // Assert.fail throws an Error, so the catch below passes it on unwrapped.
                if (System.currentTimeMillis() > end) Assert.fail("timed out waiting");
                // Advancing the looper runs work that other threads posted to the main thread; the
                // real sleep lets those threads make progress.
                shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // One last idle runs whatever the final callback posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs in through the app's API client, which adds the account; returns the access token. */
    public static String signIn(String username, String password) {
        // Holds either the token String or the UcursosError; a non-null value means an answer
        // arrived.
        final AtomicReference<Object> result = new AtomicReference<>();
        UcursosApi.getInstance(context()).asyncLogin(username, password, new UpasaporteAccessTokenCallback() {
            @Override
            public void onUpasaporteAccessToken(String accessToken) {
                result.set(accessToken);
            }

            @Override
            public void onUpasaporteError(UcursosError error) {
                result.set(error);
            }
        });
        waitUntil(() -> result.get() != null);
        // On an error, the failure message is the error's text.
        Assert.assertTrue(String.valueOf(result.get()), result.get() instanceof String);
        return (String) result.get();
    }

    /** Asks the stand-in server through the app's API client, as the signed-in user; returns the body, or "error: " and the error's body. */
    public static String api(String path) {
        final AtomicReference<String> body = new AtomicReference<>();
        UcursosApi.getInstance(context()).makeGetRequest(path).asyncExecute(new UcursosApiCallback() {
            @Override
            public void onUcursosApiSuccess(byte[] response) {
                // Decoded with the platform default charset.
                body.set(new String(response));
            }

            @Override
            public void onUcursosApiError(UcursosError error) {
                // The "error: " prefix keeps error bodies apart from success bodies in assertions.
                body.set("error: " + error.getServerResponse());
            }

            @Override
            public void onUcursosApiPostExecution() {}
        });
        waitUntil(() -> body.get() != null);
        return body.get();
    }

    /** Text of the snackbar the activity shows now, or null when none shows. */
    public static String snackbarText(Activity activity) {
        // Idling first lets a snackbar posted to the main thread appear.
        shadowOf(Looper.getMainLooper()).idle();
        TextView text = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /** Waits for an alert dialog to show and returns its message. */
    public static String dialogMessage() {
        // Any dialog that is the latest one and still showing counts, even one shown before this
        // call.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** What MainActivity's drawer list shows: "[section]" where a section header starts, then each row's title and its pending count when shown. */
    public static List<String> drawerRows(Activity activity) {
        StickyListHeadersListView list = activity.findViewById(R.id.main_activity_drawer_list_view);
        StickyListHeadersAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Only a change of header id adds a header line, so the first section at position 0
            // gets no "[section]" line.
            if (i > 0 && adapter.getHeaderId(i) != adapter.getHeaderId(i - 1))
                rows.add("[" + ((TextView) adapter.getHeaderView(i, null, list).findViewById(R.id.header_title)).getText() + "]");
            // Each row is built fresh, with no recycled view.
            View row = adapter.getView(i, null, list.getWrappedList());
            TextView count = row.findViewById(R.id.menuelement_pending_count);
            rows.add(((TextView) row.findViewById(R.id.menuelement_title)).getText()
                    + (count.getVisibility() == View.VISIBLE ? " " + count.getText() : ""));
        }
        return rows;
    }

    /** Position in MainActivity's drawer list of the first row of the channel. */
    public static int drawerPosition(Activity activity, String channel) {
        StickyListHeadersListView list = activity.findViewById(R.id.main_activity_drawer_list_view);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The item is the cursor moved to row i; a null channel value never matches.
            Cursor row = (Cursor) list.getAdapter().getItem(i);
            if (channel.equals(row.getString(row.getColumnIndex("channel")))) return i;
        }
        throw new AssertionError("no drawer row for " + channel);
    }

    /** Runs the sync that the app requested last for the authority, with that request's extras; fails when none was requested. */
    public static SyncResult runRequestedSync(String authority) {
        // The first account of the app's type; with no account, indexing [0] throws.
        Account account = android.accounts.AccountManager.get(context()).getAccountsByType("cl.lanrimex.ing.adi.ucursos.account")[0];
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, authority, true);
        // syncRequests counts requests not yet run; runSync sets it back to 0.
        Assert.assertTrue("no sync requested for " + authority, status.syncRequests > 0);
        return runSync(authority, account, status.syncExtras);
    }

    /**
     * Runs one sync for the authority: finds the service that the manifest registers with a sync-adapter
     * XML for it, binds it and starts the sync through the binder, then waits until the adapter finished.
     */
    public static SyncResult runSync(String authority, Account account, Bundle extras) {
        Context context = context();
        // The intent action that sync adapter services declare; setPackage limits the query to
        // this app.
        Intent intent = new Intent("android.content.SyncAdapter").setPackage(context.getPackageName());
        for (ResolveInfo info : context.getPackageManager().queryIntentServices(intent, PackageManager.GET_META_DATA)) {
            // The meta-data names the sync-adapter XML; its contentAuthority decides which service
            // handles the authority.
            int xml = info.serviceInfo.metaData.getInt("android.content.SyncAdapter");
            if (!authority.equals(syncAdapterAuthority(context, xml))) continue;
            try {
                @SuppressWarnings("unchecked")
                Class<? extends android.app.Service> service =
                        (Class<? extends android.app.Service>) Class.forName(info.serviceInfo.name);
                // Created but not started: the sync goes only through the binder that onBind
                // returns.
                ServiceController<? extends android.app.Service> controller = Robolectric.buildService(service, intent).create();
                IBinder binder = controller.get().onBind(intent);
                // The adapter reports on its own thread through onFinished; the latch carries that
                // to the waiting test thread.
                final CountDownLatch done = new CountDownLatch(1);
                final AtomicReference<SyncResult> syncResult = new AtomicReference<>();
                // The adapter takes sync requests only from the system
                ShadowBinder.setCallingUid(Process.SYSTEM_UID);
                // The adapter always gets a Bundle: an empty one when there are no extras.
                android.content.ISyncAdapter.Stub.asInterface(binder).startSync(new android.content.ISyncContext.Stub() {
                    @Override
                    public void sendHeartbeat() {}

                    @Override
                    public void onFinished(SyncResult result) {
                        syncResult.set(result);
                        done.countDown();
                    }
                }, authority, account, extras == null ? new Bundle() : extras);
                // Cleared as soon as startSync returns, so later calls do not run as the system
                // uid.
                ShadowBinder.reset();
                waitUntil(() -> done.getCount() == 0);
                // Destroyed before any retry, so each attempt binds a fresh service.
                controller.destroy();
                // Right after a sync the adapter's thread may still be ending; the adapter then answers
                // "already in progress", and the sync manager tries again later
                if (syncResult.get().syncAlreadyInProgress) {
                    Thread.sleep(50);
                    // Retried after 50 ms with the same extras, on a newly created service.
                    return runSync(authority, account, extras);
                }
                // The sync is over: Robolectric would otherwise report it active for good
                ShadowContentResolver.getStatus(account, authority, true).syncRequests = 0;
                return syncResult.get();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        // Reached only when no registered service names this authority.
        throw new AssertionError("no sync adapter service for " + authority);
    }

    private static String syncAdapterAuthority(Context context, int xml) {
        try (XmlResourceParser parser = context.getResources().getXml(xml)) {
            while (parser.next() != XmlResourceParser.START_TAG) ;
            // Read from the root element, the first start tag. A missing attribute gives null,
            // which matches no authority.
            return parser.getAttributeValue("http://schemas.android.com/apk/res/android", "contentAuthority");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
