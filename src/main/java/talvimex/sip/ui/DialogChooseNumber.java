/*
 * Shows a dialog listing the given numbers, one row each with the same icon, under a title taken
 * from resources in the constructor. Tapping a row passes that row's text to the
 * DialogChooseNumberListener and then dismisses the dialog.
 */
package talvimex.sip.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.baidu.navisdk.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import talvimex.sip.utils.StringTools;

public class DialogChooseNumber extends Dialog implements View.OnClickListener, AdapterView.OnItemClickListener {
    private final String LIST_ITEM_IMAGE = "item_image";
    private final String LIST_ITEM_NAME = "item_name";
    private ListView itemList;
    private TextView tvTitle;
    private DialogChooseNumberListener listener;
    /**
     * Read when onCreate builds the list, so it must be non-null by then. An empty list shows no
     * rows, and duplicates show as separate rows.
     */
    private ArrayList<String> entries;
    String title;

    public DialogChooseNumber(Context context, ArrayList<String> entries, DialogChooseNumberListener listener) {
        super(context, R.style.nsdk_string_navi_route_option);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The title comes from this resource and is applied in initView once the content view
        // exists.
        this.title = context.getString(R.id.bnav_rg_enlargeroadmap_info_layout);
        this.entries = entries;
        this.listener = listener;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(talvimex.baidianlianmen.R.layout.dialog_list);
        initView();
    }

    private void initView() {
        tvTitle = findViewById(talvimex.baidianlianmen.R.id.dialog_textview_title);
        if (!StringTools.isNull(title))
            tvTitle.setText(title);
        itemList = findViewById(talvimex.baidianlianmen.R.id.customItemList);
        initList();
        itemList.setOnItemClickListener(this);
    }

    private void initList() {
        ArrayList<Map<String, Object>> listItem = new ArrayList<Map<String, Object>>();

        for (String number : entries) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put(LIST_ITEM_IMAGE, R.drawable.nsdk_drawable_rg_ic_net_refresh);
            map.put(LIST_ITEM_NAME, number);
            listItem.add(map);
        }

        SimpleAdapter adapter = new SimpleAdapter(getContext(), listItem,
                talvimex.baidianlianmen.R.layout.dialog_list_item, new String[] { LIST_ITEM_IMAGE, LIST_ITEM_NAME },
                new int[] { talvimex.baidianlianmen.R.id.custome_item_picture,
                        talvimex.baidianlianmen.R.id.custome_item_name });
        // The adapter keeps the map list built here; entries is not read again after this.
        itemList.setAdapter(adapter);
    }

    /**
     * Before onCreate, tvTitle is null and the call does nothing, so the constructor's resource
     * title is shown instead.
     */
    public void setDialogTitle(String title) {
        if (tvTitle != null)
            tvTitle.setText(title);
    }

    public void setDialogTitle(int resId) {
        if (tvTitle != null)
            tvTitle.setText(getContext().getString(resId));
    }

    @Override
    public void onClick(View v) {
    }
    
    /**
     * Receives the displayed text of the chosen row.
     */
    public interface DialogChooseNumberListener{
    	void onItemClick(String number);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The number is read from the row's text view.
        TextView tvNumber = view.findViewById(talvimex.baidianlianmen.R.id.custome_item_name);
        String number =  tvNumber.getText().toString();
        // With no listener, the tap only dismisses the dialog.
        if (listener != null)
            listener.onItemClick(number);
        // Dismissed after notifying, so the listener runs while the dialog is still showing.
        dismiss();
    }
}
