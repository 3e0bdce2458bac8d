package talvimex.sip.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import talvimex.baidianlianmen.R;

/**
 * The small window shown while a callback is awaited.
 */
public class HidingCallView extends LinearLayout {
    /**
     * Filled in by the constructor from the layout's root and read by CallWindowManager.
     */
    public static int viewWidth;
    public static int viewHeight;

    public HidingCallView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.hiding_call_view, this);
        View view = findViewById(R.id.layout_hiding_call);
        // The root's layout width and height, in pixels or as the negative MATCH_PARENT and
        // WRAP_CONTENT values. Each new view overwrites them.
        viewWidth = view.getLayoutParams().width;
        viewHeight = view.getLayoutParams().height;
    }
}
