/*
 * Base for the new-login screens. Each subclass sets a request tag in initRequestTag, right after
 * the parent onCreate, and matching API-failure events here hide progress and show an error.
 */
package com.zenredor.activities;

import android.os.Bundle;
import android.text.TextUtils;

import com.zenredor.eventbus.ApiCallFailedEvent;

import org.greenrobot.eventbus.Subscribe;

public abstract class NewLoginBaseActivity extends BaseActivityNew {

    protected String requestTag;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initRequestTag();
    }

    @Subscribe
    public void onApiError(ApiCallFailedEvent event) {
        // A null or empty tag reacts to every failure; otherwise only a failure carrying the same
        // tag is handled.
        if (TextUtils.isEmpty(requestTag)) {
            hideProgress();
            showApiError();
        } else if (requestTag.equals(event.getTag())) {
            hideProgress();
            showApiError();
        }
    }

    abstract void initRequestTag();
}
