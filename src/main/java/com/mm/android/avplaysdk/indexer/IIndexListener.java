/*
 * Callback that receives each index entry as indexing finds it.
 */
package com.mm.android.avplaysdk.indexer;

public interface IIndexListener {
	public boolean onAddOneIndex(IndexInfo indexInfo);
}
