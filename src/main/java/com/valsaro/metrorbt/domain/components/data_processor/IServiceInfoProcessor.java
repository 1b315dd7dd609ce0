package com.valsaro.metrorbt.domain.components.data_processor;

import com.valsaro.metrorbt.foundation.persistent.IStructuredStorage;

/**
 * Implementations report through needServiceInfo whether process should receive the service info.
 */
public interface IServiceInfoProcessor {
    /**
     * A function for checking whether required processing.
     */
    boolean needServiceInfo();

    void process(IStructuredStorage serviceInfo);
}
