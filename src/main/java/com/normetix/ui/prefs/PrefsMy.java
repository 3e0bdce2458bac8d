/*
 * Preference screen that points its codecs entry at the Codecs activity and, on destroy,
 * broadcasts a restart request so the service reloads settings.
 */
package com.normetix.ui.prefs;

import android.content.Intent;
import android.preference.Preference;

import com.baidu.navisdk.R;

public class PrefsMy extends GenericPrefs {

    // Codecs
    private static final String MEDIA_CODEC_LIST_KEY = "codecs_list";


    @Override
    protected int getXmlPreferences() {
        return R.dimen.nsdk_header_footer_top_bottom_padding;
    }

    @Override
    protected void afterBuildPrefs() {
        super.afterBuildPrefs();

        // Looked up only after the parent's build step, so the hierarchy holding this key already
        // exists; tapping it then launches Codecs.
        Preference codecsListPref = findPreference(MEDIA_CODEC_LIST_KEY);
        Intent intent = new Intent(PrefsMy.this, Codecs.class);
        codecsListPref.setIntent(intent);

    }
    @Override
    protected void updateDescriptions() {
        // Not useful here
    }
    
    @Override
    protected void onDestroy() {
        // Restart service to use new settings
        Intent serviceIntent = new Intent("bdlm.sip.service.ACTION_SIP_REQUEST_RESTART");
        // Sent on every destroy, whether or not any setting changed.
        sendBroadcast(serviceIntent);
        super.onDestroy();
    }
}
