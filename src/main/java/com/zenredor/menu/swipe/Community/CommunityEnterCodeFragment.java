/*
 * Shows the screen where the user types a code, or a password, to join a private community and
 * then returns to the swipe screen. initResources wires the views and reads the type and container
 * from the arguments. setFragment reads the community id, and the submit click parses that id, so
 * setFragment must run before a submit. A submit posts the code, then joins a container with the
 * id from the returned user. On success it records the join in the shared App data, tells
 * SwipeFragment to reload and pops the back stack, while failures show a translated message in
 * errorTv.
 */
package com.zenredor.menu.swipe.Community;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import at.intros.api.RestCallback;
import at.intros.api.models.Container;
import at.intros.api.models.UserLogged;

import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.fragments.BaseFragmentNew;
import com.zenredor.menu.swipe.SwipeFragment;
import com.zenredor.util.FontContainer;
import com.zenredor.util.Properties;
import com.zenredor.util.UIUtils;
import com.zenredor.util.retrofit.RetrofitApiWrapper;

import org.apache.commons.lang3.StringUtils;

public class CommunityEnterCodeFragment extends BaseFragmentNew {
    public static final String TAG = CommunityEnterCodeFragment.class.getSimpleName();
    /**
     * mCommunityId is only filled in setFragment, while mCommunityType is read from the same
     * arguments both there and in initResources.
     */
    private String mCommunityId, mCommunityType;
    /**
     * The community taken from the arguments; on a successful join it is marked joined and stored
     * in the shared App data.
     */
    private Container container;
    EditText codeEditText;

    @Override
    protected void bindView(View view) {

    }


    @Override
    public void initResources(View currentView) {
        Toolbar toolbar = currentView.findViewById(R.id.gripenter_toolbar);

        // Set the Title into the toolbar
        toolbar.setTitle("  " + App.data.getTranslation().privateCommunityPopupTitle);

        // Takes the toolbar's second child as the title view; getChildAt returns null when there
        // is no such child, so the font is only applied if it exists.
        TextView toolbarTextView = (TextView) toolbar.getChildAt(1);
        if (toolbarTextView != null) {
            FontContainer.setFont(App.latoBold, toolbarTextView);
        }

        View close_btn = toolbar.findViewById(R.id.toolbar_close_ibtn);
        close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(); // note, this just closes the keyboard in case it is opened, to prevent showing issues!
                getActivity().getSupportFragmentManager().popBackStack();  // This leaves this fragment, it goes a level back
            }
        });

        TextView descriptionTv = currentView.findViewById(R.id.gripenter_tv);
        codeEditText = currentView.findViewById(R.id.gripenter_et);
        TextView errorTv = currentView.findViewById(R.id.gripenter_error_tv);
        Button btn = currentView.findViewById(R.id.gripenter_btn);

        // if we have an overwritten global color set this here
        codeEditText.setTextColor(Properties.getInstance().getGlobalColor());
        // With ADJUST_RESIZE the window shrinks when the keyboard opens, so the field and button
        // stay visible above it.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        descriptionTv.setText(App.getInstance().data.getTranslation().privateCommunityPopupDescription);
        btn.setText(App.getInstance().data.getTranslation().privateCommunityPopupEnterButton);
        codeEditText.setHint(App.getInstance().data.getTranslation().privateCommunityPopupCodeHint);

        // getArguments must hold a bundle here, because the reads below call it without a null
        // check.
        Bundle extras = getArguments();
        mCommunityType = extras.getString("communityType");
        container = (Container) extras.getSerializable("BUNDLE_CONTAINER");

        // Validate if password type
        if (mCommunityType != null && mCommunityType.equalsIgnoreCase("password")) {
            toolbar.setTitle("  " + App.getInstance().data.getTranslation().passwordCommunityPopupTitle);
            descriptionTv.setText(App.getInstance().data.getTranslation().passwordCommunityPopupDescription);
            btn.setText(App.getInstance().data.getTranslation().passwordCommunityPopupEnterButton);
            codeEditText.setHint(App.getInstance().data.getTranslation().passwordCommunityPopupCodeHint);
        }

        codeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            // Any edit hides the last error, and the button is enabled only while the field holds
            // characters; for example, "  " enables it, but the click then trims it to blank and
            // returns.
            @Override
            public void afterTextChanged(Editable editable) {
                errorTv.setVisibility(View.INVISIBLE);
                if (editable.length() > 0) {
                    btn.setEnabled(true);
                } else {
                    btn.setEnabled(false);
                }
            }
        });

        errorTv.setVisibility(View.INVISIBLE);
        btn.setBackgroundTintList(UIUtils.getBackgroundGlobalColorList());
        // Starts disabled because the field starts empty, matching the rule in afterTextChanged.
        btn.setEnabled(false);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String code = codeEditText.getText().toString().trim();
                if (StringUtils.isBlank(code))
                    return;

                // Disabled so a second submit can't start while this one runs; no failure path
                // below re-enables it, only a later edit in afterTextChanged does.
                btn.setEnabled(false);

                // parseInt turns "42" into 42, but throws NumberFormatException when the id is
                // null or not numeric, so setFragment must have stored a numeric id.
                RetrofitApiWrapper.getInstance().postRefCode(Integer.parseInt(mCommunityId), code, new RestCallback<UserLogged>() {
                    @Override
                    public void onSuccess(UserLogged value) {
                        // The second step starts only after the code was accepted, using the
                        // returned user's id narrowed to int.
                        RetrofitApiWrapper.getInstance().putContainerJoin(value.getId().intValue(), new RestCallback<Container>() {
                            @Override
                            public void onSuccess(Container value) {
                                finishRequest();
                            }

                            @Override
                            public void onError(int code, String error) {
                                // On a 404 the "incorrect" text replaces the "not found" text.
                                if (getView() != null) {
                                    errorTv.setText(App.data.getTranslation().gripLoginCodeNotFound);
                                    if (code == 404) {
                                        errorTv.setText(App.data.getTranslation().gripLoginIncorrect);
                                    }
                                    errorTv.setVisibility(View.VISIBLE);
                                }
                            }

                            @Override
                            public void onNetworkError(Throwable t) {
                                if (getView() != null) {
                                    errorTv.setText(App.data.getTranslation().gripLoginIncorrect);
                                    errorTv.setVisibility(View.VISIBLE);
                                }
                                // Clear the stack to above the SwipeFragment
                                if (getActivity() != null) {
                                    // A network failure in the join step shows the error and also
                                    // pops every back stack entry up to and including the
                                    // SwipeFragment.TAG entry.
                                    getActivity().getSupportFragmentManager().popBackStack(SwipeFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                }
                            }

                            // Runs in this order: mark the container joined, add it to the joined
                            // list, make it the user's current container, broadcast the list
                            // clear, then set it as the active container and clear the offline
                            // cache before SwipeFragment is refreshed and the stack is popped.
                            private void finishRequest() {
                                container.setHasJoined(true);
                                // add the container to the user joined containers list
                                App.getInstance().data.getUserJoinedContainers().add(container);
                                // set the new container id on the current user
                                App.getInstance().getLoggedUser().setCurrentContainerId(container.getId());
                                if (getActivity() != null) {
                                    // The broadcast needs a Context, so it is skipped once the
                                    // fragment has no activity.
                                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("LOCALBROADCAST_SWIPE_FRAGMENT_CLEAR_LIST"));
                                }
                                App.getInstance().data.setContainer(container);
                                App.getInstance().data.clearOfflineCache();
                                // Both flags are raised before setFragment is called on the
                                // SwipeFragment instance, so that call already sees them.
                                SwipeFragment.getInstance().communityFilterChanged = true;
                                SwipeFragment.getInstance().cardStackChanged = true;
                                SwipeFragment.getInstance().setFragment();
                                // Clear the stack to above the SwipeFragment
                                if (getActivity() != null) {
                                    getActivity().getSupportFragmentManager().popBackStack(SwipeFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                }
                            }
                        });
                    }

                    @Override
                    public void onError(int code, String error) {
                        // A failed code post picks its text the same way as the join step, and the
                        // screen stays open with the button disabled until the code is edited.
                        errorTv.setText(App.data.getTranslation().gripLoginCodeNotFound);
                        if (code == 404) {
                            errorTv.setText(App.data.getTranslation().gripLoginIncorrect);
                        }
                        errorTv.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onNetworkError(Throwable t) {
                        if (getView() != null) {
                            errorTv.setText(App.data.getTranslation().gripLoginIncorrect);
                            errorTv.setVisibility(View.VISIBLE);
                        }
                        // String.valueOf logs "null" when the throwable has no message, instead of
                        // throwing.
                        Log.e(TAG, String.valueOf(t.getMessage()));
                    }
                });
            }
        });

        FontContainer.setFont(App.latoRegular, descriptionTv, codeEditText, errorTv, btn);
    }


    @Override
    public int getLayoutResource() {
        return R.layout.fragment_gripcode_enter;
    }


    @Override
    public void setFragment() {
        // The keyboard opens, and the id and type are read again from the arguments, which
        // overwrites the type that initResources stored under the same key.
        showKeyboard();
        Bundle extras = getArguments();
        mCommunityId = extras.getString("communityId");
        mCommunityType = extras.getString("communityType");
    }

    @Override
    public void onPause() {
        // Hiding the keyboard before pausing keeps it from staying open after this screen leaves.
        hideKeyboard();
        super.onPause();
    }

}
