/*
 * Inflates the leads layout and adds no behaviour of its own. Connectivity banner handling and
 * event-bus registration while started come from the base class, and apply only if the layout
 * contains the banner views.
 */
package com.zenredor.v2.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenredor.R;

public class ProfileLeadsFragment extends GripBaseFragment {

    /**
     * Public no-argument constructor required for fragment re-instantiation; create instances through newInstance.
     */
    public ProfileLeadsFragment() {
    }

    /**
     * Takes no arguments, so the fragment is created without an arguments Bundle.
     */
    public static ProfileLeadsFragment newInstance() {
        return new ProfileLeadsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.profile_leads_fragment, container, false);
        initViews(rootView);
        return rootView;
    }

    private void initViews(View view) {
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
