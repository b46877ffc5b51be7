package com.zenredor.activities;

import android.os.Bundle;

import com.zenredor.App;
import com.zenredor.util.Properties;
import com.zenredor.util.WebviewActivity;

/**
 * The page where a user gets back their badge id: the password-reset address of the app
 * configuration, shown in the app's web screen.
 */
public class BadgeRetrievalActivity extends WebviewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra("url", Properties.getInstance().passwordResetUrl);
        getIntent().putExtra("title", App.data.getTranslation().loginRequestBadgeId);
        super.onCreate(savedInstanceState);
    }
}
