package com.valsaro.metrorbt.domain.components.image_cache;

/**
 * This interface define reader interface of ImageLoadMonitoringTicket.
 * @see IImageLoadMonitoringTicketWriter
 */
public interface IImageLoadMonitoringTicketReader {
    /**
     * Get current value of this ticket.
     * @return current value
     */
    int getCurrent();

    /**
     * Get total value of this ticket.
     * @return total value
     */
    int getTotal();

    /**
     * Get threshold value of this ticket.
     * @return threshold value
     */
    int getThreshold();
}
