/*
 * Serializable bean for one listing entry. It is filled either through the setters or from a
 * snapshot of a java.io.File, and it prints as its path.
 */
package com.pb.spectrum.api.fileserver;

import java.io.File;
import java.io.Serializable;
import java.util.Date;

/** A file or directory found on a file server. */
public class DirectoryItem implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private String path;
	private boolean directory;
	private long size;
	private Date lastModifiedDate;

	public DirectoryItem() {
	}

	/**
	 * The file is read once, so later changes on disk are not reflected. For a missing file, File
	 * gives a length and a modification time of 0, and isDirectory gives false.
	 */
	public DirectoryItem(File file) {
		this.name = file.getName();
		this.path = file.getPath();
		this.directory = file.isDirectory();
		this.size = file.length();
		// This is a java.util.Date, built from the millisecond timestamp that File returns.
		this.lastModifiedDate = new Date(file.lastModified());
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public boolean isDirectory() {
		return directory;
	}

	public void setDirectory(boolean directory) {
		this.directory = directory;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public Date getLastModifiedDate() {
		return lastModifiedDate;
	}

	public void setLastModifiedDate(Date lastModifiedDate) {
		this.lastModifiedDate = lastModifiedDate;
	}

	@Override
	public String toString() {
		// Returns null for an item built with the no-argument constructor whose path was never
		// set.
		return path;
	}
}
