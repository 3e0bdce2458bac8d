/*
 * Builds the content of the large floating call window. It shows the contact name and a spaced
 * form of callNumber, and records its layout size in static fields. CallWindowManager reads
 * viewWidth and viewHeight right after constructing this view. So callNumber must be set before
 * construction, and the sizes exist only after it.
 */
package talvimex.sip.ui;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import talvimex.baidianlianmen.R;
import talvimex.sip.contacts.ContactsWrapper;
import talvimex.sip.services.CallWindowService;
import talvimex.sip.utils.StringTools;

public class CallWindowBigView extends LinearLayout {
    public static int viewWidth;
    public static int viewHeight;

    public static String callNumber = "";

    public CallWindowBigView(final Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.call_window_big, this);
        View view = findViewById(R.id.layout_call_window);
        TextView tvName = findViewById(R.id.tv_name);
        TextView tvNumber = findViewById(R.id.tv_number);
        viewWidth = view.getLayoutParams().width;
        viewHeight = view.getLayoutParams().height;

        // When StringTools.isNull accepts callNumber, both text views keep what the layout gives
        // them.
        if (!StringTools.isNull(callNumber)) {
            tvName.setText(ContactsWrapper.getInstance().getContactNameByNumber(context, callNumber));

            if (StringTools.isChinaMobilePhoneNumber(callNumber)) {
                // The static field is overwritten with the spaced text. For an accepted 11-digit
                // value such as 12345678901 this gives 123 4567 8901. Other 11-character values
                // become 123 45678901, and 12-character ones such as 012345678901 become 0123
                // 45678901.
                callNumber = callNumber.substring(0, 3) + " " + callNumber.substring(3, 7) + " " + callNumber.substring(7);
            } else if (callNumber.length() == 11) {
                callNumber = callNumber.substring(0, 3) + " " + callNumber.substring(3, callNumber.length());
            } else if (callNumber.length() == 12) {
                callNumber = callNumber.substring(0, 4) + " " + callNumber.substring(4, callNumber.length());
            }
            tvNumber.setText(callNumber);
        }

        findViewById(R.id.back).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                CallWindowManager.removeBigWindow(context);
                Intent intent = new Intent(getContext(), CallWindowService.class);
                context.stopService(intent);
            }
        });
    }
}
