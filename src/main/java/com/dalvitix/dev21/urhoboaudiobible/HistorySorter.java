/*
 * Declares a single callback, rank, that receives two untyped lists.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import java.util.List;

public interface HistorySorter {
	public void rank(List first, List second);
}
