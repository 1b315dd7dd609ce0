/*
 * Lets an object write its state into a given key-value structure.
 */
package com.valsaro.metrorbt.foundation.persistent;

public interface IStreamable
    {
    public boolean save(IStructuredStorage structure);
    }
