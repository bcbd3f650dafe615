/*
 * Holds the playback indexer that every constructor creates and that the engine thread reads from.
 * It forwards remaining-time notices to the listener given at construction; FileDataSource
 * overrides that notice.
 */
package com.mm.android.avplaysdk.indexer;

import com.mm.android.avplaysdk.IInputDataListener;

/**
 * 数据源
 *
 */
public class DataSource {
	private IInputDataListener 		m_inputDataListener = null;
	protected PlayBackIndex			m_indexPlay = null;
	
	public DataSource()
	{
		init();
	}
	
	public DataSource(IInputDataListener listener)
	{
		m_inputDataListener = listener;
		init();
	}
	
	public PlayBackIndex getIndexer()
	{
		return m_indexPlay;
	}
	
	public void destroy()
	{
		m_indexPlay.destroy();
	}
	
	public void notifyInputData(int nRemainTime)
	{
		m_inputDataListener.notifyInputData(nRemainTime);
	}
	
	private void init()
	{
		m_indexPlay = new PlayBackIndex();
	}
}
