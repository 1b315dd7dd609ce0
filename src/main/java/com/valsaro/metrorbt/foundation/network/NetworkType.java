/*
 * Lists the three connection kinds that NetworkUtil.getNetworkType can report.
 */
package com.valsaro.metrorbt.foundation.network;

public enum NetworkType
    {
    None, Wifi, DataNetwork;
    }
