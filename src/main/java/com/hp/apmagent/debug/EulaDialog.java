/*
 * Shows the license text in a dialog without a title, with accept and cancel buttons. The WebView
 * loads the address held in a string resource. Cancel finishes the hosting activity. Accept stores
 * an accepted flag in SecurePreferences, calls onEulaAccepted on the host, which must be an
 * AgentLoginActivity, and closes the dialog.
 */
package com.hp.apmagent.debug;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import com.hp.apmagent.R;
import com.hp.apmagent.activity.AgentLoginActivity;
import com.hp.lhagent.data.security.SecurePreferences;

public class EulaDialog extends DialogFragment  implements View.OnClickListener {

    // the dialog is shown without a title
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The window feature has to be requested before the dialog's content is set, and that
        // happens after onCreateDialog returns.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //inflate the view
        //container is the parent view this will be attached to
        //false so that the view is not attached to the container here
        View dialogView = inflater.inflate(R.layout.eula_dialog, container, false);

        //the HP eula view
        WebView hpEulaWebView = (WebView) dialogView.findViewById(R.id.hp_eula_view);
        hpEulaWebView.loadUrl(getString(R.string.url_to_load));

        Button btnAccept = (Button) dialogView.findViewById(R.id.accept);
        Button btnCancel = (Button) dialogView.findViewById(R.id.cancel);

        // Only accept goes through this fragment's onClick; cancel has its own listener below.
        btnAccept.setOnClickListener(this);

        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                getActivity().finish();
            }
        });

        return dialogView;
    }

    @Override
    public void onClick(View v) {

        // save value such that eula need not be accepted again
        SecurePreferences.SecureEditor editor = SecurePreferences.getInstance(getActivity()).openEditor();
        editor.putBoolean("is_eula_accepted", true);
        // The flag is committed before the host is notified, so the host continues with the
        // acceptance already stored.
        editor.commit();

        ((AgentLoginActivity) getActivity()).onEulaAccepted();
        // Dismissed last, after the host has been told about the acceptance.
        dismiss();
    }
}
