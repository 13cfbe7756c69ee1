/*
 * Carries the ServiceConfiguration of a service that was just unregistered, together with a flag
 * telling whether it was remote. ServiceRouter handles this event by dropping its name-to-server
 * entry for the service, so later requests for that name go to the local processor unless a
 * routing override is given.
 */
package com.pb.spectrum.platform.server.runtime.core.service;

import com.pb.spectrum.platform.server.config.api.service.ServiceConfiguration;

public class ServiceUnregisteredEvent extends ServiceEvent
{
	/**
	 * Stays false when the one-argument constructor is used, and can be changed later through
	 * setRemote.
	 */
	private boolean remote;
	
    /**
     * Creates a new event instance.
     * Convenience constructor for creating impl instances of <code>ServiceEvent</code>.
     *
     * @param service - the event service.
     */
    public ServiceUnregisteredEvent(ServiceConfiguration service)
    {
    	this(service, false);
    }
    
    /**
     * Creates a new event instance.
     * Convenience constructor for creating impl instances of <code>ServiceEvent</code>.
     *
     * @param service - the event service.
     * @param remote if the service was unregistered as a remote service.
     */
    public ServiceUnregisteredEvent(ServiceConfiguration service, boolean remote)
    {
        super(service);
        setRemote(remote);
    }
    
	/**
	 * Is the service remote?
	 * @return true if the service is remote.
	 */
	public boolean isRemote()
	{
		return remote;
	}

	/**
	 * Set the remote state of the service.
	 * @param remote 
	 */
	public void setRemote(boolean remote)
	{
		this.remote = remote;
	}
}
