/*
 * Carries the ServiceConfiguration of a newly registered service, together with a flag telling
 * whether it was registered as remote. ServiceRouter handles this event by mapping the service
 * name to the configuration's server id whenever that id is not the local server's.
 */
package com.pb.spectrum.platform.server.runtime.core.service;

import com.pb.spectrum.platform.server.config.api.service.ServiceConfiguration;

public class ServiceRegisteredEvent extends ServiceEvent
{
	/**
	 * Stays false when the one-argument constructor is used, and can be changed after construction
	 * through setRemote.
	 */
	private boolean remote;
	
    /**
     * Creates a new event instance.
     * Convenience constructor for creating impl instances of <code>ServiceEvent</code>.
     *
     * @param service - the event service.
     */
	public ServiceRegisteredEvent(ServiceConfiguration service)
	{
		this(service, false);
	}
	
    /**
     * Creates a new event instance.
     * Convenience constructor for creating impl instances of <code>ServiceEvent</code>.
     *
     * @param service - the event service.
     * @param remote if the service was registered as a remote service.
     */
	public ServiceRegisteredEvent(ServiceConfiguration service, boolean remote)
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
