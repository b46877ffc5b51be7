package com.zenredor.eventbus;

/**
 * Carries the virtual room of a meeting; the meeting id is the one the request was made for.
 */
public class VirtualMeetingInfoLoadedEvent {

    private String meetingId;
    private String virtualMeetingId;
    private String virtualMeetingUrl;

    /**
     * The meeting id lets a subscriber tell which request the room belongs to, since every
     * registered subscriber receives the event.
     */
    public VirtualMeetingInfoLoadedEvent(String meetingId, String virtualMeetingId, String virtualMeetingUrl) {
        this.meetingId = meetingId;
        this.virtualMeetingId = virtualMeetingId;
        this.virtualMeetingUrl = virtualMeetingUrl;
    }

    public String getMeetingId() {
        return meetingId;
    }

    public String getVirtualMeetingId() {
        return virtualMeetingId;
    }

    public String getVirtualMeetingUrl() {
        return virtualMeetingUrl;
    }
}
