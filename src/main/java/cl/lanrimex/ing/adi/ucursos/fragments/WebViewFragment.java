/*
 * Shows site pages in a WebView and links them to the host activity. Pages send their menus, login
 * state and actions through a JavaScript object, and the fragment turns these into the drawer
 * menu, options menu items, a floating action button, and share, subscribe, favorite, download and
 * upload actions. setAttributes must run before the view is created, because onCreateView renews
 * the access token and then loads the stored URL. After each load, onPageFinished injects a script
 * that hands the page's data to processPostLoading, which renews the session and reloads when the
 * page is signed out. Downloads go through the system DownloadManager, and a receiver registered
 * between onResume and onPause opens each completed file.
 */
package cl.lanrimex.ing.adi.ucursos.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import cl.lanrimex.ing.adi.adisnackbarlib.ADISnackbar;
import cl.lanrimex.ing.adi.ucursos.R;
import cl.lanrimex.ing.adi.ucursos.activities.AttendanceActivity;
import cl.lanrimex.ing.adi.ucursos.activities.MainActivity;
import cl.lanrimex.ing.adi.ucursos.enums.ScrollState;
import cl.lanrimex.ing.adi.ucursos.interfaces.ActivityRunningInterface;
import cl.lanrimex.ing.adi.ucursos.interfaces.FragmentTitleInterface;
import cl.lanrimex.ing.adi.ucursos.interfaces.MainActivityInterface;
import cl.lanrimex.ing.adi.ucursos.interfaces.ObservableScrollViewCallbacks;
import cl.lanrimex.ing.adi.ucursos.layouts.CustomSwipeToRefreshLayout;
import cl.lanrimex.ing.adi.ucursos.models.Feed;
import cl.lanrimex.ing.adi.ucursos.utilities.AnalyticsTracker;
import cl.lanrimex.ing.adi.ucursos.utilities.ApplicationUtilities;
import cl.lanrimex.ing.adi.ucursos.utilities.CrashUtilities;
import cl.lanrimex.ing.adi.ucursos.utilities.MessageUtilities;
import cl.lanrimex.ing.adi.ucursos.utilities.NetworkUtilities;
import cl.lanrimex.ing.adi.ucursos.webviews.ObservableWebView;
import cl.lanrimex.ing.adi.ucursos_api.UcursosApi;
import cl.lanrimex.ing.adi.ucursos_api.UcursosError;
import cl.lanrimex.ing.adi.ucursos_api.interfaces.UcursosApiCallback;
import cl.lanrimex.ing.adi.ucursos_api.interfaces.UcursosApiJsonCallback;
import cl.lanrimex.ing.adi.ucursos_api.interfaces.UpasaporteAccessTokenCallback;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment to display a WebView to the user
 */
public class WebViewFragment extends Fragment implements FragmentTitleInterface, CustomSwipeToRefreshLayout.OnRefreshListener {

    /**
     * Set whenever a load is started by this code or by the client's onPageStarted, and cleared by
     * onPageFinished, so the page-data script is injected once per started load.
     */
    private boolean page_started = false;
    /**
     * HTML of the offline page, read from the assets in onCreate; it stays empty if the asset
     * can't be read.
     */
    private String error_page = "";
    /**
     * Channel id of the current page, set through setAttributes and updated from each signed-in
     * page's "c" value; subscribe, favorite and feed marking do nothing while it is empty.
     */
    private String lastChannelId = "";
    private boolean lightweight = false;
    /**
     * Counts session renewals triggered by signed-out pages since the last signed-in page;
     * processPostLoading reloads only while it is at most 1.
     */
    private int loading;

    /**
     * URL loaded once the access token is renewed; it is kept across state saves but does not
     * follow the user's navigation, for which getUrl is used.
     */
    private String currentUrl;
    private ObservableWebView webview;
    private WebSettings webSettings;
    /**
     * Kept so the completion receiver can clear the listener's download tracking.
     */
    private CustomDownloadListener downloadListener;
    /**
     * Kept so upload() can hand picked files to the client.
     */
    private CustomWebViewClient webviewclient;
    private CustomSwipeToRefreshLayout swipe;
    private Animation animateOutTop, animateInTop;
    private FloatingActionButton scrollUpButton;

    /**
     * Secondary menu items sent by the page through actions(); written on the JavaScript thread
     * and read on the UI thread, so every access holds webViewMenuItemsLock.
     */
    private List<JSONObject> webViewMenuItems;
    private final Object webViewMenuItemsLock = new Object();
    private BroadcastReceiver finishedDownloadReceiver;
    /**
     * Download work waiting for the storage permission answer; onRequestPermissionsResult runs it
     * when the permission is granted.
     */
    private Runnable pendingRunnable;

    /**
     * Single-file callback from the openFileChooser methods or from upload(); onActivityResult
     * answers it and then clears it.
     */
    private ValueCallback<Uri> inputFile;
    /**
     * Multi-file callback from onShowFileChooser; it is answered and cleared together with
     * inputFile.
     */
    private ValueCallback<Uri[]> inputFileMulti;

    public WebViewFragment() {
    }

    /**
     * Stores the page to load, its channel id and the lightweight flag, and returns this for
     * chaining; call it before the view is created, since onCreateView reads all three.
     */
    public WebViewFragment setAttributes(String url, String id_canal, boolean lightweight) {
        this.currentUrl = url;
        this.lastChannelId = id_canal;
        this.lightweight = lightweight;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the URL, channel id and counters across configuration
        // changes.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        this.animateInTop = AnimationUtils.loadAnimation(this.getActivity(), R.anim.abc_slide_in_top);
        this.animateOutTop = AnimationUtils.loadAnimation(this.getActivity(), R.anim.abc_slide_out_top);

        try {
            // The offline page is read once here and reused by onReceivedError; a read failure is
            // reported and leaves the page empty.
            InputStream fileStreamError = this.getActivity().getAssets().open("webview_views/noconnection.html");
            this.error_page = IOUtils.toString(fileStreamError, "UTF-8");
            fileStreamError.close();

            int nightModeFlags =
                    getResources().getConfiguration().uiMode &
                            Configuration.UI_MODE_NIGHT_MASK;
            // In night mode the image name is swapped for its dark variant by a plain text
            // replace, so every occurrence of that name in the page changes.
            if (nightModeFlags == Configuration.UI_MODE_NIGHT_YES)
                this.error_page = this.error_page.replace("noconnection.png", "noconnection_dark.png");
        } catch (IOException ex) {
            CrashUtilities.report(ex);
        }
    }

    @SuppressLint("InlinedApi")
    public void fileChooser(ValueCallback<Uri> filePathCallback) {
        this.inputFile = filePathCallback;
        Intent chooserIntent;
        Intent getContentIntent;

        getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
        getContentIntent.addCategory(Intent.CATEGORY_OPENABLE);
        getContentIntent.setType("*/*");
        chooserIntent = Intent.createChooser(getContentIntent, this.getActivity().getString(R.string.webview_file_chooser));
        startActivityForResult(chooserIntent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both callbacks get the picked file, each in its own form; only one that was set is
        // called.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            Uri result = data.getData();
            Uri [] results = { result };
            if(this.inputFile != null)
                this.inputFile.onReceiveValue(result);
            if(this.inputFileMulti != null)
                this.inputFileMulti.onReceiveValue(results);
        } else if(resultCode == Activity.RESULT_CANCELED) {
            // Cancelling hands null to the waiting callback, so the page learns that no file was
            // chosen.
            if(this.inputFile != null)
                this.inputFile.onReceiveValue(null);
            if(this.inputFileMulti != null)
                this.inputFileMulti.onReceiveValue(null);
        }

        // Both callbacks are cleared whatever the result, so each request is answered at most
        // once.
        this.inputFile = null;
        this.inputFileMulti = null;
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_webview, container, false);
        this.webview = rootView.findViewById(R.id.inner_webview);

        // Configure WebView
        this.webSettings = this.webview.getSettings();
        // The user agent comes from ApplicationUtilities, built from the current settings and the
        // activity.
        webSettings.setUserAgentString(ApplicationUtilities.getUserAgent(this.webSettings, getActivity()));
        webSettings.setJavaScriptEnabled(true);
        webSettings.setMinimumFontSize(13);
        webSettings.setDomStorageEnabled(true);

        if (this.lightweight) {
            this.webview.setBackgroundColor(Color.TRANSPARENT);
        }

        // Apply cache path
        webSettings.setAppCachePath(getActivity().getCacheDir().getAbsolutePath());
        webSettings.setAllowFileAccess(true);
        webSettings.setAppCacheEnabled(true);
        // The cache mode depends on the current connection; onResume applies it again.
        this.setWebViewCacheMode();

        this.webview.setLongClickable(true);
        // Exposes UcursosJavaScriptInterface to page scripts under the name UcursosMobile, which
        // is the name the script injected in onPageFinished calls.
        this.webview.addJavascriptInterface(new UcursosJavaScriptInterface(), "UcursosMobile");

        this.downloadListener = new CustomDownloadListener();
        this.webview.setDownloadListener(this.downloadListener);
        this.webview.setWebChromeClient(new CustomWebChromeClient());
        this.webview.setBackgroundColor(getResources().getColor(R.color.general_background));
        this.webviewclient = new CustomWebViewClient();
        this.webview.setWebViewClient(this.webviewclient);

        // Created empty, so onPrepareOptionsMenu has a list before the first page sends its
        // actions.
        this.webViewMenuItems = new LinkedList<>();

        this.scrollUpButton = rootView.findViewById(R.id.button_scroll_up);
        this.scrollUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Scrolls to the top in two ways: once through page script, and once through the
                // WebView's own pageUp, which goes to the top.
                WebViewFragment.this.webview.loadUrl("javascript:window.scrollTo(0,0);");
                WebViewFragment.this.webview.pageUp(true);
            }
        });

        this.swipe = rootView.findViewById(R.id.webview_swipe_container);
        this.swipe.setEnabled(!this.lightweight); // Lightweight pages shouldn't refresh
        this.swipe.setOnRefreshListener(this);

        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptThirdPartyCookies(this.webview, true);
        // The theme cookie is matched to the system night mode, but only when a cookie for the
        // base site address already exists.
        String ucursos_cookie = cm.getCookie("https://www.u-cursos.cl");
        if (!TextUtils.isEmpty(ucursos_cookie)) {
            // The wanted theme is "dark" in night mode and empty otherwise.
            String curr_theme = "";
            int nightModeFlags =
                    getResources().getConfiguration().uiMode &
                            Configuration.UI_MODE_NIGHT_MASK;
            if (nightModeFlags == Configuration.UI_MODE_NIGHT_YES)
                curr_theme = "dark";

            // The pattern needs a semicolon after the value, so a theme pair at the end of the
            // cookie string is not found and gets rewritten. For example, in day mode "theme=dark;
            // a=1" yields "dark", which differs from "", so the cookie becomes "theme=".
            Pattern p = Pattern.compile("theme=(\\w+);");
            Matcher m = p.matcher(ucursos_cookie);
            if (m.find()) {
                if (!curr_theme.equals(m.group(1))) {
                    cm.setCookie("https://www.u-cursos.cl", "theme=" + String.valueOf(curr_theme));
                    // flush writes the changed cookie to persistent storage.
                    cm.flush();
                }
            } else{
                cm.setCookie("https://www.u-cursos.cl", "theme=" + String.valueOf(curr_theme));
                cm.flush();
            }
        }

        // Refresh access token before doing anything, also refresh PHPSESSID
        long lastRenewal = PreferenceManager.getDefaultSharedPreferences(getContext()).
                getLong("lastRenewal", 0L);
        // The session cookie is renewed only when more than 900000 ms (15 minutes) have passed
        // since the stored lastRenewal. With no stored value the default is 0, so a renewal is
        // due.
        boolean renewCookie = (new Date()).getTime() - lastRenewal > 15 * 60 * 1000; // 15 minutes
        // Stays null when no renewal is due and is passed to asyncGetAccessToken that way.
        String cookieRenewalToken = null;
        if (renewCookie)
            cookieRenewalToken = UcursosApi.getInstance(getActivity()).getCurrentCookiesAccessToken();
        // Loading waits until the token request answers, either way.
        UcursosApi.getInstance(getActivity()).asyncGetAccessToken(new UpasaporteAccessTokenCallback() {
            @Override
            public void onUpasaporteAccessToken(String access_token) {
                // Start loading requested contents
                loadUrl(WebViewFragment.this.currentUrl);
            }

            @Override
            public void onUpasaporteError(UcursosError error) {
                switch (error.getErrorCode()) {
                    // Without a network the page is still loaded, relying on the cache-only mode
                    // chosen by setWebViewCacheMode.
                    case UcursosNoNetworkConnectionError:
                        // Device has no internet access, fallback to cached contents
                        loadUrl(WebViewFragment.this.currentUrl);
                        break;
                    // Any other error shows its description and leaves the page unloaded.
                    default:
                        // The answer can arrive after the fragment was detached, so the added
                        // state is checked before the fragment is used for the snackbar.
                        if(!isAdded()) {
                            return;
                        }
                        ADISnackbar.snackbar(error.getDescription(), ADISnackbar.Type.ERROR, WebViewFragment.this);
                        break;
                }
            }
        }, cookieRenewalToken);

        // Finally, return the inflated layout view
        return rootView;
    }

    /**
     * Chooses how the WebView uses its cache: Wi-Fi loads normally, any other connection prefers
     * cached copies, and no connection reads only the cache. The settings are skipped until
     * onCreateView has created them.
     */
    private void setWebViewCacheMode() {
        int cache_mode;
        if (NetworkUtilities.isWifiConnected(this.getActivity()))
            cache_mode = WebSettings.LOAD_DEFAULT;
        else if (NetworkUtilities.isConnected((this.getActivity())))
            cache_mode = WebSettings.LOAD_CACHE_ELSE_NETWORK;
        else
            cache_mode = WebSettings.LOAD_CACHE_ONLY;
        if (this.webSettings != null)
            this.webSettings.setCacheMode(cache_mode);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // On recreation the saved URL replaces the stored one unless it is empty, and the WebView
        // restores its own state from the same bundle.
        if (savedInstanceState != null) {
            String url = savedInstanceState.getString("currentUrl", "");
            if (!TextUtils.isEmpty(url)) {
                this.currentUrl = url;
            }
            this.webview.restoreState(savedInstanceState);
        }
    }

    @Override
    public boolean onKeyDownMenu() {
        if (!isAdded()) {
            return false;
        }
        return ((MainActivityInterface) this.getActivity()).onKeyDownMenu();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The menu is cleared here and rebuilt from webViewMenuItems in onPrepareOptionsMenu.
        menu.clear();

        if (isAdded() && this.webview != null) {
            // Scroll tracking for the scroll-up and floating buttons is attached here, when the
            // menu is created, not when the view is built.
            this.webview.setScrollViewCallbacks(new CustomObservableScrollViewCallbacks());
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Rebuilt from scratch on each call, so invalidateOptionsMenu after processActions
        // replaces all items.
        menu.clear();

        synchronized (this.webViewMenuItemsLock) {
            if (null == this.webViewMenuItems) {
                return;
            }

            // Each item's "t" text becomes its title, and its "u" value picks the behavior.
            // "share" shares the "x" text, "sub" and "fav" become checkable with "x" as their
            // state, and any other value is loaded as a URL.
            for (final JSONObject menuItem : this.webViewMenuItems) {
                MenuItem item = menu.add(menuItem.optString("t"));
                final String url = menuItem.optString("u");

                switch (url) {
                    case "share":
                        final String share_item = menuItem.optString("x");
                        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                processShare(share_item);
                                return true;
                            }
                        });
                        break;
                    case "sub":
                        item.setCheckable(true);
                        item.setChecked(menuItem.optBoolean("x"));
                        item.setOnMenuItemClickListener(new SuscriptionHandler());
                        break;
                    case "fav":
                        item.setCheckable(true);
                        item.setChecked(menuItem.optBoolean("x"));
                        item.setOnMenuItemClickListener(new FavoriteHandler());
                        break;
                    default:
                        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                loadUrl(url);
                                return true;
                            }
                        });
                        break;
                }
            }
        }
    }

    /**
     * Marks the load as started first, so the page-data script runs when this load finishes.
     */
    public void loadUrl(String url) {
        this.page_started = true;
        this.webview.loadUrl(url);
    }

    /**
     * Returns the WebView's live URL, which follows navigation, unlike currentUrl.
     */
    public String getUrl() {
        return this.webview.getUrl();
    }

    /**
     * Opens a downloaded file in a viewer app through the FileProvider authority built from the
     * package name; when no app handles the type, it opens the system downloads list. If
     * getUriForFile throws IllegalArgumentException for the path, an error snackbar is shown.
     */
    public void openFile(String filePath, String mimeType)
    {
        PackageManager packageManager = this.getActivity().getPackageManager();

        // A null path returns before any intent is built.
        if(filePath == null)
            return;

        try {
            Intent downloadIntent = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(FileProvider.getUriForFile(this.getContext(),
                            this.getContext().getApplicationContext().getPackageName() + ".fileprovider",
                            (new File(Uri.parse(filePath).getPath()))), mimeType);
            // The read grant lets the chosen app open the content URI.
            downloadIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            ResolveInfo resolveInfo = packageManager
                    .resolveActivity(downloadIntent, PackageManager.MATCH_DEFAULT_ONLY);

            if(resolveInfo != null)
                this.startActivity(downloadIntent);
            else
                this.startActivity(new Intent(android.app.DownloadManager.ACTION_VIEW_DOWNLOADS));
        } catch(IllegalArgumentException e) {
            ADISnackbar.snackbar(R.string.error_file_open_generic, ADISnackbar.Type.ERROR, this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The receiver is built again on each resume after a pause, since onPause unregisters and
        // clears it.
        if(this.finishedDownloadReceiver == null) {
            this.finishedDownloadReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String filePath = null;
                    String mimeType = null;

                    // Any completion broadcast clears the listener's tracking and announces the
                    // download before the status is checked.
                    if(WebViewFragment.this.downloadListener != null) {
                        WebViewFragment.this.downloadListener.resetDownloading();
                        ADISnackbar.snackbar(R.string.file_downloaded, ADISnackbar.Type.SUCCESS, WebViewFragment.this);
                    }

                    // The id comes from the broadcast itself; 0 means the extra is missing.
                    long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L);
                    if (downloadId > 0) {
                        DownloadManager.Query query = new DownloadManager.Query();
                        query.setFilterById(downloadId);
                        DownloadManager dm = (DownloadManager) WebViewFragment.this.getContext()
                                .getSystemService(Context.DOWNLOAD_SERVICE);
                        Cursor c = dm.query(query);

                        // The path and type are read only when the row exists and the download
                        // succeeded; otherwise nothing is opened.
                        if (c.moveToFirst() && c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS))
                                == DownloadManager.STATUS_SUCCESSFUL) {
                            filePath = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                            mimeType = c.getString(c.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
                        }

                        c.close();
                    }

                    if(filePath != null)
                        WebViewFragment.this.openFile(filePath, mimeType);
                }
            };
        }

        // Registered on every resume and paired with the unregister in onPause, so completions are
        // handled only while the fragment is resumed.
        WebViewFragment.this.getActivity().registerReceiver(this.finishedDownloadReceiver,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        // Reapplied on resume, since the connection may have changed while the fragment was
        // paused.
        this.setWebViewCacheMode();
    }

    @Override
    public void onPause() {
        super.onPause();

        if(this.finishedDownloadReceiver != null) {
            this.getActivity().unregisterReceiver(this.finishedDownloadReceiver);
            this.finishedDownloadReceiver = null;
        }
    }

    @Override
    public boolean customBackPressed() {
        if (this.swipe != null) {
            this.swipe.setRefreshing(false);
        }

        if (null == this.webview) {
            return false;
        }

        this.webview.stopLoading();

        if (!this.webview.canGoBack()) {
            return false;
        }

        WebBackForwardList currentList = this.webview.copyBackForwardList();
        String currentUrl = null;
        int len = 0;

        // Counts distinct URLs walking back from the current entry, merging runs of the same URL.
        // Example: history A, B, B at index 2 gives 2, so it goes back; history A, A gives 1, so
        // the activity handles back.
        for (int i = currentList.getCurrentIndex(); i >= 0; i--) {
            if (null == currentUrl || !currentList.getItemAtIndex(i).getUrl().equals(currentUrl)) {
                len++;
            }

            currentUrl = currentList.getItemAtIndex(i).getUrl();
        }

        if (len <= 1) {
            return false;
        }

        // Set before goBack, so the previous page's data is processed again when it finishes.
        this.page_started = true;
        this.webview.goBack();

        return true;
    }

    /**
     * Handles the page data posted after each load. A "login" of 0 means signed out, so the
     * session is renewed and the page reloaded. Otherwise it updates the drawer menu, marks
     * channel feeds as seen and stores the channel id; null data or a detached fragment does
     * nothing.
     */
    private void processPostLoading(final String actions) {
        if (null == actions || !this.isAdded()) {
            return;
        }

        try {
            JSONObject menu = new JSONObject(actions);
            // A missing "login" value counts as signed out.
            int loggedIn = menu.optInt("login", 0);

            if (loggedIn == 0) {
                // The current cookie token goes with the renewal request, as in onCreateView.
                final String cookieRenewalToken = UcursosApi.getInstance(this.getActivity()).getCurrentCookiesAccessToken();
                UcursosApi.getInstance(this.getActivity()).asyncGetAccessToken(new UpasaporteAccessTokenCallback() {
                    @Override
                    public void onUpasaporteAccessToken(String access_token) {
                        // Example: loading 0 reloads and becomes 1, loading 1 reloads and becomes
                        // 2, and loading 2 shows a connection error and becomes 3; each later
                        // signed-out page only shows the error.
                        if (WebViewFragment.this.loading <= 1) {
                            loadUrl(WebViewFragment.this.webview.getUrl());
                        } else {
                            WebViewFragment.this.swipe.setRefreshing(false);
                            if(!isAdded()) {
                                return;
                            }
                            ADISnackbar.snackbar(R.string.error_server_cant_connect, ADISnackbar.Type.ERROR, WebViewFragment.this);
                        }

                        WebViewFragment.this.loading += 1;
                    }

                    @Override
                    public void onUpasaporteError(UcursosError error) {
                        if(!isAdded()) {
                            return;
                        }
                        ADISnackbar.snackbar(error.getDescription(), ADISnackbar.Type.ERROR, WebViewFragment.this);
                    }
                }, cookieRenewalToken);
                return;
            }

            if (this.swipe != null) {
                this.swipe.setRefreshing(false);
            }
            // A signed-in page ends the run of renewals, so a later expired session reloads again.
            this.loading = 0;

            // getString throws when "hash", "c" or "nombre" is missing; the exception is printed,
            // the rest is skipped and lastChannelId stays unchanged.
            UcursosApi.getInstance(this.getActivity()).checkHash(menu.getString("hash"));
            ((MainActivityInterface) this.getActivity()).menu(
                    menu.optJSONArray("modulos"), menu.getString("c"), menu.getString("nombre"));

            // Runs with the channel id held before this page, since lastChannelId is assigned only
            // after the call.
            markChannelFeedsAsSeen();

            this.lastChannelId = menu.optString("c", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks the stored feeds of lastChannelId as seen; does nothing when detached or when no
     * channel is known.
     */
    private void markChannelFeedsAsSeen() {
        if(!isAdded() || TextUtils.isEmpty(this.lastChannelId)) {
            return;
        }

        Feed.markAsSeenFromChannel(this.getActivity(), this.lastChannelId);
    }

    @Override
    public void onDestroyView() {
        if (this.swipe != null) {
            this.swipe.clearAnimation();
        }
        super.onDestroyView();
    }

    /**
     * Takes the page's action list on the JavaScript thread. Items with "primary" set go to the
     * activity's floating button with their "u" value, and the rest become options menu items.
     * Unparsable top-level JSON is printed and leaves the list as it was.
     */
    private void processActions(String actions) {
        try {
            JSONArray allMenuItems = new JSONArray(actions);

            synchronized (this.webViewMenuItemsLock) {
                // The list is emptied first, so each call replaces the previous page's items.
                if (null == this.webViewMenuItems) {
                    this.webViewMenuItems = new LinkedList<>();
                } else {
                    this.webViewMenuItems.clear();
                }

                for (int i = 0; i < allMenuItems.length(); i++) {
                    JSONObject menuItem = allMenuItems.getJSONObject(i);

                    // While detached, items are skipped, which leaves the list empty.
                    if(!isAdded())
                        continue;

                    if (menuItem.optBoolean("primary")) {
                        ((MainActivityInterface) WebViewFragment.this.getActivity()).setupFAB(menuItem.getString("u"));
                    } else {
                        this.webViewMenuItems.add(menuItem);
                    }
                }

                if(isAdded()) {
                    // Asks for the options menu to be rebuilt, which runs onPrepareOptionsMenu
                    // with the new list.
                    this.getActivity().invalidateOptionsMenu();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shares a link through the system chooser; empty text does nothing.
     */
    private void processShare(String share) {
        if(TextUtils.isEmpty(share)) {
            return;
        }

        // Attempt to remove the notion of a "Show old messages" and get a single message link
        final Pattern msgPattern = Pattern.compile("/\\?offset=\\d+&id_mensaje=(\\d+)#mensaje_\\d+$");
        // Example: a link ending in "/?offset=20&id_mensaje=345#mensaje_12" ends in "/o/345"
        // instead; links without that ending are unchanged.
        share = share.replaceAll(msgPattern.pattern(), "/o/$1");

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, share);
        shareIntent.setType("text/plain");
        startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.share)));
    }

    /**
     * Toggles the push subscription of lastChannelId. It sends estado "0" when the stored "sub"
     * item is checked and "1" otherwise, and on a reply status of 1 it flips that stored flag,
     * which the next menu rebuild shows.
     */
    private class SuscriptionHandler implements MenuItem.OnMenuItemClickListener {
        public boolean onMenuItemClick(MenuItem item) {
            if (!isAdded()) {
                return true;
            }

            if (!TextUtils.isEmpty(WebViewFragment.this.lastChannelId)) {
                // The state lives in the stored JSON entry, not in the clicked MenuItem.
                final JSONObject menuItem = findMenuItem("sub");

                if (null == menuItem) {
                    if(!isAdded()) {
                        return true;
                    }

                    ADISnackbar.snackbar(R.string.suscription_error, ADISnackbar.Type.ERROR, WebViewFragment.this);
                    return true;
                }

                final Map<String, String> params = new HashMap<>();
                params.put("not_id", "PUSH");
                params.put("can_id", WebViewFragment.this.lastChannelId);
                params.put("estado", menuItem.optBoolean("x") ? "0" : "1");

                UcursosApi.getInstance(WebViewFragment.this.getActivity())
                        .makePostRequest("/usuario/_/mis_canales/suscribir", params)
                        .asyncExecute(new UcursosApiJsonCallback(WebViewFragment.this.getActivity()) {
                            public void onUcursosApiSuccess(Object result) {
                                JSONObject json = (JSONObject) result;
                                ADISnackbar.Type t;
                                final int msgId;

                                if (json.optInt("status", 0) == 1) {
                                    msgId = R.string.suscription_updated;
                                    t = ADISnackbar.Type.SUCCESS;

                                    try {
                                        // The false default treats a missing flag as unsubscribed
                                        // before flipping.
                                        menuItem.put("x", !menuItem.optBoolean("x", false));
                                    } catch (Exception ex) {
                                    }
                                } else {
                                    msgId = R.string.suscription_error;
                                    t = ADISnackbar.Type.ERROR;
                                }

                                ADISnackbar.snackbar(msgId, t, WebViewFragment.this);
                            }

                            public void onUcursosApiError(UcursosError ucursosError) {
                                ADISnackbar.snackbar(R.string.suscription_error, ADISnackbar.Type.ERROR, WebViewFragment.this);
                            }
                        });
            }
            return true;
        }
    }

    /**
     * Toggles the channel as a favorite: a checked "fav" item sends the remove action, an
     * unchecked one the add action, and a reply status of 1 flips the stored flag.
     */
    private class FavoriteHandler implements MenuItem.OnMenuItemClickListener {
        public boolean onMenuItemClick(MenuItem item) {
            if (!isAdded()) {
                return true;
            }

            if (!TextUtils.isEmpty(WebViewFragment.this.lastChannelId)) {
                final JSONObject menuItem = findMenuItem("fav");

                if (null == menuItem) {
                    if(!isAdded()) {
                        return true;
                    }

                    ADISnackbar.snackbar(R.string.suscription_error, ADISnackbar.Type.ERROR, WebViewFragment.this);
                    return true;
                }

                final String favAction = menuItem.optBoolean("x") ? "desfavoritear" : "favoritear";
                // The channel id is placed in the query string as it is.
                final String endpoint = String.format("/usuario/_/favoritos/%s?can_id=%s",
                        favAction, WebViewFragment.this.lastChannelId);

                UcursosApi.getInstance(WebViewFragment.this.getActivity())
                        .makeGetRequest(endpoint).asyncExecute(new UcursosApiJsonCallback(WebViewFragment.this.getActivity()) {
                    public void onUcursosApiSuccess(Object result) {
                        if (!isAdded()) {
                            return;
                        }

                        JSONObject json = (JSONObject) result;
                        final ADISnackbar.Type t;
                        final int msgId;

                        if (json.optInt("status", 0) == 1) {
                            msgId = R.string.favorite_updated;
                            t = ADISnackbar.Type.SUCCESS;

                            try {
                                menuItem.put("x", !menuItem.optBoolean("x"));
                            } catch (Exception ex) {
                            }
                        } else {
                            msgId = R.string.favorite_error;
                            t = ADISnackbar.Type.ERROR;
                        }

                        ADISnackbar.snackbar(msgId, t, WebViewFragment.this);
                    }

                    public void onUcursosApiError(UcursosError ucursosError) {
                        ADISnackbar.snackbar(R.string.favorite_error, ADISnackbar.Type.ERROR, WebViewFragment.this);
                    }
                });
            }

            return true;
        }
    }

    /**
     * Returns the first stored item whose "u" equals view, or null when none matches or no list
     * exists; it holds the same lock as the writers.
     */
    protected JSONObject findMenuItem(final String view) {
        synchronized (this.webViewMenuItemsLock) {
            if (null == this.webViewMenuItems) {
                return null;
            }

            JSONObject retVal = null;

            for (final JSONObject entry : this.webViewMenuItems) {
                if (entry.optString("u") != null && entry.optString("u").equals(view)) {
                    retVal = entry;
                    break;
                }
            }

            return retVal;
        }
    }

    /**
     * Routes navigation: download links go to the download listener, links on the two allowed
     * hosts stay in the WebView, and everything else, or anything marked external, goes to an
     * outside app. It also drives the refresh spinner, the floating button and the page-data
     * script around each load.
     */
    private class CustomWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            URI uri;
            try {
                // An unparsable URL is left for the WebView to load.
                uri = new URI(url);
            } catch(URISyntaxException e) {
                return false;
            }
            String query = uri.getQuery();

            // Override request for downloads with the App Download Manager
            if (url.startsWith("https://www.u-cursos.cl/") && (url.matches("^https://.*material_[a-zA-Z]+/bajar\\?id_material=[0-9]+$") || url.contains("/r/"))) {
                // Returning true keeps the WebView from loading the download URL itself.
                WebViewFragment.this.downloadListener.downloadFile(WebViewFragment.this.getContext(), url);
                return true;
            }
            // The scheme and host are cut out of the base site address at "://" and at the first
            // "/".
            String baseScheme = "https://www.u-cursos.cl".split("\\:\\/\\/")[0];
            String baseHost = "https://www.u-cursos.cl".split("\\:\\/\\/")[1].split("\\/")[0];

            // A URL counts as external when its query contains externo=1 or its scheme does not
            // contain the base scheme.
            boolean urlExternal = (query != null && query.contains("externo=1"))
                    || !uri.getScheme().contains(baseScheme);

            // Check if the URL can be opened with a native Intent
            String ucursosHost = "https://ucursos.lanrimex.cl".split("\\:\\/\\/")[1].split("\\/")[0];
            // Hosts are compared with isHostOrSubdomain, so subdomains of either allowed host also
            // stay inside the WebView.
            if(urlExternal || uri.getHost() == null || !(isHostOrSubdomain(uri.getHost(), ucursosHost) || isHostOrSubdomain(uri.getHost(), baseHost))) {
                // Drop the external marker before handing the URL over
                url = url.replace("&externo=1", "").replace("externo=1", "").replaceAll("\\?$", "")
                        .replace("https://www.u-cursos.cl/", "https://www.u-cursos.cl/");
                // Example of the marker removal above: "…?a=1&externo=1" becomes "…?a=1", and
                // "…?externo=1" loses its trailing "?" as well.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                // Try opening with default Intent handler, if not catch the exception
                try {
                    WebViewFragment.this.startActivity(intent);
                    // Feeds of the current channel are marked as seen only after startActivity
                    // returns without an exception.
                    WebViewFragment.this.markChannelFeedsAsSeen();
                } catch (Exception ex) {
                    // When no app can open the URL, a dialog says so, unless the fragment is
                    // detached.
                    if(!isAdded()) {
                        return true;
                    }
                    MessageUtilities.showDialog((ActivityRunningInterface) WebViewFragment.this.getActivity(),
                            R.string.webview_no_action_for_intent);
                }
                return true;
            }

            // Returning false lets the WebView load the page itself.
            return false;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // No request is intercepted; the WebView loads everything itself.
            return null;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (WebViewFragment.this.swipe != null) {
                WebViewFragment.this.swipe.setRefreshing(true);
            }

            // Also marks loads the page starts itself, such as link clicks, so their data is
            // processed too.
            WebViewFragment.this.page_started = true;

            // Clears and hides the floating button; the next page's actions can set it up again.
            if (WebViewFragment.this.isAdded()) {
                ((MainActivityInterface) WebViewFragment.this.getActivity()).cleanFAB();
                ((MainActivityInterface) WebViewFragment.this.getActivity()).hideFAB();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (WebViewFragment.this.swipe != null) {
                WebViewFragment.this.swipe.setRefreshing(false);
            }
            // Only the first finish after a start goes on, so repeated finish calls inject the
            // script once.
            if (!WebViewFragment.this.page_started) {
                return;
            }

            WebViewFragment.this.page_started = false;

            // Sends the page's global ucursos object, when it is defined, to the JavaScript
            // interface as JSON, which leads to processPostLoading.
            view.loadUrl("javascript:if(typeof(ucursos) !== 'undefined'){UcursosMobile.process(JSON.stringify(ucursos))};");

            if (WebViewFragment.this.isAdded()) {
                AnalyticsTracker.getInstance(WebViewFragment.this.getActivity().getApplicationContext()).sendScreenView(WebViewFragment.this);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The view is hidden while the offline page replaces the content, then shown again.
            view.setVisibility(View.GONE);
            if (WebViewFragment.this.swipe != null) {
                WebViewFragment.this.swipe.setRefreshing(false);
            }

            // The asset folder as base URL lets the offline page's relative image name load from
            // the assets, and the failing URL is passed as the history URL.
            WebViewFragment.this.webview.loadDataWithBaseURL("file:///android_asset/webview_views/",
                    WebViewFragment.this.error_page, "text/html", "UTF-8", failingUrl);

            view.setVisibility(View.VISIBLE);
        }

        public void putFile(String id, Uri file) {
        }
    }

    /**
     * Downloads files with the system DownloadManager and tracks one download at a time by URL and
     * id, so clicking the same link while it runs only shows a notice.
     */
    private class CustomDownloadListener implements DownloadListener {
        /**
         * URL of the tracked download, or null when none is tracked.
         */
        private String downloading;

        private long downloadId = 0;

        public void resetDownloading() {
            this.downloading = null;
            this.downloadId = 0;
        }

        /**
         * True only while the tracked download has the same URL, compared ignoring case, and
         * DownloadManager reports it paused, pending or running. Any other status clears the
         * tracking; a missing row returns false without clearing it.
         */
        public boolean isDownloading(String url) {
            if(this.downloading == null)
                return false;

            if(this.downloading.compareToIgnoreCase(url) != 0)
                return false;

            DownloadManager dm = (DownloadManager) WebViewFragment.this.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(this.downloadId);
            Cursor c = dm.query(query);

            boolean isDownloading = false;

            if (c.moveToFirst()) {
                switch(c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS))) {
                    case DownloadManager.STATUS_PAUSED:
                    case DownloadManager.STATUS_PENDING:
                    case DownloadManager.STATUS_RUNNING:
                        isDownloading = true;
                        break;
                    case DownloadManager.STATUS_SUCCESSFUL:
                    case DownloadManager.STATUS_FAILED:
                    default:
                        this.resetDownloading();
                        break;
                }
            }
            c.close();

            return isDownloading;
        }

        /**
         * Builds the name to save under: the Content-Disposition filename first, then the URL's
         * last path segment, then "downloadfile". The extension comes from the MIME type when the
         * name has none, or when its own extension maps to a different type.
         */
        public String guessFileName(String url, String contentDisposition, String mimeType) {
            String filename = null;
            String extension = null;

            // The quotes around the name are optional, and the name must run to the end of the
            // header.
            Pattern p = Pattern.compile("\\s*filename\\s*=\\s*(\"?)([^\"]*)\\1\\s*$",
                Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher(contentDisposition);

            if (m.find()) {
                filename = m.group(2);
            }

            if (filename == null) {
                String decodedUrl = Uri.parse(url).getLastPathSegment();
                if (decodedUrl != null) {
                    filename = decodedUrl;
                }
            }

            if (filename == null) {
                filename = "downloadfile";
            }

            // Everything after the first dot counts as the extension, so "report.tar.gz" keeps
            // ".tar.gz" unless the MIME type replaces it.
            int dotIndex = filename.indexOf('.');
            if (dotIndex < 0) {
                if (mimeType != null) {
                    MimeTypeMap mtm = MimeTypeMap.getSingleton();
                    extension = mtm.getExtensionFromMimeType(mimeType);
                    if (extension != null) {
                        extension = "." + extension;
                    }
                }
                // Fallbacks when no extension is known: text/html gives ".html", other text types
                // give ".txt", and everything else gives ".bin". Example: the name "data" with no
                // MIME type becomes "data.bin".
                if (extension == null) {
                    if (mimeType != null && mimeType.toLowerCase(Locale.ROOT).startsWith("text/")) {
                        if (mimeType.equalsIgnoreCase("text/html")) {
                            extension = ".html";
                        } else {
                            extension = ".txt";
                        }
                    } else {
                        extension = ".bin";
                    }
                }
            } else {
                // Example: "notes.pdf" with type application/pdf maps back to the same type, so
                // the name stays "notes.pdf".
                if (mimeType != null) {
                    int lastDotIndex = filename.lastIndexOf('.');
                    MimeTypeMap mtm = MimeTypeMap.getSingleton();
                    String typeFromExt = mtm.getMimeTypeFromExtension(filename.substring(lastDotIndex+1));
                    if (typeFromExt != null && ! typeFromExt.equalsIgnoreCase(mimeType)) {
                        extension = mtm.getExtensionFromMimeType(mimeType);
                        if (extension != null) {
                            extension = "." + extension;
                        }
                    }
                }
                if (extension == null) {
                    extension = filename.substring(dotIndex);
                }
                filename = filename.substring(0, dotIndex);
            }
            return filename + extension;
        }

        /**
         * Opens files the same way as the fragment's openFile, but an IllegalArgumentException is
         * caught with no message shown.
         */
        public void openFile(String filePath, String mimeType) {
            PackageManager packageManager = WebViewFragment.this.getActivity().getPackageManager();

            try {
                Intent downloadIntent = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(FileProvider.getUriForFile(WebViewFragment.this.getContext(),
                        WebViewFragment.this.getContext().getApplicationContext().getPackageName() + ".fileprovider",
                        (new File(Uri.parse(filePath).getPath()))), mimeType);
                downloadIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                ResolveInfo resolveInfo = packageManager.resolveActivity(downloadIntent, PackageManager.MATCH_DEFAULT_ONLY);
                if(resolveInfo != null)
                    WebViewFragment.this.startActivity(downloadIntent);
                else
                    WebViewFragment.this.startActivity(new Intent(android.app.DownloadManager.ACTION_VIEW_DOWNLOADS));
            } catch(IllegalArgumentException e) {
            }
        }

        /**
         * Entry point for links caught in shouldOverrideUrlLoading. It asks the API for the URL's
         * headers, reads Content-Disposition and Content-Type from the JSON reply (both default to
         * empty), and passes them to the four-argument downloadFile.
         */
        public void downloadFile(final Context context, final String url) {
            // A download already running for this URL is not started again.
            if(this.isDownloading(url)) {
                ADISnackbar.snackbar(R.string.file_downloading, ADISnackbar.Type.NORMAL, WebViewFragment.this);
                return;
            }

            UcursosApi.getInstance(context).getHeadersRequest(url).asyncExecute(new UcursosApiCallback() {
                @Override
                public void onUcursosApiSuccess(byte[] response) {
                    // The reply bytes are decoded with the platform default charset.
                    String headersString = new String(response);
                    final String contentDisposition, contentType, userAgent;
                    try {
                        JSONObject headers = new JSONObject(headersString);
                        contentDisposition = headers.optString("Content-Disposition", "");
                        contentType = headers.optString("Content-Type", "");
                    } catch (JSONException e) {
                        ADISnackbar.snackbar(R.string.error_download, ADISnackbar.Type.ERROR, WebViewFragment.this);
                        return;
                    }

                    // The API user agent is sent with the download request.
                    userAgent = ApplicationUtilities.getUserAgentApi(WebViewFragment.this.getContext());

                    CustomDownloadListener.this.downloadFile(url, userAgent, contentDisposition, contentType);
                }

                @Override
                public void onUcursosApiError(UcursosError error) {
                    ADISnackbar.snackbar(R.string.error_download, ADISnackbar.Type.ERROR, WebViewFragment.this);
                }

                @Override
                public void onUcursosApiPostExecution() {}
            });
        }

        /**
         * Enqueues the download after the storage permission check. Only URLs on the base host or
         * its subdomains are downloaded; others return with no message.
         */
        public void downloadFile(final String url, final String userAgent, final String contentDisposition, final String mimetype) {
            // Review if URL is for internal app use
            String host = Uri.parse(url).getHost();
            if (host == null || !isHostOrSubdomain(host, "https://www.u-cursos.cl".split("\\:\\/\\/")[1])) {
                return;
            }

            if(!isAdded()) {
                return;
            }

            WebViewFragment.this.checkPermissionsAndDownload(new Runnable() {
                @Override
                public void run() {
                    DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
                    final String phpSessionIdCustom = UcursosApi.getInstance(WebViewFragment.this.getActivity()).getCurrentCookiesAccessToken();
                    String filename = CustomDownloadListener.this.guessFileName(url, contentDisposition, mimetype);

                    if (url.startsWith("https://www.u-cursos.cl/")) {
                        // The session cookie is attached only when the URL starts with the base
                        // site address.
                        req.addRequestHeader("Cookie", "PHPSESSID=" + phpSessionIdCustom);
                    }
                    req.addRequestHeader("User-Agent", userAgent);
                    try {
                        String state = Environment.getExternalStorageState();
                        // Without mounted external storage the download is not enqueued, and an
                        // error is shown.
                        if (! state.equals(Environment.MEDIA_MOUNTED)) {
                            ADISnackbar.snackbar(R.string.error_download, ADISnackbar.Type.ERROR, WebViewFragment.this);
                            return;
                        }

                        // The file is saved in the public Downloads folder under the guessed name,
                        // and its notification stays after completion.
                        req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
                        req.setTitle(filename);
                        req.setMimeType(mimetype);
                        req.setDescription("U-Cursos");
                        req.allowScanningByMediaScanner();
                        req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    } catch (IllegalArgumentException | IllegalStateException e) {
                        ADISnackbar.snackbar(R.string.error_download, ADISnackbar.Type.ERROR, WebViewFragment.this);
                        return;
                    }

                    DownloadManager dm = (DownloadManager) WebViewFragment.this.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
                    // The URL and id are recorded for isDownloading, and the completion receiver
                    // clears them.
                    CustomDownloadListener.this.downloading = url;
                    CustomDownloadListener.this.downloadId = dm.enqueue(req);
                    ADISnackbar.snackbar(R.string.file_downloading, ADISnackbar.Type.NORMAL, WebViewFragment.this);
                }
            });
        }

        /**
         * Downloads started by the WebView itself arrive with their headers, so the header request
         * is skipped.
         */
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            this.downloadFile(url, userAgent, contentDisposition, mimetype);
        }
    }

    @Override
    public boolean onTop() {
        // The page counts as at the top while scrolled 5 pixels or less.
        return this.webview.getScrollY() <= 5;
    }

    @Override
    public void onRefresh() {
        // Pull to refresh reloads the current page, and its finish is handled like any other load.
        this.webview.reload();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the URL is saved here.
        outState.putString("currentUrl", this.currentUrl);
    }

    @Override
    public String getCurrentTag(){
        return "webview";
    }

    /**
     * Shows the scroll-up button when a drag ends after scrolling upward and hides it at the top.
     * It also hides the activity's floating button near the bottom of the page and shows it
     * elsewhere.
     */
    private class CustomObservableScrollViewCallbacks implements ObservableScrollViewCallbacks {
        /**
         * To show the button, the last upward step must exceed 5 pixels, that is, dY below -5.
         */
        private static final float MARGIN = -5;
        private int mLastY = 0;
        private float dY = 0;
        private boolean firstScroll = false;

        @Override
        public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
            // dY is the last scroll step; negative values mean the page moved toward its top.
            // Example: going from 400 to 390 gives -10.
            this.dY = scrollY - this.mLastY;
            this.mLastY = scrollY;
            this.firstScroll = firstScroll;

            if (WebViewFragment.this.scrollUpButton.getVisibility() == View.VISIBLE && scrollY == 0) {
                WebViewFragment.this.scrollUpButton.startAnimation(WebViewFragment.this.animateOutTop);
                WebViewFragment.this.scrollUpButton.hide();
            }

            // Example: a content height of 2000 at scale 1.5 gives 3000; with an 800 pixel view,
            // scrollY 2190 reaches 2190 + 800 + 10 = 3000, so the floating button hides.
            int webViewContentHeight = (int)Math.floor(WebViewFragment.this.webview.getContentHeight() * WebViewFragment.this.webview.getScale());
            int webViewHeight = WebViewFragment.this.webview.getMeasuredHeight();

            if (!isAdded()) {
                return;
            }

            if (WebViewFragment.this.webview.getScrollY() + webViewHeight + 10 >= webViewContentHeight) {
                ((MainActivityInterface) WebViewFragment.this.getActivity()).hideFAB();
            } else {
                ((MainActivityInterface) WebViewFragment.this.getActivity()).showFAB();
            }
        }

        @Override
        public void onDownMotionEvent() {
        }

        @Override
        public void onUpOrCancelMotionEvent(ScrollState scrollState) {
            // An mLastY of 0 means the page is at the top, where the button is hidden.
            if (this.mLastY != 0 && this.dY < MARGIN) {
                // The button is not shown when the motion was the gesture's first scroll.
                if (WebViewFragment.this.scrollUpButton.getVisibility() == View.GONE && !this.firstScroll) {
                    WebViewFragment.this.scrollUpButton.startAnimation(WebViewFragment.this.animateInTop);
                    WebViewFragment.this.scrollUpButton.show();
                }
            } else {
                if (WebViewFragment.this.scrollUpButton.getVisibility() == View.VISIBLE) {
                    WebViewFragment.this.scrollUpButton.startAnimation(WebViewFragment.this.animateOutTop);
                    WebViewFragment.this.scrollUpButton.hide();
                }
            }
        }
    }

    /**
     * The three openFileChooser methods pass a single-file callback, and onShowFileChooser stores
     * a multi-file one; all of them use the same chooser.
     */
    private class CustomWebChromeClient extends WebChromeClient {
        public void openFileChooser(ValueCallback<Uri> filePathCallback) {
            WebViewFragment.this.fileChooser(filePathCallback);
        }

        public void openFileChooser(ValueCallback<Uri> filePathCallback, String message) {
            WebViewFragment.this.fileChooser(filePathCallback);
        }

        public void openFileChooser(ValueCallback<Uri> filePathCallback, String acceptType, String capture) {
            WebViewFragment.this.fileChooser(filePathCallback);
        }

        @Override
        public boolean onShowFileChooser (WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            WebViewFragment.this.inputFileMulti = filePathCallback;
            // Passing null clears any single-file callback, so only the multi-file one gets the
            // result. Returning true tells the WebView that the callback will be answered.
            WebViewFragment.this.fileChooser(null);

            return true;
        }
    }

    /**
     * Page scripts call these methods on a WebView thread; process and attendance_take post their
     * work to the main thread.
     */
    private class UcursosJavaScriptInterface {
        UcursosJavaScriptInterface() {

        }

        @JavascriptInterface
        public void process(final String menu) {
            if(!isAdded()) {
                return;
            }

            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    WebViewFragment.this.processPostLoading(menu);
                }
            });
        }

        @JavascriptInterface
        public void share(String share) {
            processShare(share);
        }

        @JavascriptInterface
        public void actions(String actions) {
            // Runs on the calling JavaScript thread; the list lock inside processActions covers
            // the shared list.
            processActions(actions);
        }

        @JavascriptInterface
        public void upload(final String id, final String name) {
            if(!isAdded()) {
                return;
            }

            WebViewFragment.this.fileChooser(new ValueCallback<Uri>() {
                @Override
                public void onReceiveValue(Uri value) {
                    if(value != null && !TextUtils.isEmpty(value.toString())) {
                        webviewclient.putFile(name, value);
                        String filePath = ApplicationUtilities.getRealPathFromURI(WebViewFragment.this.getActivity(), value);
                        // Values are quoted as JS string literals so quotes in them can't break the script
                        WebViewFragment.this.webview.loadUrl("javascript:$(" + JSONObject.quote(id) + ").value = "
                                + JSONObject.quote(filePath) + "; void(0);");
                    }
                }
            });
        }

        @JavascriptInterface
        public void mensaje(String msg) {
            if(!isAdded()) {
                return;
            }
            // Shows the page-supplied text in a snackbar.
            ADISnackbar.snackbar(msg, WebViewFragment.this);
        }

        @JavascriptInterface
        public void attendance_take(final String url) {
            if(!isAdded()) {
                return;
            }

            // Only a MainActivity host opens the attendance screen, through director on the main
            // thread.
            if(getActivity() instanceof MainActivity) {
                ApplicationUtilities.postOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        ((MainActivityInterface) getActivity()).director(url, "", "ucursos.attendance");
                    }
                });
            }
        }

        @JavascriptInterface
        public void attendance_ok() {
            if(!isAdded()) {
                return;
            }

            // Reports the result to the attendance screen only when that screen is the host.
            if (getActivity() instanceof AttendanceActivity) {
                ((AttendanceActivity) getActivity()).attendance_ok();
            }
        }

        @JavascriptInterface
        public void attendance_wrong() {
            if(!isAdded()) {
                return;
            }

            if (getActivity() instanceof AttendanceActivity) {
                ((AttendanceActivity) getActivity()).attendance_error();
            }
        }
    }

    private static boolean isHostOrSubdomain(String host, String baseHost) {
        String h = host.toLowerCase(Locale.ROOT);
        String b = baseHost.toLowerCase(Locale.ROOT);
        return h.equals(b) || h.endsWith("." + b);
    }

    /**
     * Runs the download at once when the activity needs no storage permission request (request
     * code 100); otherwise keeps it for onRequestPermissionsResult. A detached fragment drops it.
     */
    private void checkPermissionsAndDownload(Runnable pendingRunnable) {
        MainActivityInterface activity = (MainActivityInterface) this.getActivity();

        if (activity == null) {
            return;
        }

        boolean hasToRequestPermission = activity.hasToRequestPermission(100,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});

        if (!hasToRequestPermission) {
            pendingRunnable.run();
        } else {
            this.pendingRunnable = pendingRunnable;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results are ignored when no work is waiting, whatever the request code.
        if (this.pendingRunnable == null) {
            return;
        }

        // Only the first grant result is checked.
        if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            ADISnackbar.snackbar(R.string.permissions_write_denied, ADISnackbar.Type.ERROR, this);
        } else {
            this.pendingRunnable.run();
            // Cleared after running, so the stored work runs once.
            this.pendingRunnable = null;
        }
    }

}
