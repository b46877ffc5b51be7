/*
 * Screen showing a title and a summary passed in the launching intent's extras, with a back arrow
 * that finishes the activity. A summary that is missing or made only of spaces is replaced by a
 * translated placeholder.
 */
package com.zenredor.util.communities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.util.FontContainer;

public class AttendeeSummaryActivity extends Activity {

    private LinearLayout mBackArrowLl;
    private TextView mTitle;

    private TextView mSummaryTextView;

    @Override
    protected void onCreate(final Bundle savedInstanceStask) {
        super.onCreate(savedInstanceStask);
        this.setContentView(R.layout.activity_attendee_summary);

        this.init();
    }

    private void init() {
        this.mSummaryTextView = this.findViewById(R.id.attendee_summary_tv);

        this.mBackArrowLl = this.findViewById(R.id.toolbar_back_arrow_ll);
        this.mTitle = this.findViewById(R.id.toolbar_title);

        this.mBackArrowLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                AttendeeSummaryActivity.this.finish();
            }
        });

        // The intent must carry extras, since getString is called on the bundle without a null
        // check.
        final Bundle bundle = this.getIntent().getExtras();

        final String title = bundle.getString("title");
        if (title != null) {
            this.mTitle.setText(title);
        }

        final String summary = bundle.getString("summary");
        // Only space characters are stripped for this test, so "   " gives length 0 and shows the
        // placeholder, while a summary made of just a newline is shown as is.
        if (summary != null && summary.replace(" ", "").length() > 0) {
            this.mSummaryTextView.setText(summary);
        } else {
            this.mSummaryTextView.setText(App.data.getTranslation().emptySummaryPlaceholder);
        }

        //Font Definitions
        FontContainer.setFont(App.latoRegular, this.mSummaryTextView);
        FontContainer.setFont(App.latoBold, this.mTitle);

    }
}
