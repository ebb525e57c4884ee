package jp.co.lorlarix.senryaku.medicareSunvillage.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import jp.co.lorlarix.senryaku.medicareSunvillage.R;
import jp.co.lorlarix.senryaku.medicareSunvillage.fragment.SettingsFragment;

/**
 * SettingsActivity.java
 * 設定画面
 */
public class SettingsActivity extends AppCompatActivity implements SettingsFragment.SettingsFragmentListener {

    private int mResultCode = RESULT_CANCELED;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        addActionBar();

        // Defaults to canceled, so leaving without changes makes MainActivity skip its refresh. A
        // recreated screen keeps the result set before.
        if (savedInstanceState != null) {
            mResultCode = savedInstanceState.getInt("resultCode");
        }
        setResult(mResultCode);
    }

    /**
     * onSaveInstanceState(Bundle outState)
     *
     * @param outState 保存状態
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("resultCode", mResultCode);
    }

    /**
     * addActionBar()
     *
     */
    protected void addActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // ホーム画面で左上に戻るボタンを表示する
            actionBar.setDisplayHomeAsUpEnabled(true);
            // ホームボタンを有効にする
            actionBar.setHomeButtonEnabled(true);
        }
    }

    /**
     * onOptionsItemSelected(MenuItem menuItem)
     *
     * @param menuItem menuItem
     * @return 実行結果
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean result;
        int id = menuItem.getItemId();

        if (id == android.R.id.home) {
            // Finishing returns whichever result was set last.
            finish();
            result = true;
        } else {
            result = super.onOptionsItemSelected(menuItem);
        }
        return result;
    }

    /**
     * 設定変更通知
     *
     */
    @Override
    public void onSettingsChanged() {
        // Once set, the result stays RESULT_OK, also when the screen is recreated.
        mResultCode = RESULT_OK;
        setResult(mResultCode);
    }

}
