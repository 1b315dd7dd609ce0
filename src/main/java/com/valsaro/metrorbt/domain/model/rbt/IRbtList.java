/*
 * Ordered, iterable list of Rbts with copy, count, indexed read, append, clear, and a list of
 * their ids.
 */
package com.valsaro.metrorbt.domain.model.rbt;

import java.util.List;

public interface IRbtList extends Iterable<IRbt>
{
    public IRbtList clone();

    public int getCount();

    public IRbt getRbt(int index);

    public boolean addRbt(IRbt rbt);

    public void removeAllRbt();

    public List<String> getRbtIdList();
}
