/*
 * Shows the hosted buyer empty state: a title and a message from the translation set, with the
 * current event's name put into the message. bindView must run before initResources, because
 * initResources reads the two views that bindView looks up.
 */
package com.zenredor.fragments;

import android.view.View;
import android.widget.TextView;

import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.util.FontContainer;

public class HostedBuyerInfoFragment extends BaseFragmentNew {

    public static final String ARGS_MESSAGE = "ARGS_MESSAGE";

    private TextView title;
    private TextView description;

    public void initResources(View v) {

        FontContainer.setFont(App.latoRegular, title, description);

        App.data.getHostedBuyerInfo();

        title.setText(App.data.getTranslation().hostedBuyerMobileAppEmptyStateTitle);
        // Every "[EVENTNAME]" in the message becomes the container's name. With no container it
        // becomes an empty string, so the raw placeholder never shows.
        description.setText(App.data.getTranslation().hostedBuyerMobileAppEmptyStateMessage.replace("[EVENTNAME]", App.data.getContainer() != null ? App.data.getContainer().getName() : ""));
    }

    @Override
    protected void bindView(View v) {

        title = v.findViewById(R.id.hosted_buyer_title);
        description = v.findViewById(R.id.hosted_buyer_description);
    }

    @Override
    public void setFragment() {}

    @Override
    public int getLayoutResource() {
        return R.layout.fragment_hosted_buyer_info;
    }
}
