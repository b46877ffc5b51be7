/*
 * Fills a static screen. bindView looks up the five text views and wires the back row to
 * onBackArrowClick. initResources then sets each view from the current translation and applies
 * fonts. Nothing is fetched from the network here.
 */
package com.zenredor.menu.profile;

import android.view.View;
import android.widget.TextView;

import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.fragments.BaseFragmentNew;
import com.zenredor.util.FontContainer;

/**
 * The "About us & Legal" screen: the about-us and legal texts from the event's translations.
 */
public class AboutFragment extends BaseFragmentNew {

    private TextView titleTv;
    private TextView aboutUsHeaderTv;
    private TextView aboutUsBodyTv;
    private TextView legalHeaderTv;
    private TextView legalBodyTv;

    @Override
    public int getLayoutResource() {
        return R.layout.fragment_about;
    }

    @Override
    protected void bindView(View view) {
        titleTv = view.findViewById(R.id.about_title_tv);
        aboutUsHeaderTv = view.findViewById(R.id.about_us_header_tv);
        aboutUsBodyTv = view.findViewById(R.id.about_us_body_tv);
        legalHeaderTv = view.findViewById(R.id.about_legal_header_tv);
        legalBodyTv = view.findViewById(R.id.about_legal_body_tv);
        view.findViewById(R.id.about_back_ll).setOnClickListener(v -> onBackArrowClick());
    }

    @Override
    public void initResources(View view) {
        super.initResources(view);
        // Texts are read from App.data when the view is set up, so a translation that changes
        // later shows only once the view is built again.
        titleTv.setText(App.data.getTranslation().aboutTitle);
        aboutUsHeaderTv.setText(App.data.getTranslation().aboutAboutUsHeader);
        aboutUsBodyTv.setText(App.data.getTranslation().aboutAboutUsBody);
        legalHeaderTv.setText(App.data.getTranslation().aboutLegalHeader);
        legalBodyTv.setText(App.data.getTranslation().aboutLegalBody);
        // The title and both headers are bold; the two body texts are regular.
        FontContainer.setFont(App.latoBold, titleTv, aboutUsHeaderTv, legalHeaderTv);
        FontContainer.setFont(App.latoRegular, aboutUsBodyTv, legalBodyTv);
    }

    @Override
    public void setFragment() {}
}
