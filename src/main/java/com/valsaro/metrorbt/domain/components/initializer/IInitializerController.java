/*
 * Two commands: start initialization, or reset it.
 */
package com.valsaro.metrorbt.domain.components.initializer;

public interface IInitializerController {
	void initialize();
	void reset();
}
