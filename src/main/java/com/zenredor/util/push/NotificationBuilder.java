/*
 * Builds a system notification for a push message that opens DeeplinkingHandlerActivity. When both
 * a type and an id are given, it carries them as deeplink extras. It makes sure the "push" channel
 * exists, picks a large icon from the deeplink type unless a bitmap is supplied, and applies a
 * big-text style and an optional badge count. After the builder is done, it sets flags, defaults,
 * LED colour and vibration directly on the built object. ParseReceiver calls it and posts the
 * result through NotificationManager.
 */
package com.zenredor.util.push;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.zenredor.DeeplinkingHandlerActivity;
import com.zenredor.R;
import com.zenredor.util.Constants;

public class NotificationBuilder {

  /**
   * From Android 8 on a notification is shown only in a channel.
   */
  private static final String CHANNEL_ID = "push";

  /**
   * A bitmap of null falls back to the icon for the type, and a notificationCount of 0 or less
   * shows no number.
   */
  public Notification buildNotification(Context context, int bundleDeeplinkType, String contentTitle, String contentText,
                                        String subText, int notificationCount, long id, Bitmap bitmap) {

    long when = System.currentTimeMillis();

    Intent notificationIntent = new Intent(Intent.ACTION_MAIN);
    notificationIntent.setClass(context, DeeplinkingHandlerActivity.class);
    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
    notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);

    // -1 in either the type or the id means no deeplink, so the intent gets neither extra.
    if (bundleDeeplinkType != -1 && id != -1L) {
      notificationIntent.putExtra("BUNDLE_DEEPLINK_TYPE", bundleDeeplinkType);
      notificationIntent.putExtra("BUNDLE_ID", id);
    }

    // A unique action per call makes each intent distinct under Intent.filterEquals. Because of
    // this, FLAG_CANCEL_CURRENT with request code 0 does not cancel the intents of earlier
    // notifications.
    notificationIntent.setAction(Long.toString(System.currentTimeMillis()));
    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,
            PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    // This icon stays if the try block throws before the switch assigns one.
    int iconId = R.drawable.app_icon;

    try {
      Bundle bundle = generateBundleWithDeeplink(bundleDeeplinkType, id);
      notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      notificationIntent.putExtras(bundle);

      // The chat and match types set by ParseReceiver get their own icons; any other value,
      // including the empty type, gets the default icon.
      switch (bundleDeeplinkType) {
        case Constants.BUNDLE_TYPE_CHAT:
          iconId = R.drawable.menu_icon_dialogues_purple;
          break;
        case Constants.BUNDLE_TYPE_MATCH:
          iconId = R.drawable.icon_flipcard_match;
          break;
        default:
          iconId = R.drawable.push_icon;
      }

    } catch (Exception e) {
      e.printStackTrace();
    }

    // The expanded view shows the full contentText, with contentTitle as its heading and subText
    // as the summary line.
    NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
    bigTextStyle.bigText(contentText);
    bigTextStyle.setBigContentTitle(contentTitle);
    bigTextStyle.setSummaryText(subText);

    // Runs on every build; recreating an existing channel id keeps its importance, and older
    // platforms without channels ignore the call.
    NotificationManagerCompat.from(context).createNotificationChannel(new NotificationChannelCompat.Builder(CHANNEL_ID,
            NotificationManagerCompat.IMPORTANCE_DEFAULT).setName(context.getString(R.string.app_name)).build());
    // The large icon set here is replaced by the if/else below. The lights blink the purple colour
    // 250 ms on and 1000 ms off.
    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, CHANNEL_ID)
            .setContentTitle(contentTitle)
            .setContentText(contentText)
            .setSubText(subText)
            .setTicker(contentText)
            .setWhen(when)
            .setVibrate(new long[200])
            .setLights(Color.argb(255, 75, 31, 207), 250, 1000)
            .setSmallIcon(R.drawable.push_icon)
            .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), iconId))
            .setStyle(bigTextStyle)
            .setColor(context.getResources().getColor(R.color.colorPrimary))
            .setAutoCancel(true)
            .setContentIntent(contentIntent);

    // A supplied bitmap takes priority over the icon chosen from the deeplink type.
    if (bitmap != null) {
      notificationBuilder.setLargeIcon(bitmap);
    } else {
      notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), iconId));
    }

    // A count of 0 or less leaves the number unset, so no count badge is shown.
    if (notificationCount > 0) {
      notificationBuilder.setNumber(notificationCount);
    }

    // These direct field writes change the built Notification after the builder has filled it.
    // FLAG_AUTO_CANCEL repeats setAutoCancel(true), and FLAG_SHOW_LIGHTS with ledARGB asks for the
    // same purple LED again.
    Notification notification = notificationBuilder.build();
    notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
    notification.flags = notification.flags | Notification.FLAG_SHOW_LIGHTS;
    notification.defaults = Notification.DEFAULT_ALL;
    notification.ledARGB = Color.argb(255, 75, 31, 207);
    notification.vibrate = new long[200];
    // contentView is not set by the builder on newer platform versions
    if (notification.contentView != null) {
      notification.contentView.setImageViewResource(android.R.id.icon, iconId);
    }

    return notification;
  }

  /*############################################################################

      PRIVATE METHODS

  ############################################################################*/

  private static Bundle generateBundleWithDeeplink(int bundleDeeplinkType, long id) throws Exception {
    // Writes both values every time, -1 included, under the same keys used for the intent extras
    // above.
    Bundle bundle = new Bundle();
    bundle.putInt("BUNDLE_DEEPLINK_TYPE", bundleDeeplinkType);
    bundle.putLong("BUNDLE_ID", id);
    return bundle;
  }
}
