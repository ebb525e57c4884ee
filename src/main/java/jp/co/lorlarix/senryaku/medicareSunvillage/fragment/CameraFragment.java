/*
 * Shows the code reader's camera preview and turns one read into two maps for the attached
 * activity: per-code info in read order and, when the arguments ask for it, each code's bitmap
 * under the same key. The reader is built in onCreateView from the argument bundle, started in
 * onResume and stopped in onPause, so reads reach onRead only while the fragment is resumed. After
 * handing the maps to the listener, the fragment pops itself off the back stack, which returns to
 * the page.
 */
package jp.co.lorlarix.senryaku.medicareSunvillage.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import ccsdk.CodeReader;
import jp.co.lorlarix.senryaku.medicareSunvillage.util.CCInfo;

/**
 * CameraFragment.java
 * カメラによるコード読取画面
 */
public class CameraFragment extends Fragment implements CodeReader.Listener {

    /**
     * 読取結果の通知先（アタッチ先のアクティビティ）
     */
    public interface CameraFragmentListener {
        void onCameraFragmentCaptured(Map<String, CCInfo> ccInfoMap, Map<String, Bitmap> bitmapMap);
    }

    private CameraFragmentListener mListener;
    private CodeReader mCodeReader;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast fails with ClassCastException when the host activity does not implement
        // CameraFragmentListener.
        mListener = (CameraFragmentListener)context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // mode, lineWidth はオプションで省略されることがある（null, 0）
        Bundle args = getArguments();
        // getArguments() must be non-null here, so the fragment has to be given its bundle before
        // it is shown; the view returned below is this reader's own preview.
        mCodeReader = new CodeReader(getContext(), args.getString("mode"), args.getInt("lineWidth"));
        return mCodeReader.getPreview();
    }

    @Override
    public void onResume() {
        super.onResume();
        mCodeReader.start(this);
    }

    @Override
    public void onPause() {
        mCodeReader.stop();
        super.onPause();
    }

    /**
     * 読取完了
     * returnImage が true の時、各コードの画像を images["keyX"] に入れ imageKey に "keyX" を設定、
     * それ以外は imageKey を "0" とする
     */
    @Override
    public void onRead(int[] codes, Bitmap[] images) {
        boolean returnImage = getArguments().getBoolean("returnImage");
        // LinkedHashMap keeps the codes in read order; the bitmap map is only looked up by key, so
        // HashMap's order does not matter.
        Map<String, CCInfo> ccInfoMap = new LinkedHashMap<>();
        Map<String, Bitmap> bitmapMap = new HashMap<>();
        // Example: codes {101, 202} with returnImage true give key1 → 101 and key2 → 202, each
        // imageKey equal to its key and both bitmaps in bitmapMap; with returnImage false both
        // imageKeys are "0" and bitmapMap stays empty.
        for (int i = 0; i < codes.length; i++) {
            String key = "key" + (i + 1);
            CCInfo ccInfo = new CCInfo();
            ccInfo.ccId = codes[i];
            ccInfo.imageKey = "0";
            if (returnImage) {
                ccInfo.imageKey = key;
                bitmapMap.put(key, images[i]);
            }
            ccInfoMap.put(key, ccInfo);
        }
        // The listener runs before the pop, while the fragment is still attached and its arguments
        // are still readable.
        mListener.onCameraFragmentCaptured(ccInfoMap, bitmapMap);
        // 読取後はページに戻る
        getFragmentManager().popBackStack();
    }
}
