/*
 * Common contract for managers: a single init method that reports success as a boolean.
 */
package com.norrelio.adapi.manager;

public interface IManager {
	public boolean init();
}
