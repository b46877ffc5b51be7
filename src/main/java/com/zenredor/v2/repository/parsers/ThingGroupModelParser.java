/*
 * Maps an api ThingGroup to a ThingGroupNew. The raw access value is resolved with
 * EventAccess.getEventAccess, which ProfileRepository later compares against HYBRID and VIRTUAL.
 */
package com.zenredor.v2.repository.parsers;

import at.intros.api.models.ThingGroup;

import com.zenredor.v2.enums.EventAccess;
import com.zenredor.v2.model.ThingGroupNew;
import com.zenredor.v2.repository.parsers.interfaces.IThingGroupParser;

public class ThingGroupModelParser implements IThingGroupParser<ThingGroup> {
    @Override
    public ThingGroupNew parseApiModel(ThingGroup apiModel) {
        EventAccess eventAccess = EventAccess.getEventAccess(apiModel.getAccess());

        return new ThingGroupNew(apiModel.getGroupId(), apiModel.getGroupName(), eventAccess);
    }
}
