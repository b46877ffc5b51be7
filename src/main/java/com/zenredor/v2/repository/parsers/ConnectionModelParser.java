/*
 * Maps an api Connection to a ConnectionNew through a lazily created single instance. The api
 * status is turned into its string form and looked up with ConnectionNew.Status.getStatus.
 */
package com.zenredor.v2.repository.parsers;

import at.intros.api.models.Connection;

import com.zenredor.v2.model.ConnectionNew;
import com.zenredor.v2.repository.parsers.interfaces.IConnectionParser;

public class ConnectionModelParser implements IConnectionParser<Connection> {
    private static ConnectionModelParser instance = null;

    /**
     * The instance is built on the first call and returned on every later call.
     */
    public static ConnectionModelParser getInstance(){
        if(instance == null) instance = new ConnectionModelParser();

        return instance;
    }

    private ConnectionModelParser(){
        // DO NOTHING
    }

    @Override
    public ConnectionNew parseApiModel(Connection apiModel) {
        // The status passes through toString(), so the lookup depends on the api status's string
        // form.
        ConnectionNew.Status status = ConnectionNew.Status.getStatus(apiModel.getStatus().toString());

        return new ConnectionNew(status);
    }
}
