/*
 * Settings screen that fills the URL field from the stored preference and, on save, writes the
 * typed URL and a history/cache clear flag through SettingsPrefUtil, then tells the attached
 * activity to apply them. The fragment keeps no state of its own; everything it changes lives in
 * the shared preferences, where the activity reads it.
 */
package jp.co.lorlarix.senryaku.medicareSunvillage.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import jp.co.lorlarix.senryaku.medicareSunvillage.R;
import jp.co.lorlarix.senryaku.medicareSunvillage.util.SettingsPrefUtil;

/**
 * SettingsFragment.java
 * 設定画面（URL、履歴／キャッシュ削除）
 */
public class SettingsFragment extends Fragment {

    /**
     * 設定変更通知先（アタッチ先のアクティビティ）
     */
    public interface SettingsFragmentListener {
        void onSettingsChanged();
    }

    private SettingsFragmentListener mListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails with ClassCastException unless the host activity implements
        // SettingsFragmentListener.
        mListener = (SettingsFragmentListener)context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_settings, container, false);
        final EditText eUrl = v.findViewById(R.id.settings_url);
        final CheckBox cHistory = v.findViewById(R.id.settings_clear_history);
        final CheckBox cCache = v.findViewById(R.id.settings_clear_cache);
        // Shows "" when no URL has been stored yet.
        eUrl.setText(SettingsPrefUtil.getUrl(getContext()));
        v.findViewById(R.id.settings_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stored as typed, so an empty field saves an empty URL.
                SettingsPrefUtil.setUrl(getContext(), eUrl.getText().toString());
                // "history,cache" ("1" = 削除)。どちらも未選択なら "" とし、URLを再読込させる
                String clearStr = "";
                if (cHistory.isChecked() || cCache.isChecked()) {
                    // Example: history checked and cache unchecked give "1,0"; both checked give
                    // "1,1".
                    clearStr = (cHistory.isChecked() ? "1" : "0") + "," + (cCache.isChecked() ? "1" : "0");
                }
                // Written on every save, so a flag left from an earlier save is replaced, by ""
                // too.
                SettingsPrefUtil.setCacheClear(getContext(), clearStr);
                // Called only after both writes; apply() updates the in-memory preferences at
                // once, so the listener already reads the new values.
                mListener.onSettingsChanged();
            }
        });
        return v;
    }
}
