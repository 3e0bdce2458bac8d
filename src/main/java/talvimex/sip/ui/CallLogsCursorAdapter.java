/*
 * Fills call log list rows from a cursor. newView inflates the call_log_entry layout and stores
 * its child views in a RecentCallsListItemViews holder as the view's tag. bindView reads that tag
 * back and writes the name or number, a relative date, and a type icon and label. Columns are read
 * by position (1 name, 3 date, 4 number, 5 type), so the cursor handed in must list them in that
 * order. The three type icons are loaded once in the constructor and shared by every row.
 */
package talvimex.sip.ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.provider.CallLog;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import talvimex.baidianlianmen.R;
import talvimex.sip.utils.StringTools;

public class CallLogsCursorAdapter extends ResourceCursorAdapter {

    /**
     * Loaded once per adapter, so binding a row does not load drawables from resources again.
     */
    private Drawable drawableIncoming;
    private Drawable drawableOutgoing;
    private Drawable drawableMissed;

    public CallLogsCursorAdapter(Context context, Cursor c) {
        super(context, R.layout.call_log_entry, c);
        drawableIncoming = context.getResources().getDrawable(
                R.drawable.icon_incoming_call);
        drawableOutgoing = context.getResources().getDrawable(
                R.drawable.icon_outgoing_call);
        drawableMissed = context.getResources().getDrawable(
                R.drawable.icon_missed_call);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The tag is the holder set in newView, so a view not made by newView would have no holder
        // here.
        RecentCallsListItemViews views = (RecentCallsListItemViews) view
                .getTag();
        // Show the cached name if there is one, otherwise the number

        final String name = cursor.getString(1);
        String number = cursor.getString(4);
        // A null number becomes empty so that the trim call below does not throw.
        if (number == null)
            number = "";
        if (StringTools.isUnKnownPhoneNumber(number.trim())) {
            // views.number also stores this replacement text, so for unknown numbers getNumber
            // returns it rather than the cursor value.
            number = context.getString(com.baidu.navisdk.R.id.infor_imageview);
        }
        views.numberView.setText((!TextUtils.isEmpty(name)) ? name : number);
        views.number = number;
        // Type and date are stored as text in columns 5 and 3; a null or non-numeric value makes
        // parseInt or parseLong throw NumberFormatException.
        int calltype = Integer.parseInt(cursor.getString(5));
        long dateval = Long.parseLong(cursor.getString(3));
        views.dateView.setText(DateUtils.getRelativeTimeSpanString(context,
                dateval, false));

        // A type other than incoming, outgoing or missed shows no icon and no label, so nothing
        // is left from the row this view showed before.
        switch (calltype) {
            case CallLog.Calls.INCOMING_TYPE:
                views.calltypeIcon.setImageDrawable(drawableIncoming);
                views.calltypeView.setText(context
                        .getString(com.baidu.navisdk.R.id.bnav_rg_enlargeroadmap_image));
                break;

            case CallLog.Calls.OUTGOING_TYPE:
                views.calltypeIcon.setImageDrawable(drawableOutgoing);
                views.calltypeView.setText(context
                        .getString(com.baidu.navisdk.R.id.bnav_rg_enlargeroadmap_carpos_layout));
                break;

            case CallLog.Calls.MISSED_TYPE:
                views.calltypeIcon.setImageDrawable(drawableMissed);
                views.calltypeView.setText(context
                        .getString(com.baidu.navisdk.R.id.bnav_rg_enlargeroadmap_carpos_image));
                break;

            default:
                views.calltypeIcon.setImageDrawable(null);
                views.calltypeView.setText("");
                break;
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        View view = super.newView(context, cursor, parent);
        RecentCallsListItemViews views = new RecentCallsListItemViews();
        views.numberView = view.findViewById(R.id.call_log_number);
        views.calltypeIcon = view
                .findViewById(R.id.call_log_type_icon);
        views.calltypeView = view.findViewById(R.id.call_log_type);
        views.dateView = view.findViewById(R.id.call_log_date);

        // Stored so that each later bindView of this recycled view finds its children without
        // calling findViewById again.
        view.setTag(views);
        return view;
    }

    /**
     * Class for caching the recent rows
     */
    public static final class RecentCallsListItemViews {
        TextView numberView, calltypeView, dateView;
        ImageView calltypeIcon;
        /**
         * The last number bound to this row, already replaced for unknown numbers, and read
         * through getNumber.
         */
        String number;
        
        public String getNumber() {
            return number;
        }
    }
}
