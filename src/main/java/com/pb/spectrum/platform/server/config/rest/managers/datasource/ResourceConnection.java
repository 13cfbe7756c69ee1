/*
 * Serializable holder for a connection's id, display name, connection kind and type string, set
 * only through the four-argument constructor. It extends Securable and reports its name, not
 * connectionId, as the Securable identifier. @JsonIgnore keeps that identifier out of the JSON
 * output. The no-argument constructor leaves every field null.
 */
package com.pb.spectrum.platform.server.config.rest.managers.datasource;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.pb.spectrum.api.security.Securable;

import java.io.Serializable;

public class ResourceConnection extends Securable implements Serializable {
    
    private String connectionId;
    private String name;
    private ConnectionType connectionType;
    private String type;
    
    public ResourceConnection() {
    }

    public ResourceConnection(String connectionId, String name, ConnectionType connectionType, String type) {
        this.connectionId = connectionId;
        this.name = name;
        this.connectionType = connectionType;
        this.type = type;
    }

    public String getConnectionId() {
        return connectionId;
    }

    public String getName() {
        return name;
    }
    
    public ConnectionType getConnectionType() {
		return connectionType;
	}

	@JsonIgnore
    @Override
    public Serializable getIdentifier() {
        return getName();
    }

	@Override
	public String getType() {
		return type;
	}

}
