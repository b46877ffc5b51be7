/*
 * Loads a user's meetings through the remote data source and keeps those that are not declined and
 * that either end after the current time or are scheduled. It orders them with
 * MeetingStartTimeComparatorDesc and delivers the list, or the data source's error unchanged, to
 * the caller's callback.
 */
package com.zenredor.v2.repository;

import at.intros.api.models.Meeting;

import com.zenredor.util.MeetingStartTimeComparatorDesc;
import com.zenredor.v2.datasource.IMeetingRemoteDataSource;
import com.zenredor.v2.repository.interfaces.IMeetingRepository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MeetingRepository implements IMeetingRepository {
    private final IMeetingRemoteDataSource meetingRemoteDataSource;

    public MeetingRepository(IMeetingRemoteDataSource meetingRemoteDataSource){
        this.meetingRemoteDataSource = meetingRemoteDataSource;
    }

    /**
     * Loads the user's meetings from the api, keeps the ones that are not declined and either
     * not yet over or scheduled, and returns them sorted by start time.
     */
    @Override
    public void getMeetingsForUser(long userId, final RepositoryCallback<List<Meeting>> callback) {
        meetingRemoteDataSource.getMeetingsForUser(userId, result -> {
            if(result.succeeded()){
                List<Meeting> allMeetings = ((Result.Success<List<Meeting>>) result).data;
                List<Meeting> upcomingMeetings = new ArrayList<>();

                // Each meeting is checked against the clock at that moment. A scheduled meeting is
                // kept even when it has already ended, and a declined one is always dropped.
                for(Meeting m: allMeetings) if(!m.isDeclined() && (m.getDateEndMillis()>System.currentTimeMillis() || m.isScheduled())) upcomingMeetings.add(m);

                Collections.sort(upcomingMeetings, new MeetingStartTimeComparatorDesc());
                // An empty filtered list is still a success, because succeeded() only rejects null
                // data.
                callback.onComplete(Result.success(upcomingMeetings));
            }
            else callback.onComplete(Result.error(((Result.Error<List<Meeting>>) result).error));
        });
    }
}
