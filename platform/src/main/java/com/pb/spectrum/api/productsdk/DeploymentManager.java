package com.pb.spectrum.api.productsdk;

/** Deploys the product SDK deployables it accepts. */
public interface DeploymentManager {
	void start();

	boolean accepts(Object entity);

	void deploy(Object entity);

	void undeploy(Object entity);
}
