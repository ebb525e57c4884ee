/*
 * Manual runner rather than a check: stores the -Durl value as the configured URL, starts
 * MainActivity through its full lifecycle, prints either the URL the WebView loaded or the info
 * view's text, and writes a PNG of the window. It asserts nothing.
 */
package jp.co.lorlarix.senryaku.medicareSunvillage;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import jp.co.lorlarix.senryaku.medicareSunvillage.activity.MainActivity;
import jp.co.lorlarix.senryaku.medicareSunvillage.util.SettingsPrefUtil;

/**
 * Starts MainActivity under Robolectric with the URL of -Durl, prints what the screen shows and
 * saves a screenshot to target/start.png: mvn -q test -Dtest=Start -Durl=abc
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // Must run before the activity is built, because the activity reads the URL while
        // starting; with no -Durl the URL is "", which leaves the WebView hidden and the info view
        // shown.
        SettingsPrefUtil.setUrl(RuntimeEnvironment.getApplication(), System.getProperty("url", ""));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        TextView infoView = activity.findViewById(R.id.infoView);
        // Exactly one of the two views is visible, and that one decides what gets printed.
        if (webView.getVisibility() == View.VISIBLE) {
            System.out.println("WebView loads: " + shadowOf(webView).getLastLoadedUrl());
        } else {
            System.out.println("Info view: " + infoView.getText());
        }
        View decorView = activity.getWindow().getDecorView();
        // The decor view has its laid-out size only after setup(); a zero width or height would
        // make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decorView.getWidth(), decorView.getHeight(), Bitmap.Config.ARGB_8888);
        // NATIVE graphics mode makes this draw real pixels into the bitmap.
        decorView.draw(new Canvas(bitmap));
        // The target directory must already exist, since FileOutputStream does not create it.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
    }
}
