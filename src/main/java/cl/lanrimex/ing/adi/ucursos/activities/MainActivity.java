/*
 * Runs the app's main screen: a navigation drawer filled from a menu content provider through a
 * cursor loader, a toolbar with a modules spinner, a floating action button, and a frame whose
 * fragment the director methods choose. Intents at creation and through onNewIntent, drawer taps,
 * long-click popup rows and the button all end in director(url, titulo, canal), which cleans the
 * url and shows a calendar, timeline or web view fragment, or starts another activity. Fragment
 * swaps are not committed at once: changeFragment stores a Runnable that closeLeftDrawer posts
 * after the drawer closes, so director calls them in that order. Local broadcasts stop the swipe
 * spinner and redraw pending counts, and a static running flag decides whether swaps may be
 * committed.
 */
package cl.lanrimex.ing.adi.ucursos.activities;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.widget.ListPopupWindow;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cl.lanrimex.ing.adi.adisnackbarlib.ADISnackbar;
import cl.lanrimex.ing.adi.ucursos.R;
import cl.lanrimex.ing.adi.ucursos.adapters.ChannelLongClickAdapter;
import cl.lanrimex.ing.adi.ucursos.adapters.MenuElementsCursorAdapter;
import cl.lanrimex.ing.adi.ucursos.fragments.CalendarFragment;
import cl.lanrimex.ing.adi.ucursos.fragments.TimelineListFragment;
import cl.lanrimex.ing.adi.ucursos.fragments.WebViewFragment;
import cl.lanrimex.ing.adi.ucursos.gcm.GcmUtilities;
import cl.lanrimex.ing.adi.ucursos.interfaces.ActivityRunningInterface;
import cl.lanrimex.ing.adi.ucursos.interfaces.FragmentTitleInterface;
import cl.lanrimex.ing.adi.ucursos.interfaces.MainActivityInterface;
import cl.lanrimex.ing.adi.ucursos.layouts.CustomSwipeToRefreshLayout;
import cl.lanrimex.ing.adi.ucursos.layouts.HackyDrawerLayout;
import cl.lanrimex.ing.adi.ucursos.layouts.ModulesMenu;
import cl.lanrimex.ing.adi.ucursos.notifications.NotificationHandler;
import cl.lanrimex.ing.adi.ucursos.providers.MenuContentProvider;
import cl.lanrimex.ing.adi.ucursos.syncadapters.FeedsSyncAdapter;
import cl.lanrimex.ing.adi.ucursos.utilities.AnalyticsTracker;
import cl.lanrimex.ing.adi.ucursos.utilities.ApplicationUtilities;
import cl.lanrimex.ing.adi.ucursos.utilities.MessageUtilities;
import cl.lanrimex.ing.adi.ucursos.utilities.NetworkUtilities;
import cl.lanrimex.ing.adi.ucursos.utilities.SyncAdapterUtilities;
import cl.lanrimex.ing.adi.ucursos.utilities.UpdateChecker;
import cl.lanrimex.ing.adi.ucursos_api.UcursosApi;
import cl.lanrimex.ing.adi.ucursos_api.UpasaporteAccountManagerHelper;
import cl.lanrimex.ing.adi.ucursos_api.interfaces.UcursosApiJsonCallback;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.ExpandableStickyListHeadersListView;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class MainActivity extends AppCompatActivity
        implements LoaderManager.LoaderCallbacks<Cursor>,
        ActivityRunningInterface,
        ActivityCompat.OnRequestPermissionsResultCallback,
        CustomSwipeToRefreshLayout.OnRefreshListener,
        MainActivityInterface {

    /**
     * Static, so every instance of this activity shares it; onStart sets it and onStop clears it,
     * and isActivityRunning returns it to decide whether fragment transactions may be committed.
     */
    private static boolean isActive;
    /**
     * Action of the local broadcast the drawer listens for while it is open; receiving it redraws
     * the pending counts.
     */
    public static String PENDING_COUNT_RECEIVER_INTENT = "UCURSOS_PENDINGCOUNTRECEIVERINTENT";
    /**
     * Fragment shown in the main frame. onCreate restores it from saved state, a committed swap
     * replaces it, and a back-stack pop reads it again from the frame. Back presses, the menu key
     * and permission results go to it.
     */
    private FragmentTitleInterface currentFragment;
    private ModulesMenu modules;
    private ExpandableStickyListHeadersListView drawerListView;
    private RelativeLayout drawerRelativeLayout;
    /**
     * Pending fragment swap built by changeFragment. closeLeftDrawer posts it with a 300 ms delay
     * and then clears it, so at most one swap waits and a newer call overwrites one not yet
     * posted.
     */
    private Runnable changeFragmentRunnable;
    private MenuElementsCursorAdapter menuElementsAdapter;
    private LinearLayout emptyDrawerLinearLayout;
    private Toolbar toolbarTop;
    private ActionBarDrawerToggle drawerToggle;
    private HackyDrawerLayout drawerLayout;
    private FloatingActionButton actionButton;
    private CoordinatorLayout coordinatorLayout;
    private ProgressDialog progressDialog;
    private CustomSwipeToRefreshLayout swipe;
    private SyncBroadcastReceiver syncReceiver;
    private BroadcastReceiver pendingCountUpdateReceiver;
    private BroadcastReceiver startDownloadReceiver;
    private BroadcastReceiver finishedDownloadReceiver;
    private BroadcastReceiver cancelDownloadReceiver;
    private ListPopupWindow popupWindow;
    /**
     * Dialogs handed in through putDialog; onStop dismisses all of them and empties the list. It
     * stays null until onCreate assigns it, and putDialog ignores dialogs passed before then.
     */
    private List<AppCompatDialog> dialogs;
    /**
     * Set by a pull-to-refresh so that the next loader result shows the drawer list even when the
     * cursor is empty; that one result clears it.
     */
    private boolean forceReload = false;

    /**
     * Builds the intent other screens use to return here. CLEAR_TOP with SINGLE_TOP reuses a
     * running instance, which gets the intent in onNewIntent and routes it through director.
     */
    public static Intent getNewActivityIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * Shows a title with no subtitle and hides the modules spinner; a null title changes nothing.
     * The toolbar check covers calls made before onCreate assigns it.
     */
    public void setTitle(String title) {
        if (title == null)
            return;
        if (toolbarTop != null) {
            toolbarTop.setTitle(title);
            toolbarTop.setSubtitle(null);
        }
        modules.hide();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The fragment is saved under "currentFragment" only when it is attached, because the
        // fragment manager can store only added fragments; onCreate reads the same key back.
        Fragment current = (Fragment) currentFragment;
        if (currentFragment != null && current.isAdded()) {
            getSupportFragmentManager().putFragment(outState, "currentFragment", (Fragment) currentFragment);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restoring the reference before anything else lets director(getIntent()) further down see
        // a shown fragment and skip resetting to the timeline when the intent carries neither url
        // nor channel.
        if (savedInstanceState != null) {
            currentFragment = (FragmentTitleInterface) getSupportFragmentManager().getFragment(savedInstanceState, "currentFragment");
        }

        setTheme(R.style.AppTheme_NoActionBar);
        setContentView(R.layout.activity_main_coordinator);
        toolbarTop = (Toolbar) findViewById(R.id.toolbar_main_activity_top);
        setSupportActionBar(toolbarTop);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        ModulesMenu.CustomSpinner spinner = (ModulesMenu.CustomSpinner) findViewById(R.id.spinner_toolbar_main_activity_top);
        this.modules = new ModulesMenu(this, spinner);

        this.drawerRelativeLayout = findViewById(R.id.fragment_left_drawer_main_relative_layout);

        // The adapter starts with no cursor; onLoadFinished swaps in the menu rows once the loader
        // started below delivers them.
        this.menuElementsAdapter = new MenuElementsCursorAdapter(this, null, true);

        this.emptyDrawerLinearLayout = findViewById(R.id.drawer_menu_empty);

        this.drawerListView = findViewById(R.id.main_activity_drawer_list_view);

        this.drawerListView.setAdapter(this.menuElementsAdapter);
        this.drawerListView.setOnItemClickListener(new DrawerClickListener());
        this.drawerListView.setOnItemLongClickListener(new DrawerLongClickListener());
        this.drawerListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Tapping a sticky section header toggles that section between collapsed and expanded;
        // long presses on headers are left unhandled.
        this.drawerListView.setOnHeaderClickListener(new StickyListHeadersListView.OnHeaderClickListener() {
            @Override
            public void onHeaderClick(StickyListHeadersListView l, View header, int itemPosition, long headerId, boolean currentlySticky) {
                if (drawerListView.isHeaderCollapsed(headerId))
                    drawerListView.expand(headerId);
                else
                    drawerListView.collapse(headerId);
            }

            public boolean onHeaderLongClick(StickyListHeadersListView l, View header, int itemPosition, long headerId, boolean currentlySticky) {
                return false;
            }
        });

        this.swipe = (CustomSwipeToRefreshLayout) this.findViewById(R.id.drawer_swipe_container);
        this.swipe.setOnRefreshListener(this);

        this.syncReceiver = new SyncBroadcastReceiver();

        // Loader id 0 queries the menu provider, and its results arrive in onLoadFinished.
        getSupportLoaderManager().initLoader(0, null, this);

        this.drawerLayout = (HackyDrawerLayout) this.findViewById(R.id.main_activity_drawerlayout);
        // The toggle is built after drawerLayout is assigned, because its constructor passes that
        // field to ActionBarDrawerToggle.
        this.drawerToggle = new MainMenuDrawerToggle(toolbarTop);
        this.drawerLayout.addDrawerListener(this.drawerToggle);

        this.actionButton = (FloatingActionButton) findViewById(R.id.fab);
        this.coordinatorLayout = (CoordinatorLayout) findViewById(R.id.main_coordinator);

        // Routing runs only after the spinner, drawer list, drawer layout and action button are
        // assigned, since director touches all of them; it also closes the drawer, which posts the
        // swap it queued.
        director(getIntent());

        // Chequear sincronización de feeds
        FeedsSyncAdapter.periodicChecks(this);

        this.dialogs = new ArrayList<>();
        // Registered only while the drawer is open (see MainMenuDrawerToggle), and at the latest
        // unregistered in onDestroy, so pending counts are refreshed only when the drawer can show
        // them.
        this.pendingCountUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                MainActivity.this.menuElementsAdapter.notifyDataSetChanged();
                MainActivity.this.drawerLayout.invalidate();
            }
        };

        // Cancelar la periodicidad
        SyncAdapterUtilities.cancelPeriodicity(this.getApplicationContext());

        // Chequear sincronización de eventos
        SyncAdapterUtilities.checkEventsPeriodicity(this.getApplicationContext());

        // Chequear sincronización de eventos si el usuario está autenticado
        SyncAdapterUtilities.checkAuthenticatedEventsPeriodicity(this.getApplicationContext());

        // Chequear sincronización de GCM
        GcmUtilities.checkTokenSynced(this.getApplicationContext());
    }

    @Override
    public void onStart() {
        super.onStart();
        isActive = true;
        NotificationHandler.createNotificationChannel(this);
        AnalyticsTracker.getInstance(this.getApplicationContext()).sendScreenView(this);
    }

    @Override
    public void onStop() {
        // The flag is cleared before the dialogs are dismissed; from here on a queued swap is
        // dropped if a fragment is already shown.
        isActive = false;
        dismissDialogs();
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        UpdateChecker.getInstance().check(this);
        ApplicationUtilities.secureActivity(this);
        SyncAdapterUtilities.resolveUpdates(this);
        ((NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // Every notification posted by the app is cancelled whenever this screen resumes. The
        // sync-finished receiver is registered only between onResume and onPause, so a sync that
        // ends while the screen is paused does not reach it.
        LocalBroadcastManager.getInstance(this).registerReceiver(syncReceiver, new IntentFilter("SYNCADAPTER_MENU_SYNC_FINISHED"));
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(syncReceiver);
        } catch (IllegalArgumentException e) {
            // Prevent unregister never registered receiver
        }

    }

    @Override
    public void onDestroy() {
        // The drawer may still be open, with the pending-count receiver registered
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pendingCountUpdateReceiver);
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A reused instance routes the new intent like a fresh start and then resolves pending
        // sync updates.
        director(intent);
        SyncAdapterUtilities.resolveUpdates(this);
    }

    /**
     * Closes the drawer and, if changeFragment queued a swap, posts it 300 ms later on the
     * drawer's message queue so the closing animation can run first. Clearing the field keeps the
     * same swap from being posted twice.
     */
    private void closeLeftDrawer() {
        if (this.drawerLayout != null && this.drawerRelativeLayout != null) {
            this.drawerLayout.closeDrawer(this.drawerRelativeLayout);
            if (this.changeFragmentRunnable != null) {
                // Si hay que cambiar de fragmentRunnable, tener un pequeño tiempo para que se cierre el menú
                this.drawerLayout.postDelayed(this.changeFragmentRunnable, 300);
                this.changeFragmentRunnable = null;
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            closeLeftDrawer();
        } else  {
            // A fragment that handles back itself ends all further handling.
            if (currentFragment != null && currentFragment.customBackPressed()) {
                return;
            }
            FragmentManager manager = getSupportFragmentManager();
            int backstackElements = manager.getBackStackEntryCount();

            // popBackStackImmediate pops synchronously, so the frame already holds the restored
            // fragment when it is read. Example: timeline, then webview_x.y; back pops to the
            // timeline and currentFragment points at it again. With an empty stack the default
            // handling finishes the activity.
            if (backstackElements > 0) {
                manager.popBackStackImmediate();

                // El fragment anterior es el que queda en el marco, también la primera página, que no está en la pila
                Fragment fragment = manager.findFragmentById(R.id.main_activity_frame);
                if (fragment != null) {
                    currentFragment = (FragmentTitleInterface) fragment;
                }
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only a menu key press is intercepted. The current fragment decides whether it was
        // consumed, and with no fragment false is returned without the default handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch ( keyCode ) {
                case KeyEvent.KEYCODE_MENU:
                    return currentFragment != null && currentFragment.onKeyDownMenu();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The provider's whole content uri is queried with no projection, selection or sort order,
        // so every row the provider returns appears in the drawer.
        Uri.Builder builder = MenuContentProvider.CONTENT_URI.buildUpon();
        return new CursorLoader(MainActivity.this, builder.build(), null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        this.menuElementsAdapter.changeCursor(data);
        // Example: a pull-to-refresh that brings zero rows still shows the empty list instead of
        // the empty-state view, because onRefresh set forceReload; a later ordinary load with zero
        // rows shows the empty-state view.
        if ((data != null && data.getCount() > 0) || this.forceReload) {
            drawerListView.setVisibility(View.VISIBLE);
            emptyDrawerLinearLayout.setVisibility(View.INVISIBLE);
        } else {
            drawerListView.setVisibility(View.INVISIBLE);
            emptyDrawerLinearLayout.setVisibility(View.VISIBLE);
        }
        this.forceReload = false;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Dropping the cursor keeps the adapter from reading a cursor the loader is about to
        // close.
        this.menuElementsAdapter.changeCursor(null);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar home/up action should open or close the drawer.
        if (item.getItemId() == android.R.id.home) {
            if (drawerLayout.isDrawerOpen(this.drawerRelativeLayout)) {
                drawerLayout.closeDrawer(this.drawerRelativeLayout);
            } else {
                drawerLayout.openDrawer(this.drawerRelativeLayout);
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * When using the ActionBarDrawerToggle, you must call it during
     * onPostCreate() and onConfigurationChanged()...
     */

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The resources take the new configuration with the system display metrics before super
        // and the toggle react to the change.
        Resources resources = this.getResources();
        resources.updateConfiguration(newConfig, Resources.getSystem().getDisplayMetrics());
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * The View parameter lets a layout wire this method as a click handler.
     */
    public void startChannelsSettingsActivity(View v) {
        Intent i = ChannelsSettingsActivity.getNewActivityIntent(this);
        startActivity(i);
    }

    /**
     * Forces a sync of the menu-elements authority and keeps the swipe spinner on only if that
     * sync started. The pending-counts authority is synced too, but its result does not touch the
     * spinner, which SyncBroadcastReceiver stops when the finished broadcast arrives.
     */
    public void reloadDrawerMenuData(View v) {

        String authority = "cl.lanrimex.ing.adi.ucursos.providers.menuelements";
        boolean executed = SyncAdapterUtilities.forceStart(this.getApplicationContext(), authority);
        this.swipe.setRefreshing(executed);
        String pendingAuthority = "cl.lanrimex.ing.adi.ucursos.providers.menuelementspendingcounts";
        SyncAdapterUtilities.forceStart(this.getApplicationContext(), pendingAuthority);
    }

    @Override
    public boolean onKeyDownMenu() {
        return modules.onKeyDownMenu();
    }

    @Override
    public void menu(String usuario) {
        modules.updateUsuario(usuario);
    }

    /**
     * Shows the modules spinner with the given entries and subtitle only when the array has at
     * least one element; a null or empty array hides it.
     */
    @Override
    public void menu(JSONArray menu, String tipo, String nombre) {
        if (menu != null && menu.length() > 0) {
            modules.setSubtitle(nombre);
            modules.update(menu, tipo);
        } else {
            modules.hide();
        }
    }

    /**
     * True when the drawer list has no children or its first visible child's top is not above the
     * list's top edge.
     */
    @Override
    public boolean onTop() {
        return this.drawerListView.getChildCount() == 0 || this.drawerListView.getChildAt(0).getTop() >= 0;
    }

    @Override
    public void onRefresh() {
        // Offline, the spinner stops at once and no sync starts. Online, forceReload makes the
        // next load show the list even if it is empty.
        if (!NetworkUtilities.isConnected(this)) {
            this.swipe.setRefreshing(false);
        } else {
            this.forceReload = true;
            reloadDrawerMenuData(null);
        }
    }

    /**
     * Stops the swipe spinner when a menu sync-finished broadcast arrives; it is registered only
     * while the activity is resumed.
     */
    private class SyncBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            MainActivity.this.swipe.setRefreshing(false);
        }
    }

    private class DrawerClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // getItem moves the adapter's cursor to the tapped row, so url, channel and title are
            // read from that row and passed to director.
            Cursor item = (Cursor) MainActivity.this.menuElementsAdapter.getItem(position);
            String url = item.getString(item.getColumnIndex("url"));
            String channel = item.getString(item.getColumnIndex("channel"));
            String title = item.getString(item.getColumnIndex("title"));
            MainActivity.this.director(url, title, channel);
        }
    }

    /**
     * Adds one popup row. The count and channel are stored as strings, so a null channel becomes
     * the text "null".
     */
    private void addItemOnLongClickMenu (ArrayList<HashMap<String,Object>> data, String title, String icon, int pending, String channel) {

        HashMap<String, Object> map;
        map = new HashMap<>();
        map.put(ChannelLongClickAdapter.TITLE, title);
        map.put(ChannelLongClickAdapter.ICON, icon);
        map.put(ChannelLongClickAdapter.COUNT, pending + "");
        map.put(ChannelLongClickAdapter.CHANNEL, channel + "");
        data.add(map);
    }

    /**
     * Builds a modal list popup anchored to the long-pressed row and shifted right by a tenth of
     * its width (a 400 px row gives 40 px), vibrates once for 100 ms without repeating, and shows
     * it. The popup is kept in popupWindow so drawer state changes and row taps can dismiss it.
     */
    private void showLongClickMenuList(ArrayList<HashMap<String, Object>> mData, View v) {

        ChannelLongClickAdapter adapter;
        adapter = new ChannelLongClickAdapter(v.getContext(), mData);
        popupWindow = new ListPopupWindow(getApplicationContext());
        popupWindow.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.popup_shadow));
        popupWindow.setAdapter(adapter);
        popupWindow.setOnItemClickListener(new LongClickMenuListener(mData));
        popupWindow.setModal(true);
        popupWindow.setAnchorView(v);
        int width = v.getWidth(); // View from listener
        popupWindow.setHorizontalOffset(width / 10);

        Vibrator vibrator = (Vibrator)getSystemService(MainActivity.VIBRATOR_SERVICE);
        vibrator.vibrate(new long[] { 0, 100, 0 }, -1);

        popupWindow.show();
    }

    private class DrawerLongClickListener implements AdapterView.OnItemLongClickListener {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

            ArrayList<HashMap<String,Object>> mData = new ArrayList<>();

            Cursor item = (Cursor) MainActivity.this.menuElementsAdapter.getItem(position);
            String channel = item.getString(item.getColumnIndex("channel"));

            // Channels with exactly three dot-separated parts, such as a.b.c, get no popup, and
            // the long press is left unhandled.
            if (channel.split("\\.").length == 3) {
                return false;
            }

            // Pending counts come from the "pendings" preference, a JSON object keyed by channel.
            // Inside the entry for this channel, each key except "total" maps to an object with a
            // count "n", an icon "i" and a title "t", and becomes one popup row whose channel is
            // that key.
            SharedPreferences sharedPreferences = MainActivity.this.getActivity().getSharedPreferences(MainActivity.this.getActivity().getString(R.string.preferences_key_modules_count), Context.MODE_PRIVATE);

            try {
                JSONObject formats = new JSONObject(sharedPreferences.getString("pendings", ""));
                formats = formats.getJSONObject(channel);
                Iterator<String> keys = formats.keys();

                while(keys.hasNext()) {
                    String key = keys.next();
                    if (key.equals("total")) {
                        continue;
                    }
                    JSONObject jobject = formats.getJSONObject(key);
                    int number = jobject.getInt("n");
                    String icon = jobject.getString("i");
                    String title = jobject.getString("t");
                    addItemOnLongClickMenu(mData, title, icon, number, key);
                }

                // With no rows, or when the stored data is missing or not of that shape and the
                // exception is swallowed, false is returned so the long press falls through.
                if (mData.size() > 0) {
                    MainActivity.this.showLongClickMenuList(mData, view);
                    return true;
                }
            } catch (Exception e){
                // Nothing to do
            }
            return false;
        }
    }

    /**
     * Handles taps in the long-click popup and holds the same row list its adapter shows.
     */
    private class LongClickMenuListener implements AdapterView.OnItemClickListener {
        private ArrayList<HashMap<String, Object>> mData;

        public LongClickMenuListener(ArrayList<HashMap<String, Object>> mData){
            this.mData = mData;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // A position equal to the row count is one past the last data row. For it, a single
            // GET request lists every row's channel, each followed by a comma, so rows a.b and c.d
            // give a query ending in canal=a.b,c.d, and a reply status of "1" re-syncs the pending
            // counts. The popup is dismissed without waiting for the reply.
            if ( position == this.mData.size()) {
                String mults = "/usuario/_/mis_canales/leer?canal=", nots;
                for(HashMap<String, Object> element : this.mData) {
                    nots = (String) element.get(ChannelLongClickAdapter.CHANNEL);
                    mults += nots + ",";
                }

                // Make Request
                UcursosApi.getInstance(parent.getContext()).makeGetRequest(mults).asyncExecute(new UcursosApiJsonCallback(parent.getContext()){
                    @Override
                    public void onUcursosApiSuccess(Object jsonObject) {
                        String status = ((JSONObject) jsonObject).optString("status");
                        if (status.equals("1")) {
                            // Force update
                            SyncAdapterUtilities.forceStart(MainActivity.this.getApplicationContext(), "cl.lanrimex.ing.adi.ucursos.providers.menuelementspendingcounts");
                        }
                    }
                });
                MainActivity.this.popupWindow.dismiss();
            } else {
                // A data row opens its dotted channel as a path: x.y becomes the url x/y, while
                // the dotted form stays the channel passed to director.
                HashMap<String, Object> selected = mData.get(position);
                String title = (String)selected.get(ChannelLongClickAdapter.TITLE);
                String channel = (String)selected.get(ChannelLongClickAdapter.CHANNEL);
                channel = channel.replace(".", "/");
                MainActivity.this.director(channel, title, (String)selected.get(ChannelLongClickAdapter.CHANNEL));
            }
        }
    }

    /**
     * Drawer toggle that also manages the pending-count receiver, dismisses the long-click popup
     * on any drawer state change, and refreshes the options menu on open and close.
     */
    private class MainMenuDrawerToggle extends ActionBarDrawerToggle {

        public MainMenuDrawerToggle(Toolbar toolbarTop) {
            super(MainActivity.this, MainActivity.this.drawerLayout, toolbarTop, R.string.drawer_open, R.string.drawer_close);
        }

        /**
         * The receiver is registered here and unregistered in onDrawerClosed, or in onDestroy when
         * the activity goes with the drawer open; each open also forces a pending-count sync.
         */
        @Override
        public void onDrawerOpened(View drawerView) {
            LocalBroadcastManager.getInstance(MainActivity.this).registerReceiver(pendingCountUpdateReceiver, new IntentFilter(MainActivity.PENDING_COUNT_RECEIVER_INTENT));
            SyncAdapterUtilities.forceStart(MainActivity.this.getApplicationContext(), "cl.lanrimex.ing.adi.ucursos.providers.menuelementspendingcounts");
            MainActivity.this.supportInvalidateOptionsMenu();
        }

        @Override
        public void onDrawerStateChanged(int newState) {
            super.onDrawerStateChanged(newState);
            if (MainActivity.this.popupWindow != null && MainActivity.this.popupWindow.isShowing()) {
                MainActivity.this.popupWindow.dismiss();
            }
        }

        @Override
        public void onDrawerClosed(View drawerView) {
            MainActivity.this.supportInvalidateOptionsMenu();
            LocalBroadcastManager.getInstance(MainActivity.this).unregisterReceiver(pendingCountUpdateReceiver);
        }
    }

    @Override
    public void director(Intent i) {
        // The activity's intent is cleared first, so getIntent no longer returns the intent being
        // handled here.
        setIntent(null);
        if (i == null) {
            director();
            return;
        }
        String url = null;
        // The url comes from the intent's data uri when there is one, otherwise from the "u"
        // extra; the channel and title come from the "c" and "t" extras.
        if (i.getData() != null) {
            url = i.getDataString();
        } else {
            url = i.getStringExtra("u");
        }
        String canal = i.getStringExtra("c"),
               titulo = i.getStringExtra("t");

        // With neither url nor channel, an activity already showing a fragment stays as it is;
        // otherwise the empty url leads to the timeline. A missing channel becomes "webview",
        // which matches no special branch, so a nonempty url alone opens in the web view.
        if (url == null && canal == null) {
            if (currentFragment != null)
                return;
            url = "";
        }
        if (canal == null)
            canal = "webview";
        this.director(url, titulo, canal);
    }

    /**
     * Routes with an empty url, title and channel, which ends in the timeline and an empty toolbar
     * title.
     */
    public void director() {
        this.director("", "", "");
    }

    @Override
    public void director(String url) {
        this.director(url, "", "");
    }

    /**
     * Any title except null or "Preferencias" replaces the toolbar title. Null url and channel
     * become empty strings; then either fixed site prefix is removed from the start of the url,
     * along with every "m=0", "m=2" or "m=3" text, so the first prefix followed by x/y?m=2&z=1
     * becomes x/y?&z=1 before matching.
     */
    @Override
    public void director(String url, String titulo, String canal) {
        if (url == null) {
            url = "";
        }
        if (titulo != null && !titulo.equals("Preferencias")) {
            toolbarTop.setTitle(titulo);
        }
        if (canal == null) {
            canal = "";
        }
        // Limpiar url de rutas
        url = url.replaceAll("^" + Pattern.quote("https://www.u-cursos.cl/"), "")
                 .replaceAll("^" + Pattern.quote("https://ucursos.lanrimex.cl/"), "")
                 .replaceAll("m=[023]", "");
        // Branches are tested in order, and this first one looks only at the channel:
        // usuario.<anything>.horario opens the calendar even when the url is empty.
        if (canal.matches("usuario\\..+\\.horario")) {
            this.changeFragment(new CalendarFragment(), "calendar " + canal);
        }  else if (canal.equals("ucursos.attendance")) {
            // Attendance opens its own activity for a result; onActivityResult refreshes a shown
            // web view when it returns.
            Intent intent = AttendanceActivity.getNewActivityIntent(this, "https://www.u-cursos.cl/" + url);
            this.startActivityForResult(intent, AttendanceActivity.RESULT_CODE);
        } else if (canal.equals("ucursos.preferencias")) {
            this.startActivity(PreferencesActivity.getNewActivityIntent(this));
        } else if (canal.matches("usuario\\..+\\.mis_canales")
                  || url.equals("")
                  || url.equals("/")) {
            // The timeline is swapped in only when the shown fragment's tag is not already
            // "timeline", so a second timeline is never stacked on the first.
            FragmentTitleInterface lastFragment = currentFragment;
            String currentTag = lastFragment == null ? null : lastFragment.getCurrentTag();
            if (!"timeline".equals(currentTag))
                this.changeFragment(new TimelineListFragment(), "timeline");
        } else if (canal.equals("ucursos.salir")) {
            // Logout asks for confirmation first; nothing changes unless the positive button is
            // pressed.
            MessageUtilities.showDialog(this, this.getString(R.string.log_out), this.getString(R.string.log_out_confirm), this.getString(R.string.log_out_confirm_positive),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Logging out unregisters the push key (its request needs the account's
                        // token), removes the account and recreates the activity, which then opens
                        // with no account.
                        GcmUtilities.unregisterKey(MainActivity.this);
                        UpasaporteAccountManagerHelper.removeAccount(getApplicationContext());
                        recreate();
                    }
                }
            );
        } else {
            // Every other channel opens the cleaned url under the site prefix in a web view tagged
            // "webview_" plus the channel, so channel x.y gives the tag webview_x.y.
            modules.hide();
            WebViewFragment webViewFragment = new WebViewFragment().setAttributes("https://www.u-cursos.cl/" + url, canal, false);
            this.changeFragment(webViewFragment, "webview_" + canal);
        }

        // Whatever branch ran, the spinner and drawer close here, and closing the drawer is what
        // posts a swap queued by changeFragment above.
        this.modules.closeSpinner();

        this.closeLeftDrawer();

        // Clears the drawer's checked row and the button's listener, then hides the button on the
        // UI thread; a fragment that wants the button calls setupFAB after this.
        this.drawerListView.setItemChecked(-1, true);
        this.actionButton.setOnClickListener(null);
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MainActivity.this.actionButton.hide();
            }
        });
    }

    /**
     * Queues a transaction that puts the given fragment in the frame under tag, without running
     * it; it runs only when closeLeftDrawer posts it. When the activity is running, pending
     * transactions are flushed first so earlier ones finish before this one is queued.
     */
    private void changeFragment(final FragmentTitleInterface fragment, final String tag) {
        if (this.isActivityRunning() && ! this.isFinishing()) {
            try {
                this.getSupportFragmentManager().executePendingTransactions();
            } catch (Exception e) {
                // fira cuando se está en medio de cambio de fragments
            }
        }

        // The tag is read now, not when the runnable runs. With no fragment it equals the new tag,
        // so the first fragment never enters the back stack; going from timeline to webview_x.y
        // adds webview_x.y, while replacing webview_x.y with webview_x.y does not.
        final String currentTag = currentFragment == null ? tag : currentFragment.getCurrentTag();

        this.changeFragmentRunnable = new Runnable() {
            @Override
            public void run() {
                // Once a fragment is shown, a swap that runs while the activity is stopped or
                // finishing is dropped; the first fragment is still attempted so the frame can be
                // filled.
                if (currentFragment != null && (!MainActivity.this.isActivityRunning() || MainActivity.this.isFinishing()))
                    return;

                FragmentManager fm = MainActivity.this.getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.main_activity_frame, (Fragment) fragment, tag);
                if (!currentTag.equals(tag)) {
                    ft.addToBackStack(tag);
                }
                if (currentFragment == null || MainActivity.this.isActivityRunning() && ! MainActivity.this.isFinishing())
                    try {
                        // Committing with allowed state loss avoids an exception after the state
                        // was saved; currentFragment changes only when the commit returns
                        // normally.
                        ft.commitAllowingStateLoss();
                        currentFragment = fragment;
                    } catch (IllegalStateException e) {
                    }
            }
        };
    }

    @Override
    public boolean isActivityRunning() {
        return isActive;
    }

    @Override
    public void putDialog(AppCompatDialog d) {
        if (this.dialogs == null)
            return;
        this.dialogs.add(d);
    }

    /**
     * Dismisses every registered dialog, skipping null entries, and empties the list so no dialog
     * is dismissed twice.
     */
    @Override
    public void dismissDialogs() {
        if (this.dialogs == null)
            return;
        for (AppCompatDialog dialog : this.dialogs) {
            if (dialog == null) continue;
            dialog.dismiss();
        }
        this.dialogs.clear();
    }

    @Override
    public void showFAB() {
        // The button is shown only after setupFAB gave it a click listener; director and cleanFAB
        // remove that listener, so showFAB after them does nothing.
        if (! this.actionButton.hasOnClickListeners()) return;
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MainActivity.this.actionButton.show();
            }
        });
    }

    @Override
    public void hideFAB() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MainActivity.this.actionButton.hide();
            }
        });
    }

    @Override
    public void cleanFAB() {
        this.actionButton.setOnClickListener(null);
    }

    @Override
    public void setupFAB(final String url) {
        // On click the given url goes through director when a connection is available; offline, an
        // error snackbar appears in the coordinator layout instead.
        this.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetworkUtilities.isConnected(MainActivity.this.getActivity()))
                    director(url);
                else
                    ADISnackbar.snackbar(MainActivity.this.getString(R.string.api_error_no_network_connection), ADISnackbar.Type.ERROR, coordinatorLayout, MainActivity.this.getApplicationContext());
            }
        });
        this.showFAB();
    }

    /**
     * Requests only the permissions not yet granted and returns true when it made a request, so
     * the caller waits for onRequestPermissionsResult; false means every permission was already
     * granted or the array was empty.
     */
    @Override
    public boolean hasToRequestPermission(int requestCode, String[] permissions) {
        List<String> permissionNotGranted = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
                permissionNotGranted.add(permission);
        }
        if (permissionNotGranted.size() > 0) {
            ActivityCompat.requestPermissions(this, permissionNotGranted.toArray(new String[permissionNotGranted.size()]), requestCode);
            return true;
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results go to the current fragment; with none, they are dropped.
        if (this.currentFragment == null) return;
        this.currentFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the attendance request code triggers a refresh, and only when a web view fragment
        // is shown.
        if (AttendanceActivity.RESULT_CODE == requestCode) {
            if (this.currentFragment instanceof WebViewFragment) {
                ((WebViewFragment) this.currentFragment).onRefresh();
            }
        }
    }

    @Override
    public Activity getActivity() {
        return this;
    }
}
