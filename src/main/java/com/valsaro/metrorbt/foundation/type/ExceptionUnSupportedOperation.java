package com.valsaro.metrorbt.foundation.type;

/**
 * An exceptionUnSupportedOperation class for when the object doesn't support the referred method.
 *
 */
public class ExceptionUnSupportedOperation extends Exception {
}
