/*
 * Lets the user pick device ownership from a spinner, shows a matching explanation, and enables a
 * next button that hands off to the hosting activity. onAttach casts the host to
 * LoginSelectFragment.LoginSelectListener. onCreateView wires the spinner and restores a stored
 * choice from SecurePreferences. The next button then calls onUsePin on that listener.
 * onItemSelected maps the chosen entry's text to the personalOwner flag and the button state.
 */
package com.hp.apmagent.debug;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.hp.apmagent.R;
import com.hp.util.Logger;
import com.hp.lhagent.data.security.SecurePreferences;

/**
 * A fragment in which the user selects whether the device is personally or company owned.
 */
public class ByodFragment extends Fragment implements AdapterView.OnItemSelectedListener {

    private final static String TAG = ByodFragment.class.getSimpleName();
    // the login listener
    LoginSelectFragment.LoginSelectListener listener;
    /**
     * Context of the inflated layout, set in onCreateView and used by onItemSelected to read
     * string resources.
     */
    Context context;

    TextView selectionInfo;
    Button nextButton;
    /**
     * True for personal and false for company; it changes only when a real choice is selected or a
     * stored value is restored. The host reads and stores it when next is pressed.
     */
    public boolean  personalOwner;

    TextView privacyStatement;

    // inflate the layout view
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflate the layout
        View layout = inflater.inflate(R.layout.byod_fragment, container, false);
        context = layout.getContext();
        selectionInfo = (TextView) layout.findViewById(R.id.byod_selection_information);
        // INVISIBLE rather than GONE keeps the text's space in the layout, so the screen does not
        // shift when a choice appears.
        selectionInfo.setVisibility(View.INVISIBLE);
        // Lets long explanation text scroll inside the TextView.
        selectionInfo.setMovementMethod(new ScrollingMovementMethod());
        privacyStatement = (TextView) layout.findViewById(R.id.privacy_statement);
        // Makes links inside the privacy statement text clickable.
        privacyStatement.setMovementMethod(LinkMovementMethod.getInstance());

        Spinner type = (Spinner) layout.findViewById(R.id.byod_selection_spinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.byod_selection,
                R.layout.byod_spinner_item);

        // set our custom crafted dropdown list
        adapter.setDropDownViewResource(R.layout.byod_spinner_list);
        type.setAdapter(adapter);
        type.setOnItemSelectedListener(this);

        //initialize the selection
        SecurePreferences preferences = SecurePreferences.getInstance(context);
        String SELECTION = "byod_selection";
        // The stored value is read only when the key exists, so getBoolean's false default is
        // never used on its own. Positions 1 and 2 are the array entries that onItemSelected
        // treats as personal and company.
        if(preferences.contains(SELECTION)) {
            personalOwner = preferences.getBoolean(SELECTION, false);
            if (personalOwner) {
                type.setSelection(1);
                selectionInfo.setText(context.getResources().getString(R.string.byod_owner_personal_info));
            } else {
                type.setSelection(2);
                selectionInfo.setText(context.getResources().getString(R.string.byod_owner_company_info));
            }
            selectionInfo.setVisibility(View.VISIBLE);
        }
        // onAttach runs before onCreateView, so listener is already set by the time this button
        // can be clicked.
        nextButton = (Button) layout.findViewById(R.id.byod_selection_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.log(TAG,"sending to listener");

                // send to listener
                listener.onUsePin();
            }
        });

        return layout;
    }

    // overriden to assign the listener from our container
    // which should be the activity this is being hosted in
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // ensure that the activity implements the listener interface
        try {
            listener = (LoginSelectFragment.LoginSelectListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnSignInOptionSelectedListener");
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, android.view.View view,
                               int position, long id) {

        // Matches by displayed text, ignoring case, against the same string array the adapter was
        // built from. For example, position 2 matches neither entry 0 nor entry 1 and falls to the
        // company branch.
        String selection = (String) parent.getItemAtPosition(position);
        Logger.log(TAG,"Selection: " + selection);
        String[] array = context.getResources().getStringArray(R.array.byod_selection);

        // The first entry acts as a placeholder: next is disabled and personalOwner keeps its
        // previous value.
        if (array[0].equalsIgnoreCase(selection)) {
            nextButton.setEnabled(false);
            selectionInfo.setVisibility(View.INVISIBLE);
        } else if (array[1].equalsIgnoreCase(selection)) {
            nextButton.setEnabled(true);
            personalOwner = true;
            selectionInfo.setText(context.getResources().getString(R.string.byod_owner_personal_info));
            selectionInfo.setVisibility(View.VISIBLE);
        } else {
            nextButton.setEnabled(true);
            personalOwner = false;
            selectionInfo.setText(context.getResources().getString(R.string.byod_owner_company_info));
            selectionInfo.setVisibility(View.VISIBLE);
        }

    }

    /**
     * A cleared selection changes nothing, so the last choice and button state stay as they were.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

}
