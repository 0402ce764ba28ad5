/*
 * Callback that takes one value of type T and returns nothing.
 */
package com.almworks.util;

public interface Procedure<T> {
	void process(T t);
}
