/*
 * Shows each of LoginOptions as one row of the sign-in list; a tap on a row calls the callback of
 * its option.
 */
package com.hp.apmagent.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.hp.apmagent.R;

/**
 * Lists one row for each LoginOptions constant, in declaration order. A row's adapter position is
 * the constant's ordinal, so reordering the enum reorders the list.
 */
public class LoginOptionAdapter extends RecyclerView.Adapter<LoginOptionAdapter.OptionHolder> {

    private final LoginOptions.LoginOptionCallbacks callbacks;

    public LoginOptionAdapter(LoginOptions.LoginOptionCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public OptionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The cast needs login_option_item's root view to be a TextView. That view is both the row
        // and its label.
        return new OptionHolder((TextView) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.login_option_item, parent, false));
    }

    @Override
    public void onBindViewHolder(OptionHolder holder, int position) {
        // The position indexes values() directly. This stays in range because getItemCount reports
        // the same values() length.
        final LoginOptions option = LoginOptions.values()[position];
        holder.label.setText(option.label);
        holder.label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only EMAIL has its own branch; every other constant, PIN today, calls
                // onPinOptionSelected.
                if (option == LoginOptions.EMAIL) {
                    callbacks.onEmailOptionSelected();
                } else {
                    callbacks.onPinOptionSelected();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return LoginOptions.values().length;
    }

    static class OptionHolder extends RecyclerView.ViewHolder {
        final TextView label;

        OptionHolder(TextView label) {
            super(label);
            this.label = label;
        }
    }
}
