/*
 * Checks the round trip between MainActivity and SettingsActivity: a saved change comes back as
 * RESULT_OK and is applied to the WebView, a history clear is done and its flag reset, an unsaved
 * visit returns RESULT_CANCELED and changes nothing, and the OK result survives recreation.
 * openEditAndLeave plays the whole visit and hands the result code back through Robolectric.
 */
package jp.co.lorlarix.senryaku.medicareSunvillage.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import jp.co.lorlarix.senryaku.medicareSunvillage.R;
import jp.co.lorlarix.senryaku.medicareSunvillage.util.SettingsPrefUtil;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Opens the settings from MainActivity's menu, lets the user edit the screen, presses Up and hands
     * the result back to MainActivity.
     */
    private static SettingsActivity openEditAndLeave(MainActivity main, String url, boolean history, boolean save) {
        // Uses the intent MainActivity itself started, so SettingsActivity gets exactly what it
        // was given.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.ic_settings));
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, request.intent).setup().get();
        EditText urlText = settings.findViewById(R.id.settings_url);
        assertEquals(SettingsPrefUtil.getUrl(settings), urlText.getText().toString());
        urlText.setText(url);
        ((CheckBox)settings.findViewById(R.id.settings_clear_history)).setChecked(history);
        if (save) {
            settings.findViewById(R.id.settings_save).performClick();
        }
        // android.R.id.home is the Up button; it has to finish the screen whether or not save was
        // pressed.
        settings.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(settings.isFinishing());
        // The result data is null, so MainActivity acts on the result code and the stored
        // preferences alone.
        shadowOf(main).receiveResult(request.intent, shadowOf(settings).getResultCode(), null);
        return settings;
    }

    @Test
    public void savedSettingsReachMainActivityAndUnsavedOnesDoNot() {
        MainActivity main = MainActivityTest.start("http://host/old");
        WebView webView = MainActivityTest.webView(main);

        assertEquals(Activity.RESULT_OK, shadowOf(openEditAndLeave(main, "http://host/new", false, true)).getResultCode());
        assertEquals("http://host/new", shadowOf(webView).getLastLoadedUrl());

        openEditAndLeave(main, "http://host/new", true, true);
        assertTrue(shadowOf(webView).wasClearHistoryCalled());
        assertFalse(shadowOf(webView).wasClearCacheCalled());
        // The flag reads "" again once MainActivity has applied the history clear.
        assertEquals("", SettingsPrefUtil.getCacheClear(main));

        // A different last-loaded URL makes any reload after the unsaved visit show up.
        webView.loadUrl("http://host/elsewhere");
        assertEquals(Activity.RESULT_CANCELED, shadowOf(openEditAndLeave(main, "http://host/unsaved", false, false)).getResultCode());
        assertEquals("http://host/new", SettingsPrefUtil.getUrl(main));
        assertEquals("http://host/elsewhere", shadowOf(webView).getLastLoadedUrl());

        // A saved change keeps its OK result when the screen is recreated, e.g. on rotation.
        ActivityController<SettingsActivity> rotated = Robolectric.buildActivity(SettingsActivity.class).setup();
        rotated.get().findViewById(R.id.settings_save).performClick();
        rotated.recreate();
        assertEquals(Activity.RESULT_OK, shadowOf(rotated.get()).getResultCode());
    }
}
