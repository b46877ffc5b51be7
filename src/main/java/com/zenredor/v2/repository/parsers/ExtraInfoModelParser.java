/*
 * Copies the website and the LinkedIn, Twitter and Facebook fields of an api ExtraInfo into an
 * ExtraInfoNew. A null input returns null, so UserModelParser can pass missing extra info straight
 * through.
 */
package com.zenredor.v2.repository.parsers;

import at.intros.api.models.ExtraInfo;

import com.zenredor.v2.model.ExtraInfoNew;
import com.zenredor.v2.repository.parsers.interfaces.IExtraInfoParser;

public class ExtraInfoModelParser implements IExtraInfoParser<ExtraInfo> {

    @Override
    public ExtraInfoNew parseApiModel(ExtraInfo apiModel) {
        if(apiModel == null) return null;

        return new ExtraInfoNew(apiModel.getWebsite(),
                apiModel.getLinkedin(),
                apiModel.getTwitter(),
                apiModel.getFacebook());
    }
}
