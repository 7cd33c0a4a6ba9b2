/*
 * Worker lifecycle states; broadcast reaches only workers still Created or Started.
 */
package com.drametix.token.migration;

//////////////////////////////////////////////////////////////////////////////
public enum ThreadState {
	Created,
	Started,
	Completed,
	Aborted
}
