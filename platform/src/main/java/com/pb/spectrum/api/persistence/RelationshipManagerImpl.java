package com.pb.spectrum.api.persistence;

/** The entity relationship manager handed to deployed modules. */
public class RelationshipManagerImpl implements RelationshipManager {
}
