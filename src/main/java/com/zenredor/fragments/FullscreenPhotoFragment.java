/*
 * Shows one image full screen under a title, both taken from the fragment's arguments, with a back
 * button that returns through the main activity.
 */
package com.zenredor.fragments;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.commons.GlideUtils;
import com.zenredor.util.FontContainer;

public class FullscreenPhotoFragment extends BaseFragmentNew {

    public final static String ARGS_NAME = "ARGS_NAME";
    public final static String ARGS_IMAGE_URL = "ARGS_IMAGE_URL";

    private static FullscreenPhotoFragment instance;

    private View mBackButton;
    private TextView title;
    private ImageView image;


    /**
     * Created once and then returned for the rest of the process, since nothing in this class
     * resets instance.
     */
    public static FullscreenPhotoFragment getInstance() {
        if (instance == null) {
            instance = new FullscreenPhotoFragment();
        }
        return instance;
    }


    @Override
    public void initResources(View view) {
        FontContainer.setFont(App.latoBold,
                title);

        // The caller must set arguments before the view is built; a null bundle would throw here,
        // and a missing name key leaves the title empty.
        String name = getArguments().getString(ARGS_NAME);
        String imageUrl = getArguments().getString(ARGS_IMAGE_URL);

        title.setText(name);
        // A null or empty URL skips loading and leaves the image view as the layout defines it.
        if(!TextUtils.isEmpty(imageUrl)) {
            GlideUtils.loadImage(image, imageUrl, App.IMAGE_TRANSFORM_TYPE.ROUND_CORNERS, true);
        }
    }



    private void onBackClicked(View view) {
        MainFragmentActivity.getInstance().onBackPressed();
    }



    @Override
    protected void bindView(View view) {
        title = view.findViewById(R.id.toolbar_title);
        image = view.findViewById(R.id.image);

        mBackButton = view.findViewById(R.id.back_button);
        mBackButton.setOnClickListener(v -> onBackClicked(v));
    }

    @Override
    public int getLayoutResource() {
        return R.layout.fragment_photo_fullscreen;
    }

    @Override
    public void setFragment(){

    }

}
