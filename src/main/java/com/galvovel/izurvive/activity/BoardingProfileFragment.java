/*
 * Boarding screen where the user enters a username. When the view is created, the field is filled
 * from the stored username, and whatever is typed is trimmed and saved back each time the fragment
 * pauses.
 */
package com.galvovel.izurvive.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.galvovel.ginfo.pubg.R;

public class BoardingProfileFragment extends BaseFragment {

    @Bind(R.id.username_edit_text)
    protected EditText usernameEt;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.boarding_profile_fragment, container, false);
        ButterKnife.bind(this, root);

        usernameEt.setText("");
        usernameEt.append(App.getUsername());

        return root;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Trimming strips surrounding whitespace, so "  abc " is stored as "abc".
        App.setUsername(usernameEt.getEditableText().toString().trim());
    }

}
