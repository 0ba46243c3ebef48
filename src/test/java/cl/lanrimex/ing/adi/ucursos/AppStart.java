/*
 * Runs the app once against the local server started by TestSupport.setUp and prints what each
 * screen shows. If both the username and password properties are set, it first signs in on
 * UPasaporteAuthenticatorActivity. It then builds MainActivity from a launcher intent and, if an
 * account exists, runs every sync the app asked for. Syncs run in rounds over AUTHORITIES until a
 * round runs none, because one sync can request another. The drawer rows are printed last, once
 * the list has refilled.
 */
package cl.lanrimex.ing.adi.ucursos;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import cl.lanrimex.ing.adi.ucursos.activities.MainActivity;
import cl.lanrimex.ing.adi.ucursos.auth.UPasaporteAuthenticatorActivity;
import cl.lanrimex.ing.adi.ucursos.providers.AuthenticatedEventsContentProvider;
import cl.lanrimex.ing.adi.ucursos.providers.EventsContentProvider;
import cl.lanrimex.ing.adi.ucursos.providers.FeedsContentProvider;
import cl.lanrimex.ing.adi.ucursos.providers.MenuContentProvider;
import cl.lanrimex.ing.adi.ucursos.providers.MenuPendingsContentProvider;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): brings up the stand-in server, creates the application, launches MainActivity as
 * the launcher would and prints what the screen shows. With -Dusername and -Dpassword it signs in through the
 * sign-in screen first. It then plays the sync manager's part: each sync the app requested runs through its adapter.
 * Not part of the test suite (the name matches no test pattern); run it with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /**
     * These authorities are checked in this order in each round. A sync requested during a round
     * is picked up in that same round only if its authority comes later in this list.
     */
    private static final String[] AUTHORITIES = {MenuContentProvider.AUTHORITY, MenuPendingsContentProvider.AUTHORITY,
            FeedsContentProvider.AUTHORITY, EventsContentProvider.AUTHORITY, AuthenticatedEventsContentProvider.AUTHORITY};

    @Test
    public void start() {
        TestSupport.setUp();
        // Both properties are needed; if either one is missing, sign-in is skipped.
        String username = System.getProperty("username"), password = System.getProperty("password");
        if (username != null && password != null) {
            Activity signIn = Robolectric.buildActivity(UPasaporteAuthenticatorActivity.class).setup().get();
            ((TextView) signIn.findViewById(R.id.login_username)).setText(username);
            ((TextView) signIn.findViewById(R.id.login_password)).setText(password);
            signIn.findViewById(R.id.login_sign_in).performClick();
            // Sign-in ends either by finishing the screen or by starting another activity, and the
            // wait covers both. It fails after TestSupport.waitUntil's 15 seconds.
            TestSupport.waitUntil(() -> signIn.isFinishing() || shadowOf(signIn).peekNextStartedActivity() != null);
            print("Inicio de sesión", signIn);
            // This takes the started intent off the queue without launching it; MainActivity is
            // built below from its own launcher intent.
            shadowOf(signIn).getNextStartedActivity();
        }
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(TestSupport.context(), MainActivity.class.getName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // Twenty rounds of 100 ms of main-looper time plus 50 ms of real sleep give about one real
        // second for background results to be posted.
        for (int i = 0; i < 20; i++) { // loaders reload on background threads
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            SystemClock.sleep(50);
        }
        print("Pantalla principal", main);
        // This only peeks, without removing anything, to report which activity MainActivity asked
        // to open, if any.
        Intent next = shadowOf(main).peekNextStartedActivity();
        if (next != null) System.out.println("-> abre " + next.getComponent().getClassName());

        Account[] accounts = AccountManager.get(main).getAccountsByType("cl.lanrimex.ing.adi.ucursos.account");
        // Sync status and periodic syncs are looked up per account, so without one the run ends
        // here.
        if (accounts.length == 0) return;
        // These authorities have already run once. A periodic sync stays registered after it runs,
        // so without this set the loop would find it in every round and never end.
        Set<String> ranPeriodic = new HashSet<>();
        // Whole rounds repeat until one runs nothing. For example, if the menu sync requests a
        // feeds sync, the next round sees syncRequests > 0 for feeds and runs it.
        for (boolean ran = true; ran; ) {
            ran = false;
            for (String authority : AUTHORITIES) {
                ShadowContentResolver.Status status = ShadowContentResolver.getStatus(accounts[0], authority, true);
                // A requested sync, or a periodic one that the system would run once it is added
                if (status.syncRequests > 0 || (!ranPeriodic.contains(authority)
                        && !ContentResolver.getPeriodicSyncs(accounts[0], authority).isEmpty())) {
                    // It is also marked after a requested sync, so its periodic registration does
                    // not run it a second time.
                    ranPeriodic.add(authority);
                    System.out.println("sync " + authority);
                    // runSync sets syncRequests back to 0, so this authority comes up again only
                    // if something requests it anew.
                    TestSupport.runSync(authority, accounts[0], status.syncExtras);
                    ran = true;
                }
            }
        }
        // loaders reload on background threads
        TestSupport.waitUntil(() -> TestSupport.drawerRows(main).size() > 1);
        print("Pantalla principal tras sincronizar", main);
        System.out.println("== Menú lateral\n  " + String.join("\n  ", TestSupport.drawerRows(main)));
    }

    /**
     * Prints a heading with the activity's class name and its title, quoted, when the title is not
     * null. It then prints the visible texts of the window's view tree, one per line.
     */
    private static void print(String title, Activity activity) {
        System.out.println("== " + title + ": " + activity.getClass().getSimpleName()
                + (activity.getTitle() != null ? " \"" + activity.getTitle() + "\"" : ""));
        StringBuilder out = new StringBuilder();
        texts(activity.getWindow().getDecorView(), out);
        System.out.println(out);
    }

    private static void texts(View view, StringBuilder out) {
        // A view that is not VISIBLE is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty texts are left out, and so are fields whose input type has the password variation
        // bit set, so a typed password is not printed. Line breaks become spaces.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0
                && (((TextView) view).getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) == 0)
            out.append("  ").append(((TextView) view).getText().toString().replace('\n', ' ')).append('\n');
        // A list reports its item count, and then its laid-out children are walked like those of
        // any other group.
        if (view instanceof AbsListView) out.append("  [lista ").append(((AbsListView) view).getCount()).append(" filas]\n");
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
    }
}
