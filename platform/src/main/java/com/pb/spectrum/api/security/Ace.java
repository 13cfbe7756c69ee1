package com.pb.spectrum.api.security;

import java.io.Serializable;

/**
 * An access control entry: the permission mask granted (or denied) on an entity of an ACL type;
 * a null object name stands for the type's default.
 */
public class Ace implements Serializable {
	private static final long serialVersionUID = 1L;

	private String type;
	private String objectName;
	private int mask;
	private boolean granting = true;

	public Ace() {
	}

	public Ace(String type, String objectName, int mask, boolean granting) {
		this.type = type;
		this.objectName = objectName;
		this.mask = mask;
		this.granting = granting;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getObjectName() {
		return objectName;
	}

	public void setObjectName(String objectName) {
		this.objectName = objectName;
	}

	public int getMask() {
		return mask;
	}

	public void setMask(int mask) {
		this.mask = mask;
	}

	public boolean isGranting() {
		return granting;
	}

	public void setGranting(boolean granting) {
		this.granting = granting;
	}
}
