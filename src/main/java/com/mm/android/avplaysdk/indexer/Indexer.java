package com.mm.android.avplaysdk.indexer;

import com.mm.android.avplaysdk.nativeplayer.DHPlayer;

/**
 * Holds a native indexer, which parses the stream into frames.
 */
public class Indexer {
	protected long		m_indexer = 0;
	
	public Indexer()
	{
		m_indexer = DHPlayer.createIndexer();
	}
	
	public Indexer(String strFilePath)
	{
		// The path is not used. A file indexer gets the same native indexer.
		this();
	}
	
	public long getIndexer()
	{
		return m_indexer;
	}
	
	public void destroy()
	{
		DHPlayer.destroyIndexer(m_indexer);
		// Zeroed so getIndexer never hands out the released native handle.
		m_indexer = 0;
	}
}
