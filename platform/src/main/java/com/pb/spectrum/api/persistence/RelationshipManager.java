package com.pb.spectrum.api.persistence;

/** The platform's manager of relationships between stored entities, handed to deployed modules. */
public interface RelationshipManager {
}
