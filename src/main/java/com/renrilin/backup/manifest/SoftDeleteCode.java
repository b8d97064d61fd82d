package com.renrilin.backup.manifest;

/**
 * Why a manifest is set aside instead of deleted.
 */
public enum SoftDeleteCode {
    DELETED, OLDKEY
}
