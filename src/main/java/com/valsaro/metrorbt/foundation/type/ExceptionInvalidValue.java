package com.valsaro.metrorbt.foundation.type;

/**
 * An exceptionInvalidValue class for when a value is referred to when it is not valid.
 *
 */
public class ExceptionInvalidValue extends Exception {
}
