/*
 * Hosts a WebView that loads a configured URL and connects the page to a native code-reader
 * camera. onCreate builds the home dialog and configures the WebView before load chooses between
 * showing the page and showing the info view. Every navigation passes through checkCallbackUrl:
 * http links load in place, map links and other schemes go to external apps, and callback-scheme
 * links store mCallbackName and open CameraFragment once camera permission is granted. When the
 * fragment reports a capture, createResultParam builds JSON and evaluateJavascript calls the
 * stored callback name with it. mCallbackName is shared by link handling, the capture callback and
 * the saved instance state, while settings changes return through onActivityResult.
 */
package jp.co.lorlarix.senryaku.medicareSunvillage.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.lorlarix.senryaku.medicareSunvillage.R;
import jp.co.lorlarix.senryaku.medicareSunvillage.fragment.CameraFragment;
import jp.co.lorlarix.senryaku.medicareSunvillage.util.CCInfo;
import jp.co.lorlarix.senryaku.medicareSunvillage.util.SettingsPrefUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MainActivity.java
 * アプリ初期画面
 */
public class MainActivity extends AppCompatActivity implements CameraFragment.CameraFragmentListener {

    /**
     * Request code used when opening SettingsActivity; onActivityResult acts only on this code.
     */
    private static final int REQUEST_SETTING = 103;
    /**
     * Request code for the camera permission prompt raised in checkSelfPermissionCamera.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 104;

    private WebView mWebView;
    /**
     * Holds the basic-auth dialog builder while a prompt is open; both button handlers set it back
     * to null.
     */
    private AlertDialog.Builder mBasicAuthDialog;
    /**
     * Built once in onCreate and reused each time the home menu item is tapped; its positive
     * button reloads the configured URL.
     */
    private AlertDialog mAlertDialog;
    /**
     * Shown instead of the WebView whenever load finds no usable URL.
     */
    private View mInfoView;
    private ProgressBar mProgressBar;
    /**
     * Name of the page's JavaScript function that receives scan results; taken from the "back"
     * query parameter and kept across recreation through the saved state.
     */
    private String mCallbackName;
    /**
     * Debounce flag: false for one second after a camera launch, so repeated taps do not stack
     * several camera fragments.
     */
    private boolean mLinkEnable = true;

    /**
     * onCreate(Bundle savedInstanceState)
     * 画面表示時に呼ばれる
     *
     * @param savedInstanceState savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mWebView = findViewById(R.id.webView);
        mProgressBar = findViewById(R.id.progressBar);
        mInfoView = findViewById(R.id.infoView);
        mAlertDialog = createAlertDialog();
        // Must run before load so the client, JavaScript bridge and user agent are in place for
        // the first request.
        webViewSetting();
        // Passing the saved state lets loadWebView restore history instead of starting again from
        // the URL.
        load(savedInstanceState);
    }

    /**
     * onCreateOptionsMenu(Menu menu)
     * オプションメニュー表示時に呼ばれる。
     * システム標準のメニュー表示をオーバライド
     *
     * @param menu menu
     * @return 常に true を返す
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * onOptionsItemSelected(MenuItem menuItem)
     * オプションメニューのタップ時に呼ばれる
     *
     * @param menuItem menuItem
     * @return 実行結果
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean result = true;

        // Home asks for confirmation before returning to the start URL, refresh reloads the
        // current page, and settings expects a result that onActivityResult handles.
        switch (menuItem.getItemId()) {
            case R.id.ic_home:
                mAlertDialog.show();
                break;
            case R.id.ic_refresh:
                mWebView.reload();
                break;
            case R.id.ic_settings:
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivityForResult(intent, REQUEST_SETTING);
                break;
            default:
                result = super.onOptionsItemSelected(menuItem);
        }
        return result;
    }

    /**
     * onDestroy()
     * アプリ終了時に呼ばれる
     */
    @Override
    protected void onDestroy() {
        // Stops loading and detaches the clients before destroying the view, then nulls the field
        // so the destroyed view is not touched again.
        if (mWebView != null) {
            mWebView.stopLoading();
            mWebView.setWebViewClient(null);
            mWebView.setWebChromeClient(null);
            mWebView.clearCache(false);
            mWebView.destroy();
            mWebView = null;
        }
        super.onDestroy();
    }

    /**
     * webViewSetting()
     * Webビューの設定を行う
     */
    @SuppressLint("SetJavaScriptEnabled")
    protected void webViewSetting() {
        WebSettings webSettings = mWebView.getSettings();

        // コードリーダ識別子取得
        String ccsdkSelector = getString(R.string.ccsdk_selector);

        // ズーム有効
        webSettings.setBuiltInZoomControls(true);
        // ズームボタン非表示
        webSettings.setDisplayZoomControls(false);

        // UserAgentにコードリーダ識別子を追加
        String userAgent = webSettings.getUserAgentString();
        // Appends with a separating space; a user agent "X" with selector "S" becomes "X S".
        webSettings.setUserAgentString(userAgent + " " + ccsdkSelector);

        // JavaScript 有効化
        webSettings.setJavaScriptEnabled(true);

        // JavaScriptからJavaのメソッド呼び出し
        mWebView.addJavascriptInterface(new LocalJSInterface(), ccsdkSelector);

        // WebViewClient設定
        mWebView.setWebViewClient(new LocalWebViewClient());

        // ファイルDL用リスナー登録
        mWebView.setDownloadListener(new LocalDownloadListener());
    }

    /**
     * load()
     * URLをロードし、WebViewを表示する
     *
     * @param savedInstanceState savedInstanceState
     */
    protected void load(Bundle savedInstanceState) {
        String url = getUrl();
        // checkLicense returns true, so only the URL decides: an empty or whitespace-only URL
        // hides the WebView and shows the info view.
        if (checkLicense() && url.trim().length() > 0) {
            mWebView.setVisibility(View.VISIBLE);
            mInfoView.setVisibility(View.GONE);
            loadWebView(savedInstanceState, url);
        } else {
            mWebView.setVisibility(View.GONE);
            mInfoView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * loadWebView(Bundle savedInstanceState)
     * urlロード
     *
     * @param savedInstanceState savedInstanceState
     * @param url                url
     */
    protected void loadWebView(Bundle savedInstanceState, String url) {
        try {
            // Saved state takes priority, and when it is restored the url argument is not used;
            // exceptions are logged, not rethrown.
            if (savedInstanceState != null) {
                mWebView.restoreState(savedInstanceState);
            } else {
                mWebView.loadUrl(url);
            }
        } catch (Exception e) {
            Log.e(getPackageName(), e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * onSaveInstanceState(Bundle outState)
     * このアクティビティの保存状態を、outStateに書き込む。
     *
     * @param outState 保存状態
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the WebView state in outState so loadWebView can restore it on recreation, and
        // the callback name for a camera fragment that is restored with it.
        mWebView.saveState(outState);
        outState.putString("callbackName", mCallbackName);
    }

    /**
     * onRestoreInstanceState(Bundle savedInstanceState)
     *
     * @param savedInstanceState 保存状態
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the callback name so a camera fragment recreated with the activity still
        // reports to the same JavaScript function.
        mCallbackName = savedInstanceState.getString("callbackName");
    }

    /**
     * onConfigurationChanged(Configuration newConfig)
     * デバイスのオリエンテーション( 縦横の向き ) が変更された場合に呼び出される
     *
     * @param newConfig オリエンテーション情報
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * onKeyDown(int keyCode, KeyEvent event)
     * キー入力のイベント
     *
     * @param keyCode  キーコード
     * @param event    キーイベント
     * @return 実行結果
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;

        // Back walks the WebView history only when no fragment is on the back stack; while the
        // camera fragment is open, super handles Back and pops it first.
        if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack() && getSupportFragmentManager().getBackStackEntryCount() == 0) {
            // WebView で Backしたページがある場合はWebView で戻る
            mWebView.goBack();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * onActivityResult(int requestCode, int resultCode, Intent data)
     *
     * @param requestCode 呼び出し側アクティビティで startActivity の第２引数で渡されたもの
     * @param resultCode  呼び出し先アクティビティが setResult で設定した値
     * @param intent      呼び出し先アクティビティが setResult の第２引数と同時に設定した値
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case REQUEST_SETTING: // 設定
                if (resultCode == RESULT_OK) {
                    // 設定情報更新
                    try {
                        // 履歴／キャッシュ削除フラグ
                        String clearStr = SettingsPrefUtil.getCacheClear(getApplicationContext());
                        // The clear flag is a "history,cache" pair: "1,0" clears only history,
                        // "0,1" only cache, "1,1" both. It is reset to "" so it acts once. An
                        // empty flag means some other setting changed, so the page is loaded
                        // again.
                        if (clearStr.length() > 0) {
                            String[] clearArr = clearStr.split(",");
                            if (clearArr.length > 0 && "1".equals(clearArr[0])) {
                                // 履歴削除
                                mWebView.clearHistory();
                            }
                            if (clearArr.length > 1 && "1".equals(clearArr[1])) {
                                // キャッシュ削除
                                mWebView.clearCache(true);
                            }
                            SettingsPrefUtil.setCacheClear(getApplicationContext(), "");
                        } else {
                            // Null state makes loadWebView load the configured URL fresh rather
                            // than restoring history.
                            load(null);
                        }
                    } catch (Exception e) {
                        Log.e(getPackageName(), e.getMessage());
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    /**
     * checkLicense()
     * ライセンスチェック
     *
     * @return true:有効
     */
    protected boolean checkLicense() {
        // Returns true unconditionally; being protected, a subclass can override it to gate load.
        return true;
    }

    /**
     * getUrl()
     * URL取得
     *
     * @return URL
     */
    protected String getUrl() {
        // A value starting with "http" (which includes "https") is used as is; any other non-empty
        // value is wrapped between two string resources, so "abc" becomes pre + "abc" + post. An
        // empty value is returned unchanged and load then shows the info view.
        String url = SettingsPrefUtil.getUrl(getApplicationContext());
        if (!"".equals(url) && !url.startsWith("http")) {
            String preUrl = getString(R.string.cloud_url_pre);
            String postUrl = getString(R.string.cloud_url_post);
            url = preUrl + url + postUrl;
        }
        return url;
    }

    /**
     * Builds the custom title view used by both dialogs. Padding is converted from dp to pixels,
     * so at density 2.0 the 20dp side padding becomes 40px, and the text is sized at 18sp.
     */
    protected TextView createDialogTitle(int resid) {
        Resources resources = getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        int paddingLR = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, metrics);
        int paddingTB = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, metrics);
        TextView textView = new TextView(this);
        textView.setBackgroundColor(ContextCompat.getColor(this, R.color.green_heavy_bluish));
        textView.setTextColor(Color.WHITE);
        textView.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT));
        textView.setPadding(paddingLR, paddingTB, paddingLR, paddingTB);
        textView.setText(resid);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        return textView;
    }

    /**
     * The negative button has no listener, so it only dismisses the dialog.
     */
    protected AlertDialog createAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setCustomTitle(createDialogTitle(R.string.dialog_home_title))
                .setMessage(R.string.dialog_home_message)
                .setPositiveButton(R.string.dialog_home_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        load(null);
                    }
                })
                .setNegativeButton(R.string.dialog_home_negative, null);
        return builder.create();
    }

    /**
     * The dialog cannot be cancelled by Back or an outside tap, so the request is always answered
     * through one of the two buttons.
     */
    @SuppressLint("InflateParams")
    protected void showHttpAuthDialog(final HttpAuthHandler handler, final String host, final String realm) {
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_basic_auth, null);
        final EditText eUsername = v.findViewById(R.id.dialog_basic_auth_username);
        final EditText ePassword = v.findViewById(R.id.dialog_basic_auth_password);
        mBasicAuthDialog = new AlertDialog.Builder(this)
                .setCustomTitle(createDialogTitle(R.string.dialog_basic_auth_title))
                .setView(v)
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_basic_auth_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String username = eUsername.getText().toString();
                        String password = ePassword.getText().toString();
                        // Credentials are stored for this host and realm before proceeding, so
                        // onReceivedHttpAuthRequest can answer later challenges without showing
                        // the dialog.
                        mWebView.setHttpAuthUsernamePassword(host, realm, username, password);
                        handler.proceed(username, password);
                        mBasicAuthDialog = null;
                    }
                })
                .setNegativeButton(R.string.dialog_basic_auth_negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                        mBasicAuthDialog = null;
                    }
                });
        mBasicAuthDialog.create().show();
    }

    /**
     * checkCallbackUrl(String url)
     */
    protected boolean checkCallbackUrl(String url) {
        // The result is returned from shouldOverrideUrlLoading: false lets the WebView load the
        // URL itself, true means it was handled here. Only an http(s) link without the map flag
        // returns false; every other case consumes the URL.
        boolean result = true;
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String callbackScheme = getString(R.string.ccsdk_scheme);
        if (scheme.startsWith("http")) {
            String paramMaplink = uri.getQueryParameter("p_maplink"); // マップが通常の地図か判定
            // With p_maplink=googlemap the link is first sent to the maps app package; if starting
            // it throws, the same URL goes to any app that can view it.
            if (paramMaplink != null && "googlemap".equals(paramMaplink)) {  // マップがグーグルマップか判定
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.setPackage("com.google.android.apps.maps");
                    startActivity(intent); // Googlemapがインストールされている時は、Googlemap処理を行う
                } catch (Exception e) {
                    // 地図ナビ
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent); // Googlemapがインストールされていない時は、インテンドに任せる
                }
            } else {
                result = false;
            }
        } else if (scheme.startsWith(callbackScheme)) {
            // カメラ起動
            mCallbackName = uri.getQueryParameter("back");
            // A missing, empty or non-identifier "back" value falls back to "callbackChameleon".
            // The name is later concatenated into script, so only dotted identifiers pass:
            // "app.onScan" is kept and "a(b)" is replaced.
            if (mCallbackName == null || "".equals(mCallbackName) || !isCallbackName(mCallbackName)) {
                mCallbackName = "callbackChameleon";
            }
            String options = uri.getQueryParameter("options");
            // Without options, "" is passed on; createRequestParam fails to parse it and yields an
            // empty Bundle.
            if (options == null) {
                options = "";
            }
            callCameraFragment(options);
        } else {
            // その他
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * isCallbackName(String name)
     * コールバック名が識別子（ドット区切り可）のみで構成されているか判定
     */
    private static boolean isCallbackName(String name) {
        // The -1 limit keeps empty parts, so "a.", ".a" and "a..b" fail the length check. Each
        // part must start with an identifier-start character and continue with identifier-part
        // characters that are not ignorable: "foo.bar_1" passes, "1abc" fails.
        for (String part : name.split("\\.", -1)) {
            if (part.length() == 0 || !Character.isJavaIdentifierStart(part.charAt(0))) {
                return false;
            }
            for (int i = 1; i < part.length(); i++) {
                char c = part.charAt(i);
                if (!Character.isJavaIdentifierPart(c) || Character.isIdentifierIgnorable(c)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * callCameraFragment(String options)
     */
    protected void callCameraFragment(String options) {
        // The first call clears the flag and schedules its reset after 1000 ms on the calling
        // thread's looper; further calls within that second do nothing.
        if (mLinkEnable) {
            mLinkEnable = false;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mLinkEnable = true;
                }
            }, 1000);
            Bundle args = createRequestParam(options);
            checkSelfPermissionCamera(args);
        }
    }

    /**
     * createRequestParam(String urlParam)
     */
    protected Bundle createRequestParam(String urlParam) {
        // Only mode (string), lineWidth (int) and returnImage (boolean) are copied.
        // {"mode":"x","lineWidth":3} yields a Bundle with mode and lineWidth. Invalid JSON gives
        // an empty Bundle, and a value of the wrong type stops the copy midway, keeping the keys
        // already added.
        Bundle args = new Bundle();
        try {
            JSONObject json = new JSONObject(urlParam);
            putStringArgument(json, args, "mode");
            putIntArgument(json, args, "lineWidth");
            putBooleanArgument(json, args, "returnImage");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return args;
    }

    /**
     * putStringArgument(JSONObject json, Bundle args, String key)
     */
    protected void putStringArgument(JSONObject json, Bundle args, String key) throws JSONException {
        // isNull is true for an absent key and for JSON null, so either leaves the key out of the
        // Bundle.
        if (!json.isNull(key)) {
            args.putString(key, json.getString(key));
        }
    }

    /**
     * putIntArgument(JSONObject json, Bundle args, String key)
     */
    protected void putIntArgument(JSONObject json, Bundle args, String key) throws JSONException {
        // getInt also accepts numeric strings and truncates fractions, so 3.7 becomes 3.
        if (!json.isNull(key)) {
            args.putInt(key, json.getInt(key));
        }
    }

    /**
     * putBooleanArgument(JSONObject json, Bundle args, String key)
     */
    protected void putBooleanArgument(JSONObject json, Bundle args, String key) throws JSONException {
        if (!json.isNull(key)) {
            args.putBoolean(key, json.getBoolean(key));
        }
    }

    /**
     * checkSelfPermissionCamera(Bundle args)
     */
    protected void checkSelfPermissionCamera(Bundle args) {
        // Without permission this call only raises the system prompt; the fragment is opened only
        // by a call made while permission is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
        } else {
            // The fragment replaces the content of cameraContainer and is added to the back stack,
            // so Back removes it and onKeyDown sees a non-zero count while it is open.
            Fragment cameraFragment = new CameraFragment();
            cameraFragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.cameraContainer, cameraFragment)
                    .addToBackStack(null)
                    .commit();
        }
    }

    /**
     * 読取完了
     *
     * @param ccInfoMap コードリーダ読み取り情報マップ
     * @param bitmapMap BitMapマップ
     */
    @Override
    public void onCameraFragmentCaptured(final Map<String, CCInfo> ccInfoMap, final Map<String, Bitmap> bitmapMap) {
        // The JSON is built on the calling thread, and only the script call is posted to the UI
        // thread, where WebView calls must run; the script reads like
        // callbackChameleon({"status":true,"data":{...}}).
        final JSONObject jsonMap = createResultParam(ccInfoMap, bitmapMap);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebView.evaluateJavascript(mCallbackName + "(" + String.valueOf(jsonMap) + ")", null);
            }
        });
    }

    /**
     * Builds {"status":true,"data":{"codes":[...],"images":{...}}}. Each code entry carries the
     * code id as a string and its imageKey, and images maps each bitmap key to Base64 PNG data.
     * Entries follow the maps' iteration order.
     */
    protected JSONObject createResultParam(final Map<String, CCInfo> ccInfoMap, final Map<String, Bitmap> bitmapMap) {
        // codes設定
        List<Map<String, Object>> codes = new ArrayList<>();
        for (String key : ccInfoMap.keySet()) {
            CCInfo ccInfo = ccInfoMap.get(key);
            Map<String, Object> code = new HashMap<>();
            code.put("code", String.valueOf(ccInfo.ccId));
            // An imageKey of "0" is sent as an empty string, so that code points to no image.
            code.put("imageKey", "0".equals(ccInfo.imageKey) ? "" : ccInfo.imageKey);
            codes.add(code);
        }
        // images設定、images["keyX"]=Base64エンコードしたPNG画像
        Map<String, String> images = new HashMap<>();
        for (String key : bitmapMap.keySet()) {
            Bitmap bm = bitmapMap.get(key);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value of 100 has no effect, and NO_WRAP keeps the
            // Base64 text on one line with no line breaks.
            bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
            String encodedImage = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
            images.put(key, encodedImage);
        }
        Map<String, Object> data = new HashMap<>();
        data.put("images", images);
        data.put("codes", codes);
        Map<String, Object> map = new HashMap<>();
        map.put("status", true);
        map.put("data", data);

        // The JSONObject map constructor turns the nested maps into JSON objects and the list into
        // a JSON array.
        return new JSONObject(map);
    }

    /**
     * コードリーダ用ファイルDL用リスナ
     */
    private final class LocalDownloadListener implements DownloadListener {
        /**
         * Downloads open in an external app: first matched by URL and MIME type, then by URL
         * alone, and a toast naming the MIME type appears if neither matches.
         */
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri = Uri.parse(url);
            intent.setDataAndType(uri, mimetype);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                try {
                    // setData clears the type set earlier, so the retry matches apps by URL only.
                    intent.setData(uri);
                    startActivity(intent);
                } catch (ActivityNotFoundException ae) {
                    Toast.makeText(getApplicationContext(), "mime type:" + mimetype + "に対応するアプリがありません", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * WebViewClient
     */
    private final class LocalWebViewClient extends WebViewClient {

        /**
         * The request-based overload, used from API 24, and the string overload below both route
         * to checkCallbackUrl, so navigation is handled the same way on every version.
         */
        @SuppressWarnings("all")
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return checkCallbackUrl(request.getUrl().toString());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return checkCallbackUrl(url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The page is hidden and the progress bar shown while loading; onPageFinished reverses
            // both.
            view.setVisibility(View.INVISIBLE);
            mProgressBar.setVisibility(View.VISIBLE);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            mProgressBar.setVisibility(View.GONE);
            view.setVisibility(View.VISIBLE);
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            String username = null;
            String password = null;
            // True when stored credentials may be used, meaning they have not just been rejected;
            // otherwise the dialog asks again.
            boolean reuseHttpAuthUsernamePassword = handler.useHttpAuthUsernamePassword();
            if (reuseHttpAuthUsernamePassword && view != null) {
                String[] credentials = view.getHttpAuthUsernamePassword(host, realm);
                // Only a complete two-element pair is reused; anything else falls through to the
                // dialog.
                if (credentials != null && credentials.length == 2) {
                    username = credentials[0];
                    password = credentials[1];
                }
            }
            if (username != null && password != null) {
                handler.proceed(username, password);
            } else {
                showHttpAuthDialog(handler, host, realm);
            }
        }
    }

    /**
     * JavaScriptからJavaのメソッドを呼び出すためのインターフェース。
     */
    private final class LocalJSInterface {
        public LocalJSInterface() {
        }

        /**
         * Only methods carrying this annotation can be called from page script; the one-second
         * guard in callCameraFragment also applies to calls arriving here.
         */
        @JavascriptInterface
        public void read() {
            // JS calls arrive on another thread; the reader starts as a callback-scheme link
            // without options does, answering the default callback.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    checkCallbackUrl(getString(R.string.ccsdk_scheme) + "://read");
                }
            });
        }

    }

}
