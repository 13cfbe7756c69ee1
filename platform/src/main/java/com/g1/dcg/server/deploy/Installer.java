package com.g1.dcg.server.deploy;

/** Installs the part of a deployment it accepts, and uninstalls it again. */
public interface Installer {
	boolean accepts(Object deployment);

	void install(Object deployment) throws DeploymentException;

	void uninstall(Object deployment) throws DeploymentException;
}
