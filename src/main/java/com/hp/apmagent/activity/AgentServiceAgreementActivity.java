/*
 * Shows the service agreement page in a WebView and returns the user's choice to the starting
 * activity as a result code. Accepting stores is_eula_accepted as true in SecurePreferences and
 * returns RESULT_OK; declining stores nothing and returns RESULT_CANCELED.
 */
package com.hp.apmagent.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.hp.apmagent.R;
import com.hp.lhagent.data.security.SecurePreferences;
import com.hp.util.Logger;

public class AgentServiceAgreementActivity extends BaseActivity {
    private static final String TAG = AgentServiceAgreementActivity.class.getSimpleName();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.debug(TAG, "Into onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lh_agent_service_agreement);
        WebView webView = (WebView) findViewById(R.id.hp_eula_view);
        // The page address comes from a string resource, not from the intent.
        webView.loadUrl(getString(R.string.url_to_load));

        final Button btnAccept = (Button) findViewById(R.id.activate_button);
        final Button btnDecline = (Button) findViewById(R.id.decline_button);

        btnAccept.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view) {
              SecurePreferences securePreferences;
              final Context appContext = getApplicationContext();
              securePreferences = SecurePreferences.getInstance(appContext);
              final SecurePreferences.SecureEditor editor = securePreferences.openEditor();
              editor.putBoolean("is_eula_accepted", true);
              editor.commit();
              // Leaving by the Back key sets no result here, which the caller receives as
              // RESULT_CANCELED, the same as Decline.
              AgentServiceAgreementActivity.this.setResult(Activity.RESULT_OK);
              AgentServiceAgreementActivity.this.finish();
           }
        });

        btnDecline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AgentServiceAgreementActivity.this.setResult(Activity.RESULT_CANCELED);
                AgentServiceAgreementActivity.this.finish();
            }
        });
    }
}
