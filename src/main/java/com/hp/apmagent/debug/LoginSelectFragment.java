/*
 * Lists sign-in options in a vertical RecyclerView and forwards each choice to the hosting
 * activity. LoginOptionAdapter receives this fragment as its callbacks, so a tapped option calls
 * one of the three option methods. Those methods relay the choice to the LoginSelectListener
 * captured in onAttach. The host must implement that interface, or attaching throws
 * ClassCastException.
 */
package com.hp.apmagent.debug;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.hp.apmagent.R;
import com.hp.apmagent.adapter.LoginOptionAdapter;
import com.hp.apmagent.adapter.LoginOptions;
import com.hp.apmagent.utils.DividerItemDecoration;

@Deprecated
public class LoginSelectFragment extends Fragment implements LoginOptions.LoginOptionCallbacks {

    // our recycler view
    private RecyclerView recyclerView;
    // our main container activity
    private LoginSelectListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflate the view
        View selectView = inflater.inflate(R.layout.login_select, container, false);

        // The decoration, layout manager, animator and adapter are all attached before the view is
        // returned.
        recyclerView = (RecyclerView) selectView.findViewById(R.id.recyclerview);

        // construct the divider item decoration for the recycler view
        RecyclerView.ItemDecoration decoration = new DividerItemDecoration(this.getActivity(),
                LinearLayoutManager.VERTICAL);

        // set this as our item view decoration
        recyclerView.addItemDecoration(decoration);

        // set the layout to vertical list (default behavior)
        recyclerView.setLayoutManager(new LinearLayoutManager(this.getActivity()));
        // set the animation on the list
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // set our adapter
        recyclerView.setAdapter(new LoginOptionAdapter(this));


        return selectView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // ensure that the activity implements the listener interface
        try {
            // Casting at attach time makes a host without the interface fail at once rather than
            // on the first tap.
            listener = (LoginSelectListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnSignInOptionSelectedListener");
        }
    }

    @Override
    public void onEmailOptionSelected() {
        // fire off the email authentication
        listener.onUseEmail();
    }

    @Override
    public void onSsoOptionSelected() {

        // Each option callback maps one to one onto a listener method, with no state kept here.
        listener.onUseSso();
    }

    @Override
    public void onPinOptionSelected() {
        listener.onUsePin();
    }

    /**
     * Implemented by the host activity. ByodFragment also casts its host to this interface and
     * calls onUsePin from its next button.
     */
    public interface LoginSelectListener {

        void onUseSso();

        void onUsePin();

        void onUseEmail();
    }
}
