/*
 * Signals that an index-based storage read could not return the requested value.
 */
package com.valsaro.metrorbt.foundation.persistent;

public class ExceptionIndexIsOutOfBound extends Exception
    {
    }
