/*
 * Full-screen dialog inviting the user to start swiping in a community, with a looping video from
 * the app's assets above a title, a description and a button. The video is set up only once the
 * TextureView's surface is available and torn down when that surface is destroyed, with player and
 * surface kept in fields between those callbacks. Pressing the button asks the server to join the
 * community. On success the joined community becomes the only swipe-enabled one and the active one
 * in the app data, SwipeFragment is flagged to rebuild, and the dialog closes.
 */
package com.zenredor.util.communities;

import android.app.Dialog;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import at.intros.api.RestCallback;
import at.intros.api.models.Container;

import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.menu.swipe.SwipeFragment;
import com.zenredor.util.FontContainer;
import com.zenredor.util.UIUtils;
import com.zenredor.util.retrofit.RetrofitApiWrapper;

public class JoinedCommunityReferralFragment extends Dialog {
    private Context mContext;
    /**
     * The community to join; its id is sent to the server and its name fills the title.
     */
    private Container mCommunity;

    public static final String TAG = "JoinedCommunityReferralFragment";
    TextureView animView;
    TextView titleTv, textTv;
    Button btn;
    private final String animationFileName = "grip_swipe_intro_final_2.mp4";
    MediaPlayer mediaPlayer;
    Surface surface;

    public JoinedCommunityReferralFragment(Context context, Container container) {
        // The full-screen style, together with the MATCH_PARENT layout set after setContentView,
        // makes the window fill the screen.
        super(context, R.style.DialogFullScreen);
        this.mContext = context;
        this.mCommunity = container;
        this.setContentView(R.layout.dialog_fragment_joined_referral);
        this.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        init();
    }

    public void init() {
        animView = findViewById(R.id.gripexplain_animation_tex);
        titleTv = findViewById(R.id.gripexplain_title_tv);
        textTv = findViewById(R.id.gripexplain_tv);
        btn = findViewById(R.id.gripexplain_btn);

        animView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                // Kept in a field so onSurfaceTextureDestroyed can release it.
                Surface s = new Surface(surfaceTexture);
                surface = s;
                // Any failure opening the asset or setting up the player is printed, and the
                // dialog stays up without video.
                try {
                    AssetFileDescriptor afd = mContext.getAssets().openFd(animationFileName);
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    mediaPlayer.setSurface(s);
                    // Looping plus starting once prepared makes the clip replay until the surface
                    // is destroyed.
                    mediaPlayer.setLooping(true);
                    mediaPlayer.prepareAsync();
                    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mediaPlayer) {
                            mediaPlayer.start();
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i1) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                // Returning false means the TextureView does not release the SurfaceTexture
                // itself. The player and its surface are released here.
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
                if (surface != null) {
                    surface.release();
                    surface = null;
                }
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

            }
        });

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RetrofitApiWrapper.getInstance().putContainerJoin(mCommunity.getId(), new RestCallback<Container>() {
                    @Override
                    public void onSuccess(Container container) {
                        // Order matters: the container is added and marked joined, then all
                        // communities are made non-swipable, and only then is this one re-enabled,
                        // leaving it the single swipe-enabled community.
                        App.data.getUserCommunities().add(container);
                        container.setHasJoined(true);
                        App.data.getUserCommunities().disableAllSwipables();
                        App.data.getUserCommunities().enableSwipeById(container.getId(), true);
                        App.data.setSwipeActiveCommunity(container);

                        // Both flags are set before setFragment so the swipe screen reloads its
                        // filter and card stack for the new community.
                        SwipeFragment.getInstance().communityFilterChanged = true;
                        SwipeFragment.getInstance().cardStackChanged = true;

                        SwipeFragment.getInstance().setFragment();
                        dismiss();
                    }

                    @Override
                    public void onError(int internalErrorCode, String errorMessage) {
                        Log.e(TAG, errorMessage);
                    }

                    @Override
                    public void onNetworkError(Throwable t) {

                    }
                });
            }
        });

        FontContainer.setFont(App.latoBold, titleTv);
        FontContainer.setFont(App.latoRegular, textTv, btn);

        // The "<community_name>" placeholder in the translated message is replaced with the
        // community's name.
        titleTv.setText(App.data.getTranslation().communityReferralDialogMessage.replace("<community_name>", mCommunity.getName()));
        textTv.setText(UIUtils.fromHtml(App.data.getTranslation().gripExplainDescription));
        btn.setText(App.data.getTranslation().loginSkillsStartSwipingButton);

    }

    @Override
    public void show() {
        super.show();
    }

    @Override
    public void dismiss() {
        // When there is no owner activity, the keyboard handling is skipped and only the dialog
        // closes.
        if (getOwnerActivity() != null) {
            getOwnerActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            if (getOwnerActivity() instanceof MainFragmentActivity)
                ((MainFragmentActivity) getOwnerActivity()).hideKeyboard();
        }
        super.dismiss();
    }


}
