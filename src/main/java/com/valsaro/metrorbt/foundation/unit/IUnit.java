/*
 * Declares one method that yields a measurement as a float.
 */
package com.valsaro.metrorbt.foundation.unit;

public interface IUnit {
	float getValue();
}
