/*
 * Receives a Parse push broadcast and reads the JSON in the "com.parse.Data" extra, along with its
 * nested "extra" object. It turns this into a notification built by NotificationBuilder and posted
 * through NotificationManager. A "chat" type also sends a local "UPDATE_CHAT_LIST" broadcast, and
 * "chat" and "match" types set a deeplink type and user id. On every push that parses, the
 * "action_needed_meetings" count turns the menu's meeting indicator on or off.
 */
package com.zenredor.util.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenredor.R;
import com.zenredor.menu.MenuFragment;
import com.zenredor.util.Constants;

import org.json.JSONException;
import org.json.JSONObject;

public class ParseReceiver extends BroadcastReceiver {

  private static final String TAG = "ParseReceiver";

  @Override
  public void onReceive(Context context, Intent intent) {
    JSONObject jsonData = null;
    Bundle extras = intent.getExtras();

    // -1 means no deeplink id; it stays -1 for any type other than chat or match.
    long idToDeeplink = -1L;
    // The empty type is the default and reaches NotificationBuilder's default icon.
    int bundleDeeplinkType = Constants.BUNDLE_TYPE_EMPTY;

    JSONObject pushJson = null;
    try {
      // If the payload fails to parse, pushJson stays null and the receiver returns without
      // showing a notification.
      pushJson = new JSONObject(extras.getString("com.parse.Data"));
      jsonData = pushJson.getJSONObject("extra");

      // getString throws when "type" is absent, which leaves the deeplink empty. Matching ignores
      // case, so "CHAT" counts as chat.
      String pushType = jsonData.getString("type");
      if (pushType != null && pushType.equalsIgnoreCase("chat")) {
        bundleDeeplinkType = Constants.BUNDLE_TYPE_CHAT;
        idToDeeplink = jsonData.optInt("from_user_id", -1);

        //Notify fragment to refresh chat data
        Intent chatUpdateIntent = new Intent("UPDATE_CHAT_LIST");
        LocalBroadcastManager.getInstance(context).sendBroadcast(chatUpdateIntent);

      } else if (pushType != null && pushType.equalsIgnoreCase("match")) {
        bundleDeeplinkType = Constants.BUNDLE_TYPE_MATCH;
        idToDeeplink = jsonData.optInt("matcher_frontend_user_id", -1);
      }

    } catch (JSONException e) {
      e.printStackTrace();
    }

    if (pushJson == null) {
      return;
    }
    // An empty object lets each optInt read below fall back to its default.
    if (jsonData == null) {
      jsonData = new JSONObject();
    }

    Log.i(getClass().getName(), "parse push json: " + pushJson.toString());

    String alert = pushJson.optString("alert", null);
    int pushCount = jsonData.optInt("unread_count", 0);
    int meetingsActionCount = jsonData.optInt("action_needed_meetings", 0);
    // Pushes from the same sender reuse one id, so each replaces the previous notification. Pushes
    // without from_user_id all share id 1002.
    int notificationId = jsonData.optInt("from_user_id", 1002);

    // A count of 0 or less switches the indicator off, so every push sets its state afresh.
    if (meetingsActionCount > 0) {
      MenuFragment.toggleMeetingIndicator(true);
    } else {
      MenuFragment.toggleMeetingIndicator(false);
    }

    NotificationBuilder notificationBuilder = new NotificationBuilder();
    // The title is the app name and the alert is the text. No subtext or bitmap is passed, so the
    // icon for the type is used.
    Notification notification = notificationBuilder.buildNotification(context, bundleDeeplinkType, context.getResources().getString(R.string.app_name),alert, null, pushCount, idToDeeplink, null);
    NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

    notificationManager.notify(notificationId, notification);
  }
}
