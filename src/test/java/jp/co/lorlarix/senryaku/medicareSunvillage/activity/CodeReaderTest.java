package jp.co.lorlarix.senryaku.medicareSunvillage.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.KeyEvent;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import ccsdk.CodeReader;
import jp.co.lorlarix.senryaku.medicareSunvillage.R;
import jp.co.lorlarix.senryaku.medicareSunvillage.fragment.CameraFragment;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CodeReaderTest {

    /**
     * Calls the WebView client directly, as a page navigation would; true means the activity took
     * the link instead of letting the WebView load it.
     */
    private static boolean openLink(MainActivity activity, String url) {
        WebView webView = MainActivityTest.webView(activity);
        boolean handled = shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
        shadowOf(Looper.getMainLooper()).idle();
        return handled;
    }

    private static Object camera(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.cameraContainer);
    }

    /** Hands the reader what the camera sees and returns the JavaScript that the page then got. */
    private static String see(MainActivity activity, int[] codes, Bitmap[] images) {
        // Reaches only a started reader, so the camera fragment must be resumed for the page to
        // get anything.
        CodeReader.see(codes, images);
        shadowOf(Looper.getMainLooper()).idle();
        // Only the latest evaluated script is returned, so each call checks the one answer its
        // read caused.
        return shadowOf(MainActivityTest.webView(activity)).getLastEvaluatedJavascript();
    }

    /** The argument of callback(...), the JavaScript that the page got. */
    private static JSONObject argument(String js, String callback) throws Exception {
        // Example: "app.onRead({...})" with callback "app.onRead" (10 characters) parses from
        // index 11 up to the last character, which drops the closing parenthesis.
        assertTrue(js, js.startsWith(callback + "(") && js.endsWith(")"));
        return new JSONObject(js.substring(callback.length() + 1, js.length() - 1));
    }

    @Test
    public void readCodesAndImagesReachThePageCallback() throws Exception {
        MainActivity activity = MainActivityTest.start("http://host/");
        String link = "ccsdk://read?back=app.onRead&options=" + Uri.encode("{\"returnImage\":true}");

        // Without camera permission the link is still taken, but only a permission request
        // follows; the reader appears once the same link is opened after the grant.
        assertTrue(openLink(activity, link));
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertNull(camera(activity));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        openLink(activity, link);
        assertTrue(camera(activity) instanceof CameraFragment);

        Bitmap red = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        Bitmap blue = Bitmap.createBitmap(3, 1, Bitmap.Config.ARGB_8888);
        // The two bitmaps differ in width, 2 and 3, so decoding each code's image below shows it
        // was paired with the right code.
        JSONObject result = argument(see(activity, new int[] {101, 202}, new Bitmap[] {red, blue}), "app.onRead");
        assertTrue(result.getBoolean("status"));
        JSONArray codes = result.getJSONObject("data").getJSONArray("codes");
        JSONObject images = result.getJSONObject("data").getJSONObject("images");
        assertEquals(2, codes.length());
        for (int i = 0; i < 2; i++) {
            JSONObject code = codes.getJSONObject(i);
            // Each code names its image by imageKey, and the image arrives as base64-encoded PNG
            // in data.images.
            byte[] png = Base64.decode(images.getString(code.getString("imageKey")), Base64.DEFAULT);
            assertEquals(i == 0 ? "101" : "202", code.getString("code"));
            assertEquals(i == 0 ? 2 : 3, BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());
        }
        assertNull(camera(activity));
    }

    @Test
    public void backClosesTheReaderAndJsReadOrAnInvalidBackAnswerTheDefaultCallback() throws Exception {
        MainActivity activity = MainActivityTest.start("http://host/");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        WebView webView = MainActivityTest.webView(activity);
        // With web history available, a back press that reached the WebView would call goBack;
        // zero calls shows the reader consumed it.
        shadowOf(webView).setCanGoBack(true);

        openLink(activity, "ccsdk://read?back=app.onRead");
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(camera(activity));
        assertEquals(0, shadowOf(webView).getGoBackInvocations());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Object jsInterface = shadowOf(webView).getJavascriptInterface("ccsdk");
        // The interface is reachable only as Object, so read() is found by reflection;
        // setAccessible lets the call work even when the interface class is not public.
        Method read = jsInterface.getClass().getMethod("read");
        read.setAccessible(true);
        read.invoke(jsInterface);
        shadowOf(Looper.getMainLooper()).idle();
        // read() names no callback, so the answer goes to callbackChameleon.
        JSONObject data = argument(see(activity, new int[] {7}, new Bitmap[] {null}), "callbackChameleon").getJSONObject("data");
        assertEquals("7", data.getJSONArray("codes").getJSONObject(0).getString("code"));
        assertEquals("", data.getJSONArray("codes").getJSONObject(0).getString("imageKey"));
        assertEquals(0, data.getJSONObject("images").length());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Encoded so the parentheses and semicolon reach the activity intact; a back value that is
        // not a plain name falls back to callbackChameleon.
        openLink(activity, "ccsdk://read?back=" + Uri.encode("f();g"));
        argument(see(activity, new int[] {8}, new Bitmap[] {null}), "callbackChameleon");
    }
}
