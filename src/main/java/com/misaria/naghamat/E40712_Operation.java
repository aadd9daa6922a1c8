/*
 * Enumerates five operation states: PENDING, RUNNING, DONE, CANCELLED and ERROR.
 */
package com.misaria.naghamat;

public enum E40712_Operation {
	PENDING, RUNNING, DONE, CANCELLED, ERROR
}
