// Stand-in for the cocos2d-x engine's Java side (not here): only the members ChipMaster calls.
// No GL rendering; the GL thread is replaced by the main looper.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class Cocos2dxActivity extends Activity {
    protected Cocos2dxGLSurfaceView mGLSurfaceView;
    private final Handler glThread = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    public void init() {
    }

    public Cocos2dxGLSurfaceView onCreateView() {
        return new Cocos2dxGLSurfaceView(this);
    }

    protected static boolean isAndroidEmulator() {
        return Build.PRODUCT != null && Build.PRODUCT.contains("sdk");
    }

    /** Runs the runnable after those posted before it. */
    public void runOnGLThread(Runnable runnable) {
        glThread.post(runnable);
    }
}
