/*
 * Kinds of local directory request: root, non-root or URN, with or without mounts.
 */
package com.pb.spectrum.platform.server.runtime.core.protocol.esfile.fileserver.local;

public enum LocalServerDirectoryRequestEnum
{
    NO_MOUNT_ROOT_REQUEST,
    NO_MOUNT_NON_ROOT_REQUEST,
    NO_MOUNT_URN_REQUEST,
    MOUNT_NON_ROOT_REQUEST,
    MOUNT_ROOT_REQUEST
}
