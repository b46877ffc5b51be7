/*
 * Downloads a PDF from the "url" argument into one fixed file under the app's external files
 * directory, and shows a pulsing progress indicator while it runs; the toolbar title comes from
 * the "title" argument. bindView looks up the views and wires both toolbar buttons to pop the back
 * stack. initResources reads the arguments, starts the download with this fragment as the
 * callback, and then sets up the indicator. initResources uses title and mProgressBar, so bindView
 * must run before it.
 */
package com.zenredor.util.pdf;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.fragments.BaseFragmentNew;
import com.zenredor.networking.FileDownloadingEndpoint;
import com.zenredor.util.UIUtils;

import java.io.File;

public class NEWPDFViewerFragment extends BaseFragmentNew implements FileDownloadingEndpoint.FileDownloaded {

  private ViewGroup pdfViewContainer;
  private TextView title;

  private String mUrl;
  private String mTitle;
  private View mProgressBar;
  private ImageView progressEdge;
  private ImageView progressDot;
  private View mToolbarCloseButtonLl;
  private View mToolbarBackArrowLl;
  /**
   * All instances share this single path, computed once when the class loads through
   * App.getInstance().
   */
  private static final String PDF_FILE_PATH = App.getInstance().getExternalFilesDir(null) + File.separator + "temp.pdf";

  @Override
  public void setFragment() {

  }

  @Override
  public void initResources(View v) {
    Bundle args = getArguments();

    // getArguments() must not be null; a missing key leaves the field as it was, which is null on
    // a fresh fragment.
    if (args.getString("url") != null) {
      mUrl = args.getString("url");
    }

    if (args.getString("title") != null) {
      mTitle  = args.getString("title");
      title.setText(mTitle);
    }

    // With no URL the method returns here, so the progress animation and the tinting below are
    // skipped too.
    if (TextUtils.isEmpty(mUrl))
      return;

    // The progress container becomes visible only if downloadFile returns without throwing; if it
    // throws, the user sees a toast instead.
    try {
      FileDownloadingEndpoint.downloadFile(mUrl, PDF_FILE_PATH, this);
      mProgressBar.setVisibility(View.VISIBLE);
    } catch (Exception e) {
      Toast.makeText(getContext(), "Error while loading your document", Toast.LENGTH_LONG).show();
      e.printStackTrace();
    }

    // Runs after both a started download and a failed one, as long as a URL was given.
    initProgressAnimation();
    UIUtils.setImageGlobalTint(progressDot);
    UIUtils.setImageGlobalTint(progressEdge);
  }

  private void onCloseClick(View v) {
    getMainFragmentActivity().popBackStack();
  }

  protected void initProgressAnimation() {
    Animation hyperspaceJump = AnimationUtils.loadAnimation(App.getInstance(), R.anim.pulse);
    progressEdge.startAnimation(hyperspaceJump);
  }

  @Override
  public void onFileDownloaded(File file) {
  }

  @Override
  protected void bindView(View view) {
    pdfViewContainer = view.findViewById(R.id.pdfViewContainer);
    title = view.findViewById(R.id.toolbar_title);
    mProgressBar = view.findViewById(R.id.progress_container);
    progressEdge = view.findViewById(R.id.progress_edge);
    progressDot = view.findViewById(R.id.progress_dot);

    mToolbarCloseButtonLl = view.findViewById(R.id.toolbar_close_button_ll);
    mToolbarBackArrowLl = view.findViewById(R.id.toolbar_back_arrow_ll);

    // The close button and the back arrow act the same way: both pop this fragment off the back
    // stack.
    mToolbarCloseButtonLl.setOnClickListener(v -> onCloseClick(v));
    mToolbarBackArrowLl.setOnClickListener(v -> onCloseClick(v));
  }

  @Override
  public int getLayoutResource() {
    return R.layout.fragment_pdf_viewer_new;
  }
}
