/*
 * Holds a list of CommonMessages.Computer protobuf messages as the input of the ComputerList
 * updaters; the list reference is stored as given and returned unchanged by the getter.
 */
package com.renrilin.crashplan.android.service.socialnetwork;

import com.renrilin.protos.CommonMessages;

import java.util.List;

public class ComputerList
{
    private List<CommonMessages.Computer> computers;

    public ComputerList(List<CommonMessages.Computer> computers)
    {
        this.setComputers(computers);
    }

    public List<CommonMessages.Computer> getComputers()
    {
        return computers;
    }

    public void setComputers(List<CommonMessages.Computer> computers)
    {
        this.computers = computers;
    }
}
