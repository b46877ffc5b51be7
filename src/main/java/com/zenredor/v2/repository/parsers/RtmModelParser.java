/*
 * Copies an api Rtm's label, value and website flag into an RtmNew.
 */
package com.zenredor.v2.repository.parsers;

import at.intros.api.models.Rtm;

import com.zenredor.v2.model.RtmNew;
import com.zenredor.v2.repository.parsers.interfaces.IRtmParser;

public class RtmModelParser implements IRtmParser<Rtm> {
    @Override
    public RtmNew parseApiModel(Rtm apiModel) {
        return new RtmNew(apiModel.getLabel(), apiModel.getValue(), apiModel.isWebsite());
    }
}
