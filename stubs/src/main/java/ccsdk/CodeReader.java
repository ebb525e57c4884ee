/*
 * Stand-in for the camera code-reader SDK and the camera: both are outside code and a device that
 * no registry serves. It reads no image and knows no codes of its own: a run or a test hands it what
 * the camera sees through see(), and it passes those reads to the started reader's listener.
 */
package ccsdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

public class CodeReader {

    /**
     * Receives the codes read in one frame, with each code's image at the same index.
     */
    public interface Listener {
        void onRead(int[] codes, Bitmap[] images);
    }

    private static CodeReader sStarted;

    private final View mPreview;
    private Listener mListener;

    /**
     * The mode and the line width set up the real camera's reading; with no camera they are unused.
     */
    public CodeReader(Context context, String mode, int lineWidth) {
        mPreview = new View(context);
        mPreview.setBackgroundColor(Color.BLACK);
    }

    public View getPreview() {
        return mPreview;
    }

    public void start(Listener listener) {
        mListener = listener;
        sStarted = this;
    }

    public void stop() {
        if (sStarted == this) {
            sStarted = null;
        }
    }

    /**
     * Hands the started reader what the camera sees; without a started reader nothing is read.
     */
    public static void see(int[] codes, Bitmap[] images) {
        if (sStarted != null) {
            sStarted.mListener.onRead(codes, images);
        }
    }
}
