/*
 * Converts an api User into a UserNew through one shared instance. It maps the nested
 * relationships, rtms and groups with child parsers, plus extra info, and moves relationships
 * whose names mention "representative" to the front. Any exception during the conversion is logged
 * and swallowed, so callers get null instead of a partial user; ProfileRepository.getUser maps
 * that null to a processing error.
 */
package com.zenredor.v2.repository.parsers;

import android.util.Log;

import at.intros.api.models.ExtraInfo;
import at.intros.api.models.Relationship;
import at.intros.api.models.Rtm;
import at.intros.api.models.ThingGroup;
import at.intros.api.models.User;

import com.zenredor.v2.model.ExtraInfoNew;
import com.zenredor.v2.model.RelationshipNew;
import com.zenredor.v2.model.RtmNew;
import com.zenredor.v2.model.ThingGroupNew;
import com.zenredor.v2.model.UserNew;
import com.zenredor.v2.repository.parsers.interfaces.IExtraInfoParser;
import com.zenredor.v2.repository.parsers.interfaces.IRelationshipParser;
import com.zenredor.v2.repository.parsers.interfaces.IRtmParser;
import com.zenredor.v2.repository.parsers.interfaces.IThingGroupParser;
import com.zenredor.v2.repository.parsers.interfaces.IUserParser;

import java.util.ArrayList;
import java.util.List;

public class UserModelParser implements IUserParser<User> {
    /**
     * Child parsers are created once with the single instance and reused for every user it parses.
     */
    private final IRelationshipParser<Relationship> relationshipModelParser = new RelationshipModelParser();
    private final IRtmParser<Rtm> rtmParser = new RtmModelParser();
    private final IThingGroupParser<ThingGroup> thingGroupParser = new ThingGroupModelParser();
    private final IExtraInfoParser<ExtraInfo> extraInfoParser = new ExtraInfoModelParser();

    private static UserModelParser instance = null;

    /**
     * The instance is built on the first call and returned on every later call.
     */
    public static UserModelParser getInstance(){
        if(instance == null) instance = new UserModelParser();

        return instance;
    }

    private UserModelParser(){
        // DO NOTHING
    }

    @Override
    public UserNew parseApiModel(User apiModel) {
        UserNew userNew = null;
        try{
            // canMeet is true only when the value is present and equals 1; a null or any other
            // number gives false.
            boolean canMeet = apiModel.getCanMeet() != null && apiModel.getCanMeet() == 1;
            boolean didAnswerYes = apiModel.getDidAnswerYes() == 1;
            String jobIndustry = apiModel.getJobIndustry() != null ? apiModel.getJobIndustry() : null;

            List<RelationshipNew> relationships = new ArrayList<>();
            // Each nested list starts empty and stays empty when the api list is null, so UserNew
            // gets lists rather than nulls.
            if(apiModel.getRelationships() != null){

                for(Relationship relationship: apiModel.getRelationships()){
                    relationships.add(relationshipModelParser.parseApiModel(relationship));
                }
            }

            List<RtmNew> rtms = new ArrayList<>();
            if(apiModel.getRtms() != null){

                for(Rtm rtm: apiModel.getRtms()){
                    rtms.add(rtmParser.parseApiModel(rtm));
                }
            }

            List<ThingGroupNew> groups = new ArrayList<>();
            if(apiModel.getGroups() != null){

                for(ThingGroup thingGroup: apiModel.getGroups()){
                    groups.add(thingGroupParser.parseApiModel(thingGroup));
                }
            }

            // ExtraInfoModelParser returns null for missing extra info, so that case does not
            // throw.
            ExtraInfoNew extraInfo = extraInfoParser.parseApiModel(apiModel.getExtraInfo());

            // The api id is converted with intValue() to the int UserNew takes, and a failing
            // getter here is caught below like any other parse error.
            userNew = new UserNew(apiModel.getId().intValue(), apiModel.getName(), apiModel.getFirstName(),
                    apiModel.getLastName(), apiModel.getHeadline(), apiModel.getSummary(),
                    apiModel.getJobTitle(), apiModel.getCompanyName(), jobIndustry,
                    apiModel.getLocation(), apiModel.getPictureUrl(), canMeet,
                    didAnswerYes, apiModel.getRtmScore(), apiModel.getTypeKeyTranslation(),
                    apiModel.getDefaultMeetingLocation(), apiModel.getDefaultMeetingLocationExternalLocationId(),
                    extraInfo, relationships, apiModel.isPromoted(), apiModel.getSessions(), groups,
                    apiModel.getTypeCategory(), rtms);

            // An empty relationship list is left as is; otherwise the list returned by
            // getRelationships() is sorted in place.
            if(userNew.getRelationships() != null && !userNew.getRelationships().isEmpty()) {
                sortToShowRepresentativeFirst(userNew);
            }
        }catch (Exception e){
            // The catch covers every getter and child parser above, so one bad field makes the
            // whole method return null.
            Log.e("parse_user", "Error parsing the user from api call. Error: " + e.getMessage());
            e.printStackTrace();
        }

        return userNew;
    }

    /**
     * Sorts in place. For example, names "Board", "advisors" and "Sales Representative" become
     * "Sales Representative", "advisors", "Board": the representative entry goes first, then the
     * others in case-insensitive name order.
     */
    private void sortToShowRepresentativeFirst(UserNew tempUser){
        tempUser.getRelationships().sort((rn1, rn2) -> {
            // Names containing "representative" in any case come before names without it, and ties
            // are ordered by name ignoring case. The reverse pair is checked too, so the ordering
            // is symmetric.
            if (rn1.getName().toLowerCase().contains("representative") && !rn2.getName().toLowerCase().contains("representative")) {
                return -1;
            }
            if (!rn1.getName().toLowerCase().contains("representative") && rn2.getName().toLowerCase().contains("representative")) {
                return 1;
            }

            return rn1.getName().compareToIgnoreCase(rn2.getName());
        });
    }
}
