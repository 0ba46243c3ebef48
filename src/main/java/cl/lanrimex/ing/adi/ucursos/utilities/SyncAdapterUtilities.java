package cl.lanrimex.ing.adi.ucursos.utilities;

import android.accounts.Account;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.PeriodicSync;
import android.content.SharedPreferences;
import android.content.SyncInfo;
import android.os.Bundle;
import android.text.format.DateUtils;

import cl.lanrimex.ing.adi.ucursos.models.BaseModel;
import cl.lanrimex.ing.adi.ucursos_api.UcursosApi;
import cl.lanrimex.ing.adi.ucursos_api.exceptions.ImpossibleAndroidException;
import cl.lanrimex.ing.adi.ucursos_api.exceptions.UpasaporteAccountNotPresentException;
import cl.lanrimex.ing.adi.ucursos_api.exceptions.UpasaporteSecretTokenExpiredException;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.io.IOException;
import java.util.List;

public class SyncAdapterUtilities {

    /**
     * Sync periods are given in seconds, so these constants divide milliseconds by 1000: 86400 and
     * 180000.
     */
    private static final long HOURS_24 = DateUtils.DAY_IN_MILLIS / 1000;
    private static final long HOURS_50 = 50 * DateUtils.HOUR_IN_MILLIS / 1000;

    private static final String UPDATES_PREFERENCES_NAME = "SYNCADAPTERS_UPDATES_RESOLVER";
    private static final String[] AUTHORITIES = new String[]{
            "cl.lanrimex.ing.adi.ucursos.providers.feeds",
            "cl.lanrimex.ing.adi.ucursos.providers.events",
    };

    /**
     * Guards the read-then-clear of pending update flags so that a setUpdate racing with
     * resolveUpdates is not lost.
     */
    private static final Object updatesLock = new Object();

    /**
     * Tells the authentication service that events sync adapter needs
     * a periodicity of 24 horas
     *
     * @param context Context
     */
    public static void checkEventsPeriodicity(final Context context) {
        // With no account, nothing can be scheduled, so each method here returns quietly.
        Account account;
        try {
            account = UcursosApi.getInstance(context).getAccount();
        } catch (UpasaporteAccountNotPresentException | ImpossibleAndroidException e) {
            //silenced
            return;
        }

        boolean change = false;
        if (!ContentResolver.getSyncAutomatically(account, "cl.lanrimex.ing.adi.ucursos.providers.events")) {
            ContentResolver.setSyncAutomatically(account, "cl.lanrimex.ing.adi.ucursos.providers.events", true);
            change = true;
            //change with this or no sync will be performed
        } else {
            List<PeriodicSync> periodic = ContentResolver.getPeriodicSyncs(account, "cl.lanrimex.ing.adi.ucursos.providers.events");

            // Any periodic sync with a period other than 24 hours is removed; removePeriodicSync
            // matches on the empty extras bundle.
            for (PeriodicSync periodicitem : periodic) {
                if (periodicitem.authority.equals("cl.lanrimex.ing.adi.ucursos.providers.events")) {
                    if (periodicitem.period != HOURS_24) {
                        ContentResolver.removePeriodicSync(account, "cl.lanrimex.ing.adi.ucursos.providers.events", new Bundle());
                        change = true;
                    }
                }
            }
        }

        // Adds the 24 hour sync when none exists or the settings just changed; adding again with
        // the same extras replaces the period.
        if (ContentResolver.getPeriodicSyncs(account, "cl.lanrimex.ing.adi.ucursos.providers.events").size() == 0 || change) {
            ContentResolver.addPeriodicSync(account, "cl.lanrimex.ing.adi.ucursos.providers.events", new Bundle(), HOURS_24);
        }
    }

    /**
     * Tells the authentication service that authenticatedevents sync adapter needs
     * a periodicity of 50 horas
     *
     * @param context Context
     */
    public static void checkAuthenticatedEventsPeriodicity(final Context context) {
        Account account;
        try {
            account = UcursosApi.getInstance(context).getAccount();
        } catch (UpasaporteAccountNotPresentException | ImpossibleAndroidException e) {
            //silenced
            return;
        }

        // Unlike the events check, an existing period is never compared, so one already set stays
        // until auto-sync is turned off.
        boolean change = false;
        if (!ContentResolver.getSyncAutomatically(account, "cl.lanrimex.ing.adi.ucursos.providers.authenticatedevents")) {
            ContentResolver.setSyncAutomatically(account, "cl.lanrimex.ing.adi.ucursos.providers.authenticatedevents", true);
            change = true;
            //change with this or no sync will be performed
        }

        if (ContentResolver.getPeriodicSyncs(account, "cl.lanrimex.ing.adi.ucursos.providers.authenticatedevents").size() == 0 || change) {
            ContentResolver.addPeriodicSync(account, "cl.lanrimex.ing.adi.ucursos.providers.authenticatedevents", new Bundle(), HOURS_50);
        }
    }

    /**
     * Cancels any scheduled auto-sync for the given account, specified by
     * the authority values within the array authorities.
     *
     * @param context Context
     */
    public static void cancelPeriodicity(Context context) {
        Account account;
        try {
            account = UcursosApi.getInstance(context).getAccount();
        } catch (UpasaporteAccountNotPresentException | ImpossibleAndroidException e) {
            //silenced
            return;
        }

        // This list differs from AUTHORITIES; it is the set whose auto-sync is stopped and whose
        // pending work is cancelled.
        String[] authorities = new String[]{
                "cl.lanrimex.ing.adi.ucursos.providers.feeds",
                "cl.lanrimex.ing.adi.ucursos.providers.menuelements",
        };

        for (String syncAuthority : authorities) {

            ContentResolver.setSyncAutomatically(account, syncAuthority, false);
            ContentResolver.cancelSync(account, syncAuthority);
            ContentResolver.removePeriodicSync(account, syncAuthority, new Bundle());
        }
    }

    /**
     * Checks whether the sync was requested as both manual and expedited
     *
     * @param extras Bundle
     * @return boolean
     */
    public static boolean isSyncForced(Bundle extras) {
        // Both flags must be set; this is the same pair that forceStart and resolveUpdates put in.
        return extras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, false) &&
                extras.getBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, false);
    }

    /**
     * Checks if there is a sync operation running for the given authority
     *
     * @param context   Context
     * @param authority authority
     * @return true if there is a sync operation running
     */
    public static boolean isSyncActive(Context context, String authority) {
        Account account;
        try {
            account = UcursosApi.getInstance(context).getAccount();
        } catch (UpasaporteAccountNotPresentException | ImpossibleAndroidException e) {
            //silenced
            return false;
        }
        return isSyncActive(account, authority);
    }

    /**
     * Checks if there is a sync operation running for the given authority
     *
     * @param account   Account
     * @param authority authority
     * @return true if there is a sync operation running
     */
    private static boolean isSyncActive(Account account, String authority) {
        // Uses ContentResolver.getCurrentSyncs, which lists every running sync; the match is on
        // both account and authority.
        return isSyncActiveHoneycomb(account, authority);
    }

    /**
     * Checks if there is a sync operation running for the given authority
     *
     * @param account   Account
     * @param authority authority
     * @return true if there is a sync operation running
     */
    private static boolean isSyncActiveHoneycomb(Account account, String authority) {
        for (SyncInfo syncInfo : ContentResolver.getCurrentSyncs()) {
            if (syncInfo.account.equals(account) && syncInfo.authority.equals(authority)) {
                return true;
            }
        }
        return false;
    }

    public static boolean forceStart(Context context, String authority) {
        return forceStart(context, authority, null);
    }

    /**
     * Force start sync service
     *
     * @param context   Context
     * @param authority authority
     * @param extras    extras
     * @return boolean
     */
    private static boolean forceStart(Context context, String authority, Bundle extras) {
        Account account;
        try {
            account = UcursosApi.getInstance(context).getAccount();
        } catch (UpasaporteAccountNotPresentException | ImpossibleAndroidException e) {
            //silenced
            return false;
        }

        // Does not queue a second request while one is already running; returns false in that case
        // and when there is no account.
        if (SyncAdapterUtilities.isSyncActive(account, authority)) {
            return false;
        }

        if (extras == null) {
            // With no extras given, the request is marked manual and expedited so that it counts
            // as forced.
            extras = new Bundle();
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        }

        ContentResolver.requestSync(account, authority, extras);
        return true;
    }

    /**
     * Sets in SharedPreferences which resources need to have an update
     *
     * @param context   Context
     * @param authority authority to update
     */
    public static void setUpdate(Context context, String authority) {
        if (context == null) return;

        synchronized (updatesLock) {
            // A flag stays set under the authority key until resolveUpdates clears it.
            SharedPreferences.Editor editor = context.getSharedPreferences(UPDATES_PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
            editor.putBoolean(authority, true);
            editor.apply();
        }
    }

    /**
     * Catches all pending updates and executes their sync
     *
     * @param context Context
     */
    public static void resolveUpdates(final Context context) {

        synchronized (updatesLock) {
            SharedPreferences pref = context.getSharedPreferences(UPDATES_PREFERENCES_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();

            Bundle extras = new Bundle();
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);

            // Only the keys in AUTHORITIES are read; a flag set for any other authority is never
            // resolved or cleared.
            for (String authority : AUTHORITIES) {
                if (pref.getBoolean(authority, false)) {
                    forceStart(context, authority, extras);
                    // The flag is cleared even when forceStart skipped the request because a sync
                    // was active or no account exists.
                    editor.remove(authority);
                }
            }

            editor.apply();
        }
    }

    /**
     * Parse json and return an array of ContentValues given a Class model
     *
     * @param context Context
     * @param bytes   byte json representation
     * @param clazz   Class
     * @return ContentValues[]
     */
    public static ContentValues[] jacksonParseJson(final Context context,
                                                   final byte[] bytes,
                                                   final Class<? extends BaseModel> clazz)
            throws AuthenticatorException, UpasaporteSecretTokenExpiredException, UpasaporteAccountNotPresentException, OperationCanceledException, IOException {

        // Returns null, not an empty array, when there is no context or no bytes.
        if (context == null || bytes == null) {
            return null;
        }

        //jackson
        ObjectMapper mapper = new ObjectMapper();
        TypeFactory typeFactory = mapper.getTypeFactory();
        // The bytes must hold a JSON array of clazz objects; a malformed body throws IOException
        // to the caller.
        List<? extends BaseModel> objects = mapper.readValue(bytes, typeFactory.constructCollectionType(List.class, clazz));

        ContentValues[] contentValues = new ContentValues[objects.size()];
        for (int i = 0; i < objects.size(); i++) {
            contentValues[i] = objects.get(i).getContentValues();
        }
        objects.clear();
        return contentValues;
    }

}
