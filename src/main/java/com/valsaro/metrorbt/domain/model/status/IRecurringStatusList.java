/*
 * Declares an ordered, iterable list of recurring statuses with index access, add, a separate
 * isPossibleToAdd check, removal by id, reordering and cloning. It also offers lookup by id, by
 * RBT id or by activation time. NOT_FOUND names the value -1.
 */
package com.valsaro.metrorbt.domain.model.status;

import java.util.Date;

public interface IRecurringStatusList extends Iterable<IRecurringStatus> {
   public static final int NOT_FOUND = -1;

    public int getStatusCount();

    public IRecurringStatus getStatus(int index);

    public boolean addStatus(IRecurringStatus status);

    public boolean removeStatusById(String id);

    public void removeAllStatus();

    public boolean changeOrder(int fromPosition, int toPosition);

    public boolean isPossibleToAdd(IRecurringStatus status);

    public IRecurringStatusList clone();

    public IRecurringStatus findStatusById(String id);

    public IRecurringStatus findStatusByRbtId(String rbtId);

    IRecurringStatus findStatusByActivatedTime(Date activatedTime);

    int indexOfStatus(IRecurringStatus status);
}
