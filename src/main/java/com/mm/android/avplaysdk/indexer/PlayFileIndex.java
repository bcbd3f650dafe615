/*
 * Keeps the I-frame entries that the native indexer reports through onAddOneIndex, in the order
 * they arrive, and maps a play time to one of them. setPlayPos chooses a list position under
 * m_indexPosLock, and getOneIndex returns the entry at that position and advances it, so repeated
 * calls walk forward.
 */
package com.mm.android.avplaysdk.indexer;

import com.mm.android.avplaysdk.nativeplayer.DHPlayer;

import java.util.ArrayList;

/**
 * 文件播放的IFrame索引
 * 
 */
public class PlayFileIndex extends Indexer implements IIndexListener {
	
	private ArrayList<IndexInfo>	m_listIndexInfo = null;
	private int 					m_nIndexPos = 0;
	private byte[]					m_indexPosLock = new byte[0];
	private int						m_nEndTime = 0;
	
	public PlayFileIndex(String strFilePath)
	{
		super(strFilePath);
		m_listIndexInfo = new ArrayList<IndexInfo>();
		DHPlayer.setIndexListener(m_indexer, this);
	}
	
	@Override
	public boolean onAddOneIndex(IndexInfo indexInfo)
	{
		boolean result = true;
		
		// The end time follows the latest reported entry, including entries with a negative offset
		// that are not stored.
		m_nEndTime = indexInfo.nDateTime;
		if (indexInfo.nFilePos >= 0)
		{
			result = m_listIndexInfo.add(indexInfo);
		}
		
		return result;
	}
	
	public IndexInfo getOneIndex()
	{
		IndexInfo indexInfo = null;
		
		synchronized (m_indexPosLock)
		{
			if (m_nIndexPos < m_listIndexInfo.size())
			{
				indexInfo = m_listIndexInfo.get(m_nIndexPos);
			}
			// Advances even past the end, so later calls return null until setPlayPos resets the
			// position.
			m_nIndexPos++;
		}
		
		return indexInfo;
	}
	
	public int getIndexCount()
	{
		return m_listIndexInfo.size();
	}
	
	public void cleanAll()
	{
		m_listIndexInfo.clear();
	}
	
	public int getStartTime()
	{
		if (m_listIndexInfo.size() == 0)
		{
			return 0;
		}
		
		return m_listIndexInfo.get(0).nDateTime;
	}
	
	public int getEndTime()
	{
		return m_nEndTime;
	}
	
	/**
	 * Example: entries at 100, 200 and 300 with end time 350. Time 250 picks position 1, time 320
	 * matches no pair and keeps position 2, and time 50 gives 0.
	 */
	public boolean setPlayPos(int nPlayTime)
	{
		boolean result = true;
		
		int nListSize = m_listIndexInfo.size();
		if (nPlayTime <= getStartTime())
		{
			synchronized (m_indexPosLock)
			{
				m_nIndexPos = 0;
			}
		}
		else if (nPlayTime >= getEndTime())
		{
			synchronized (m_indexPosLock)
			{
				// An empty list gives position 0 rather than -1.
				m_nIndexPos = Math.max(nListSize - 1, 0);
			}
		}
		else
		{
			// past the last I-frame: the last one
			synchronized (m_indexPosLock)
			{
				m_nIndexPos = Math.max(nListSize - 1, 0);
			}
			// 查找播放时间所在的索引区间
			for (int i = 0; i < nListSize - 1; ++i)
			{
				IndexInfo	indexInfo = m_listIndexInfo.get(i);
				IndexInfo	indexInfoNext = m_listIndexInfo.get(i + 1);
				if ((nPlayTime >= indexInfo.nDateTime) 
						&& (nPlayTime < indexInfoNext.nDateTime))
				{
					synchronized (m_indexPosLock)
					{
						m_nIndexPos = i;
					}
					
					result = true;
					break;
				}
			}
		}
		
		return result;
	}
}
