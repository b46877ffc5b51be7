/*
 * Gson-mapped, read-only view of a push action payload, exposed through getters. The id fields use
 * snake_case JSON names that differ from their Java names.
 */
package com.zenredor.util.push;

import com.google.gson.annotations.SerializedName;

public class PushPayloadActionData {

  @SerializedName("action")
  private String action;
  @SerializedName("thing_id")
  private long thingId;
  @SerializedName("meeting_id")
  private long meetingId;
  @SerializedName("session_id")
  private String sessionId;
  private String url;

  /**
   * Keeps -1 when the JSON lacks the key, whereas thingId and meetingId fall back to 0.
   */
  @SerializedName("from_thing_id") private long fromThingId = -1;
  @SerializedName("type") private String type;
  @SerializedName("connected_thing_id") private long connectedThingId = -1;

  public String getAction() {
    return action;
  }

  public long getThingId() {
    return thingId;
  }

  public long getMeetingId() {
    return meetingId;
  }

  public String getSessionId() {
    return sessionId;
  }

  public String getUrl() {
    return url;
  }

  public long getFromThingId() {
    return fromThingId;
  }

  public String getType() {
    return type;
  }

  public long getConnectedThingId() {
    return connectedThingId;
  }
}
