/*
 * Robolectric tests for MainActivity's WebView shell: which URL it loads from the stored setting,
 * the menu actions, where links go, basic-auth handling, downloads, the back key and the state
 * kept across recreation. start and webView are shared with the other activity tests; start writes
 * the URL preference before building the activity, which reads it while starting. A custom WebView
 * shadow supplies the per-host credential store the auth test needs, and RecordingAuthHandler
 * captures how the activity answered a challenge.
 */
package jp.co.lorlarix.senryaku.medicareSunvillage.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import jp.co.lorlarix.senryaku.medicareSunvillage.R;
import jp.co.lorlarix.senryaku.medicareSunvillage.util.SettingsPrefUtil;

/**
 * Registers the credential-storing shadow for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.AuthStoreShadowWebView.class)
public class MainActivityTest {

    /**
     * The WebView keeps basic-auth credentials per host and realm; Robolectric's WebView has no such
     * store, so this shadow gives it one.
     */
    @Implements(WebView.class)
    public static class AuthStoreShadowWebView extends ShadowWebView {
        /**
         * Keyed by host and realm joined with "/": host "host" and realm "realm" give
         * "host/realm"; a later put for the same pair replaces the earlier one.
         */
        private final Map<String, String[]> credentials = new HashMap<>();

        @Implementation
        protected void setHttpAuthUsernamePassword(String host, String realm, String username, String password) {
            credentials.put(host + "/" + realm, new String[] {username, password});
        }

        @Implementation
        protected String[] getHttpAuthUsernamePassword(String host, String realm) {
            // null when nothing was stored for the pair.
            return credentials.get(host + "/" + realm);
        }
    }

    /** Records what the activity answers to a basic-auth challenge. */
    static class RecordingAuthHandler extends HttpAuthHandler {
        String answer;

        @Override
        public boolean useHttpAuthUsernamePassword() {
            // Returns true, telling the activity that stored credentials may be reused for this
            // challenge.
            return true;
        }

        @Override
        public void proceed(String username, String password) {
            answer = username + ":" + password;
        }

        @Override
        public void cancel() {
            answer = "cancel";
        }
    }

    static MainActivity start(String url) {
        SettingsPrefUtil.setUrl(RuntimeEnvironment.getApplication(), url);
        // setup() runs create, start and resume and makes the activity visible, so the first page
        // load has already happened when this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.webView);
    }

    @Test
    public void startLoadsTheConfiguredSiteWithTheReaderSelector() {
        MainActivity activity = start("abc");
        WebView webView = webView(activity);
        // A bare ID such as abc becomes a full https address under that ID ending in index.html,
        // rather than being loaded as text.
        assertEquals("https://example.com/abc/index.html", shadowOf(webView).getLastLoadedUrl());
        // Both mark the app to the page: the user agent ends with " ccsdk" and a ccsdk JavaScript
        // interface is registered.
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" ccsdk"));
        assertNotNull(shadowOf(webView).getJavascriptInterface("ccsdk"));
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.infoView).getVisibility());

        View progressBar = activity.findViewById(R.id.progressBar);
        // The progress bar is visible only between the client's page-started and page-finished
        // callbacks.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "https://example.com/", null);
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://example.com/");
        assertEquals(View.GONE, progressBar.getVisibility());
    }

    @Test
    public void httpUrlIsLoadedAsIsAndNoUrlShowsTheInfoView() {
        assertEquals("http://host/page", shadowOf(webView(start("http://host/page"))).getLastLoadedUrl());

        MainActivity activity = start("");
        // An empty URL loads nothing and swaps the WebView for the info view.
        assertNull(shadowOf(webView(activity)).getLastLoadedUrl());
        assertEquals(View.GONE, webView(activity).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.infoView).getVisibility());
    }

    @Test
    public void menuHomeAsksThenReloadsTheSiteRefreshReloadsSettingsOpensForResult() {
        MainActivity activity = start("http://host/home");
        WebView webView = webView(activity);
        // Moves away from the home page, so the home action's load shows up as a change.
        webView.loadUrl("http://host/other");

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.ic_home));
        AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The positive button confirms; the site is then loaded again from the configured URL, not
        // the current page.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://host/home", shadowOf(webView).getLastLoadedUrl());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.ic_refresh));
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.ic_settings));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), started.intent.getComponent().getClassName());
        // Settings opens as a separate activity for a result, with request code 103.
        assertEquals(103, started.requestCode);
    }

    @Test
    public void linksStayInTheWebViewOrGoToMapsOrTheSystem() {
        MainActivity activity = start("http://host/");
        WebView webView = webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // A normal https link returns false, so the WebView loads it itself and no activity
        // starts.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://host/next"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A link carrying p_maplink=googlemap becomes an intent aimed at the maps app package.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://maps.example/?p_maplink=googlemap"));
        assertEquals("com.google.android.apps.maps", shadowOf(activity).getNextStartedActivity().getPackage());

        // Other schemes such as tel: go out as ACTION_VIEW intents carrying the link as data.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:0123"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("tel:0123"), intent.getData());

        // A scheme that no app handles is dropped instead of crashing the app.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // checkActivities(true) makes an unresolved start throw ActivityNotFoundException; the
        // link is still reported as handled.
        assertTrue(client.shouldOverrideUrlLoading(webView, "nohandler:x"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void basicAuthAsksStoresAndReusesOrCancels() {
        MainActivity activity = start("http://host/");
        WebView webView = webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        RecordingAuthHandler first = new RecordingAuthHandler();
        // No credentials are stored for this host and realm yet, so a dialog asks for them.
        client.onReceivedHttpAuthRequest(webView, first, "host", "realm");
        AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
        ((EditText)dialog.findViewById(R.id.dialog_basic_auth_username)).setText("user");
        ((EditText)dialog.findViewById(R.id.dialog_basic_auth_password)).setText("pass");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("user:pass", first.answer);

        RecordingAuthHandler again = new RecordingAuthHandler();
        client.onReceivedHttpAuthRequest(webView, again, "host", "realm");
        assertEquals("user:pass", again.answer);
        // The second challenge for the same host and realm is answered from the store, with no new
        // dialog.
        assertEquals(dialog, ShadowDialog.getLatestDialog());

        RecordingAuthHandler other = new RecordingAuthHandler();
        // A different realm has no stored pair, so a new dialog appears; its negative button
        // cancels the challenge.
        client.onReceivedHttpAuthRequest(webView, other, "host", "other");
        ((AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("cancel", other.answer);
    }

    @Test
    public void downloadOpensAViewerForUrlAndTypeThenUrlElseAToast() throws Exception {
        MainActivity activity = start("http://host/");
        DownloadListener listener = shadowOf(webView(activity)).getDownloadListener();
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Uri uri = Uri.parse("http://host/file.pdf");

        // No activity handles the link with or without the type, so only a toast naming the MIME
        // type appears.
        listener.onDownloadStart(uri.toString(), "", "", "application/pdf", 1);
        assertEquals("mime type:application/pdfに対応するアプリがありません", ShadowToast.getTextOfLatestToast());

        // A viewer for http links with no type set.
        addViewer(activity, "UrlViewer", null);
        listener.onDownloadStart(uri.toString(), "", "", "application/pdf", 1);
        // An intent carrying a MIME type does not match a filter that lists no types, so the
        // activity falls back to an intent with the URL alone.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(uri, intent.getData());
        assertNull(intent.getType());

        addViewer(activity, "PdfViewer", "application/pdf");
        listener.onDownloadStart(uri.toString(), "", "", "application/pdf", 1);
        // With a viewer for the type, the first intent, with URL and type, resolves and is the one
        // started.
        assertEquals("application/pdf", shadowOf(activity).getNextStartedActivity().getType());
    }

    /**
     * Registers an activity whose filter takes ACTION_VIEW in the DEFAULT category on http data,
     * plus the given type when it is not null; without DEFAULT, implicit starts would not resolve
     * to it.
     */
    private static void addViewer(MainActivity activity, String name, String type) throws Exception {
        ComponentName viewer = new ComponentName("viewer", name);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        if (type != null) {
            filter.addDataType(type);
        }
        ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
        packageManager.addActivityIfNotPresent(viewer);
        packageManager.addIntentFilterForActivity(viewer, filter);
    }

    @Test
    public void backWalksTheWebHistoryAndRecreationRestoresTheWebView() {
        SettingsPrefUtil.setUrl(RuntimeEnvironment.getApplication(), "http://host/home");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        WebView webView = webView(controller.get());
        // With canGoBack true, the back key goes to web history.
        shadowOf(webView).setCanGoBack(true);
        controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        shadowOf(webView).pushEntryToHistory("http://host/next");
        // recreate() destroys and rebuilds the activity with its saved instance state, so the new
        // WebView must come from that state.
        controller.recreate();
        WebView restored = webView(controller.get());
        // A fresh load would show the configured URL instead of the page the history was at.
        assertEquals("http://host/next", restored.getUrl());
    }
}
