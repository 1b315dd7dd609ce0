/*
 * Purchased Rbt record: the Rbt, its purchase and expiry dates, an expiry extension by whole days,
 * and copying.
 */
package com.valsaro.metrorbt.domain.model.rbt;

import java.util.Date;

public interface IPurchasedRbt
{
    public String getId();

    public RbtType getType();

    public IRbt getRbt();

    public Date getPurchasedDate();

    public Date getExpireDate();

    public boolean extendExpireDateBy(int days);

    public IPurchasedRbt clone();
}
