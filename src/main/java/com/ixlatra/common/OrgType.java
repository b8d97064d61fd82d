package com.ixlatra.common;

/**
 * The kind of organization a user logs in to. The constant names equal those of the proto
 * CommonMessages.OrgType, which is mapped to and from by name.
 */
public enum OrgType {
    ENTERPRISE
}
