/*
 * Applies one received computer list to the stored devices.
 */
package com.renrilin.crashplan.android.service.socialnetwork;

public interface ISocialNetworkUpdater<T>
{
    void updateSocialNetwork(T computers);
}
