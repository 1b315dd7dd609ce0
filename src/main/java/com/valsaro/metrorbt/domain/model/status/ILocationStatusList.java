/*
 * Declares an ordered, iterable list of location statuses with index access, add, a separate
 * isPossibleToAdd check, removal by id, reordering and cloning. Lookups go by id, by RBT id, by a
 * ListenLocation, or by a location together with an active-status id. clearUserOff and NOT_FOUND
 * (-1) complete the contract.
 */
package com.valsaro.metrorbt.domain.model.status;

import com.valsaro.metrorbt.domain.components.status_manager.ListenLocation;

public interface ILocationStatusList extends Iterable<ILocationStatus> {
   public static final int NOT_FOUND = -1;

    public int getStatusCount();

    public ILocationStatus getStatus(int index);

    public boolean addStatus(ILocationStatus status);

    public boolean removeStatusById(String id);

    public void removeAllStatus();

    public boolean changeOrder(int fromPosition, int toPosition);

    public boolean isPossibleToAdd(ILocationStatus status);

    public ILocationStatusList clone();

    public ILocationStatus findStatusById(String id);

    public ILocationStatus findStatusByRbtId(String rbtId);

    public ILocationStatus findStatusByLocation(ListenLocation listenLocation);

    public void clearUserOff();

    int indexOfStatus(ILocationStatus status);

    ILocationStatus findStatusForActiveStatus(ListenLocation listenLocation,
            String activeStatusId);
}
