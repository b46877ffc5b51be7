/*
 * Loads images into ImageViews through Glide from a URL string, a Uri or a drawable resource, and
 * applies one of the app's shape transforms. Every public method leads into one of two
 * five-argument populateRequest overloads, one for strings and one for resource IDs; their bodies
 * match apart from the load source. On each public path the placeholder is the dark circle
 * drawable, shown only when showPlaceholder is true. A load is skipped when the view's context
 * fails isValidContextForGlide.
 */
package com.zenredor.commons;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.zenredor.App;
import com.zenredor.R;

public class GlideUtils {

	public static void loadImage(ImageView imageView, int resId, App.IMAGE_TRANSFORM_TYPE transformType, boolean showPlaceholder) {
		populateRequest(resId, imageView, transformType, showPlaceholder);
	}

	public static void loadImageCenterInside(ImageView imageView, String url, App.IMAGE_TRANSFORM_TYPE transformType, boolean showPlaceholder) {
		populateRequest(url, imageView, transformType, showPlaceholder, null);
	}

	public static void loadImage(ImageView imageView, String url, App.IMAGE_TRANSFORM_TYPE transformType, boolean showPlaceholder) {
		populateRequest(url, imageView, transformType, showPlaceholder, null);
	}

	public static void loadImage(ImageView imageView, Uri imageUri, App.IMAGE_TRANSFORM_TYPE transformType, boolean showPlaceholder) {
		populateRequest(String.valueOf(imageUri), imageView, transformType, showPlaceholder);
	}

	private static void populateRequest(String url, ImageView imageView, App.IMAGE_TRANSFORM_TYPE transformType, boolean showPlaceholder) {
		populateRequest(url, imageView, transformType, showPlaceholder, R.drawable.shape_dark_circle);
	}

	private static void populateRequest(int resId, ImageView imageView, App.IMAGE_TRANSFORM_TYPE transformType, boolean showPlaceholder) {
		populateRequest(resId, imageView, transformType, showPlaceholder, R.drawable.shape_dark_circle);
	}

	private static void populateRequest(String url, ImageView imageView, App.IMAGE_TRANSFORM_TYPE transformType, boolean showPlaceholder, Integer placeholderResId) {
		// A null placeholder falls back to the dark circle, so the null passed by the URL entry
		// points gives the same placeholder as the four-argument overloads.
		if (placeholderResId == null) {
			placeholderResId = R.drawable.shape_dark_circle;
		}
		boolean validUrl = !TextUtils.isEmpty(url);
		// An empty or null URL loads the dark circle drawable itself as the image, so the view's
		// earlier picture is replaced rather than left showing.
		if (!validUrl) {
			populateRequest(R.drawable.shape_dark_circle, imageView, transformType, showPlaceholder, R.drawable.shape_dark_circle);
			return;
		}

		final Context context = imageView.getContext();
		// Glide.with throws for a destroyed Activity, so the load is skipped here and the view
		// keeps whatever it showed before.
		if (!isValidContextForGlide(context)) {
			return;
		}

		final RequestManager requestManager = Glide.with(context);
		RequestBuilder<Drawable> request = requestManager.load(url);
		if (showPlaceholder) {
			request = request.placeholder(placeholderResId);
		}

		RequestOptions requestOptions = new RequestOptions();
		final RequestOptions applyRequestOptions;
		// Picks the shape: CIRCLE crops to a circle, the two rounded types use a corner radius
		// read from dimension resources, and any other value, null included, uses centerInside.
		if (transformType == App.IMAGE_TRANSFORM_TYPE.CIRCLE) {
			applyRequestOptions = requestOptions.circleCrop();
		} else if (transformType == App.IMAGE_TRANSFORM_TYPE.ROUND_CORNERS) {
			// The radius is twice the dimension's pixel size; for example, a dimension that
			// resolves to 6 px gives RoundedCorners(12).
			int radius = App.getInstance().getResources().getDimensionPixelSize(R.dimen.list_avatar_corner_radius) * 2;
			applyRequestOptions = requestOptions.transform(new RoundedCorners(radius));
		}else if(transformType == App.IMAGE_TRANSFORM_TYPE.ROUND_CORNERS_BIG) {
				int radius = App.getInstance().getResources().getDimensionPixelSize(R.dimen.card_image_big_corner_radius) * 2;
				applyRequestOptions = requestOptions.transform(new RoundedCorners(radius));
			}
		else {
			applyRequestOptions = requestOptions.centerInside();
		}

		request.apply(applyRequestOptions).into(imageView);
	}

	private static void populateRequest(int resId, ImageView imageView, App.IMAGE_TRANSFORM_TYPE transformType, boolean showPlaceholder, Integer placeholderResId) {
		if (placeholderResId == null) {
			placeholderResId = R.drawable.shape_dark_circle;
		}

		final Context context = imageView.getContext();
		if (!isValidContextForGlide(context)) {
			return;
		}

		final RequestManager requestManager = Glide.with(context);
		// Boxed to Integer so that Glide treats the value as a resource ID to load.
		RequestBuilder<Drawable> request = requestManager.load(Integer.valueOf(resId));
		if (showPlaceholder) {
			request = request.placeholder(placeholderResId);
		}

		RequestOptions requestOptions = new RequestOptions();
		final RequestOptions applyRequestOptions;
		if (transformType == App.IMAGE_TRANSFORM_TYPE.CIRCLE) {
			applyRequestOptions = requestOptions.circleCrop();
		} else if (transformType == App.IMAGE_TRANSFORM_TYPE.ROUND_CORNERS) {
			int radius = App.getInstance().getResources().getDimensionPixelSize(R.dimen.list_avatar_corner_radius) * 2;
			applyRequestOptions = requestOptions.transform(new RoundedCorners(radius));
		} else if(transformType == App.IMAGE_TRANSFORM_TYPE.ROUND_CORNERS_BIG) {
			int radius = App.getInstance().getResources().getDimensionPixelSize(R.dimen.card_image_big_corner_radius) * 2;
			applyRequestOptions = requestOptions.transform(new RoundedCorners(radius));
		}
		else {
			applyRequestOptions = requestOptions.centerInside();
		}

		request.apply(applyRequestOptions).into(imageView);
	}

	/**
	 * <p>Context might not be valid. This Util method takes care of these circumstances.</p>
	 *
	 * @param context
	 * @return false for a null context or an Activity that is destroyed or finishing, true otherwise
	 */
	public static boolean isValidContextForGlide(Context context) {
		boolean validContext = false;
		if (context == null) {
			validContext = false;
		} else if (context instanceof Activity) {
			// Only Activities are checked for lifecycle state; any other non-null context always
			// counts as valid.
			Activity activity = (Activity) context;
			validContext = !activity.isDestroyed() && !activity.isFinishing();
		} else {
			validContext = true;
		}
		return validContext;
	}

}
