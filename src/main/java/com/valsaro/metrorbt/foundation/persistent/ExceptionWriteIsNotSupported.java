/*
 * Declared by storage writes and removals to signal a write that cannot be done.
 */
package com.valsaro.metrorbt.foundation.persistent;

public class ExceptionWriteIsNotSupported extends Exception
    {
    }
