/*
 * Five constants naming the states a store can be in.
 */
package com.e1c.g5rt.eventlog.embedded.xodus.internal;

enum StoreState{
	LOADING,
	READY,
	REMOVED,
	INTERRUPTED,
	DAMAGED
}
