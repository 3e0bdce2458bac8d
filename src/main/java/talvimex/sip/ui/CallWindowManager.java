/*
 * Holds at most one large window and one HidingCallView as screen overlays, in static fields
 * shared by all callers. Each create method adds its view only when none is held. The matching
 * remove method takes the view off the screen and clears the field, so the next create adds a
 * fresh one. Layout parameters are built on first creation and reused afterwards, and one
 * WindowManager, taken from the first context given, serves every call.
 */
package talvimex.sip.ui;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

/**
 * 用于控制悬浮窗口view的创建和移除。
 */
public class CallWindowManager {
    /**
     * 悬浮窗view的实例
     */
    private static CallWindowBigView bigWindow;

    private static HidingCallView callView;

    /**
     * 大悬浮窗View的参数
     */
    private static LayoutParams bigWindowParams;

    private static LayoutParams callViewParams;

    /**
     * 用于控制在屏幕上添加或移除悬浮窗
     */
    private static WindowManager mWindowManager;

    /**
     * 创建一个大悬浮窗。初始位置为屏幕的左上角
     */
    public static void createBigWindow(Context context) {
        WindowManager windowManager = getWindowManager(context);

        if (bigWindow == null) {
            bigWindow = new CallWindowBigView(context);
            // The parameters are built after the view, whose constructor sets viewWidth and
            // viewHeight. Because they are kept, later windows reuse the size from the first one.
            if (bigWindowParams == null) {
                bigWindowParams = new LayoutParams();
                bigWindowParams.x = 0;
                bigWindowParams.y = 0;
                bigWindowParams.type = LayoutParams.TYPE_PHONE;
                bigWindowParams.format = PixelFormat.RGBA_8888;
                bigWindowParams.gravity = Gravity.LEFT | Gravity.TOP;
                bigWindowParams.width = CallWindowBigView.viewWidth;
                bigWindowParams.height = CallWindowBigView.viewHeight;
                // Touches outside the window pass to the windows behind it, and the overlay takes
                // no key input.
                bigWindowParams.flags = LayoutParams.FLAG_NOT_TOUCH_MODAL | LayoutParams.FLAG_NOT_FOCUSABLE;
            }
            windowManager.addView(bigWindow, bigWindowParams);
        }
    }

    public static void createCallWindow(Context context) {
        WindowManager windowManager = getWindowManager(context);

        if (callView == null) {
            callView = new HidingCallView(context);
            if (callViewParams == null) {
                callViewParams = new LayoutParams();
                callViewParams.x = 0;
                callViewParams.y = 0;
                // No pixel format is set for this window, unlike the large window.
                callViewParams.type = LayoutParams.TYPE_SYSTEM_ALERT;
                callViewParams.gravity = Gravity.LEFT | Gravity.TOP;
                // Read after the HidingCallView constructor above has run, which is the same order
                // used for the large window.
                callViewParams.width = HidingCallView.viewWidth;
                callViewParams.height = HidingCallView.viewHeight;
                callViewParams.flags = LayoutParams.FLAG_NOT_TOUCH_MODAL | LayoutParams.FLAG_NOT_FOCUSABLE;
            }
            windowManager.addView(callView, callViewParams);
        }
    }

    /**
     * 将大悬浮窗从屏幕上移除。
     */
    public static void removeBigWindow(Context context) {
        // Calling this while no window is showing does nothing.
        if (bigWindow != null) {
            WindowManager windowManager = getWindowManager(context);
            windowManager.removeView(bigWindow);
            bigWindow = null;
        }
    }

    public static void removeCallWindow(Context context) {
        if (callView != null) {
            WindowManager windowManager = getWindowManager(context);
            windowManager.removeView(callView);
            callView = null;
        }
    }

    /**
     * 判断大悬浮窗是否正在显示。
     * 
     * @return 大悬浮窗正在显示返回true，否则返回false。
     */
    public static boolean isWindowShowing() {
        // Reflects only the large window; the call view is not considered.
        return bigWindow != null;
    }

    /**
     * 如果WindowManager还未创建，则创建一个新的WindowManager返回。否则返回当前已创建的WindowManager。
     * 
     * @return WindowManager的实例，用于控制在屏幕上添加或移除悬浮窗。
     */
    private static WindowManager getWindowManager(Context context) {
        // Once the first context has supplied the service, later contexts are ignored.
        if (mWindowManager == null) {
            mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        }
        return mWindowManager;
    }

}
