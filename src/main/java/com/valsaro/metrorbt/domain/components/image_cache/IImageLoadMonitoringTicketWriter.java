package com.valsaro.metrorbt.domain.components.image_cache;

/**
 * This interface define writer interface of ImageLoadMonitoringTicket.
 * @see IImageLoadMonitoringTicketReader
 */
public interface IImageLoadMonitoringTicketWriter {
    /**
     * Increment current value of this ticket.
     *
     * @param incrementValue value to add to the current value
     */
    void increment(int incrementValue);
}
