/*
 * Signals that a key-based storage read could not return the requested value.
 */
package com.valsaro.metrorbt.foundation.persistent;

public class ExceptionKeyIsNotExist extends Exception
    {
    }
