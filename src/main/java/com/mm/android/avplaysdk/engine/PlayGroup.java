package com.mm.android.avplaysdk.engine;

import com.mm.android.avplaysdk.AVPlayer;
import com.mm.android.avplaysdk.indexer.DataSource;

/**
 * A player and the data source that feeds it through the engine.
 */
public class PlayGroup {
	/**
	 * Both references are fixed at construction, and there are no setters.
	 */
	private AVPlayer		m_player = null;
	private DataSource		m_dataSource = null;
	
	public PlayGroup(AVPlayer player, DataSource dataSource)
	{
		m_player = player;
		m_dataSource = dataSource;
	}
	
	public AVPlayer getPlayer()
	{
		return m_player;
	}
	
	public DataSource getDataSource()
	{
		return m_dataSource;
	}
}
