/*
 * Declares an ordered, iterable list of statuses with index access, add, removal by id, reordering
 * and cloning. It also offers lookup by id or instance and an isContainUgc query. NOT_FOUND names
 * the value -1.
 */
package com.valsaro.metrorbt.domain.model.status;

public interface IStatusList
        extends Iterable<IStatus> {
    public static final int NOT_FOUND = -1;

    public int getStatusCount();

    public IStatus getStatus(int index);

    public boolean addStatus(IStatus status);

    public boolean removeStatusById(String id);

    public void removeAllStatus();

    public boolean changeOrder(int fromPosition, int toPosition);

    public IStatusList clone();

    public IStatus findStatusById(String id);

    int indexOfStatus(IStatus status);

    public boolean isContainUgc();
}
