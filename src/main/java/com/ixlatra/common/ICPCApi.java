package com.ixlatra.common;

/**
 * Marks the model types (computers, users) that the CPC (the authority) hands out.
 */
public interface ICPCApi {
}
