package cl.lanrimex.ing.adi.ucursos;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;

import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBinder;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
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
import cl.lanrimex.ing.adi.ucursos_api.interfaces.UpasaporteAccessTokenCallback;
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
        StandinServer.start();
        StandinServer.reset();
        resetStatics(UcursosApi.class, DBHelper.class, UpdateChecker.class, AnalyticsTracker.class,
                UcursosNotificationsCenter.class, MenuSyncService.class, MenuPendingsSyncService.class,
                FeedsSyncService.class, EventsSyncService.class, AuthenticatedEventsSyncService.class);
    }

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
            throw new AssertionError(e);
        }
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Runs the main looper until the condition holds (network answers come from other threads). */
    public static void waitUntil(Condition condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (!condition.holds()) {
                if (System.currentTimeMillis() > end) Assert.fail("timed out waiting");
                shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs in through the app's API client, which adds the account; returns the access token. */
    public static String signIn(String username, String password) {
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
        Assert.assertTrue(String.valueOf(result.get()), result.get() instanceof String);
        return (String) result.get();
    }

    /**
     * Runs one sync for the authority: finds the service that the manifest registers with a sync-adapter
     * XML for it, binds it and starts the sync through the binder, then waits until the adapter finished.
     */
    public static SyncResult runSync(String authority, Account account, Bundle extras) {
        Context context = context();
        Intent intent = new Intent("android.content.SyncAdapter").setPackage(context.getPackageName());
        for (ResolveInfo info : context.getPackageManager().queryIntentServices(intent, PackageManager.GET_META_DATA)) {
            int xml = info.serviceInfo.metaData.getInt("android.content.SyncAdapter");
            if (!authority.equals(syncAdapterAuthority(context, xml))) continue;
            try {
                @SuppressWarnings("unchecked")
                Class<? extends android.app.Service> service =
                        (Class<? extends android.app.Service>) Class.forName(info.serviceInfo.name);
                ServiceController<? extends android.app.Service> controller = Robolectric.buildService(service, intent).create();
                IBinder binder = controller.get().onBind(intent);
                final CountDownLatch done = new CountDownLatch(1);
                final AtomicReference<SyncResult> syncResult = new AtomicReference<>();
                // The adapter takes sync requests only from the system
                ShadowBinder.setCallingUid(Process.SYSTEM_UID);
                android.content.ISyncAdapter.Stub.asInterface(binder).startSync(new android.content.ISyncContext.Stub() {
                    @Override
                    public void sendHeartbeat() {}

                    @Override
                    public void onFinished(SyncResult result) {
                        syncResult.set(result);
                        done.countDown();
                    }
                }, authority, account, extras == null ? new Bundle() : extras);
                ShadowBinder.reset();
                waitUntil(() -> done.getCount() == 0);
                controller.destroy();
                return syncResult.get();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no sync adapter service for " + authority);
    }

    private static String syncAdapterAuthority(Context context, int xml) {
        try (XmlResourceParser parser = context.getResources().getXml(xml)) {
            while (parser.next() != XmlResourceParser.START_TAG) ;
            return parser.getAttributeValue("http://schemas.android.com/apk/res/android", "contentAuthority");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
