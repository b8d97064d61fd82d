/*
 * Wraps a list of ComputerDto protobuf messages so it can serve as the argument type of an
 * ISocialNetworkUpdater; the constructor stores the list through the setter, and the getter
 * returns that same reference.
 */
package com.renrilin.crashplan.android.service.socialnetwork;

import com.renrilin.protos.core.EntityMessages;

import java.util.List;

public class ComputerDtoList
{
    private List<EntityMessages.ComputerDto> computers;

    public ComputerDtoList(List<EntityMessages.ComputerDto> computers)
    {
        this.setComputers(computers);
    }

    public List<EntityMessages.ComputerDto> getComputers()
    {
        return computers;
    }

    public void setComputers(List<EntityMessages.ComputerDto> computers)
    {
        this.computers = computers;
    }
}
