/*
 * A worker thread reads the file in two passes. First the whole file goes in 4096-byte chunks into
 * a separate PlayFileIndex to build the I-frame list, and the listener gets a PlayEvent with the
 * list size. Then the file is read again from m_nFilePos and fed to the inherited playback
 * indexer. When that indexer refuses a chunk, the thread waits on m_inputDataEvent until
 * notifyInputData or stop() wakes it. setPlayPos moves m_nFilePos under m_filePosLock, which the
 * reading loop shares.
 */
package com.mm.android.avplaysdk.indexer;

import com.mm.android.avplaysdk.AVErrorCenter;
import com.mm.android.avplaysdk.IPlayListener;
import com.mm.android.avplaysdk.PlayEvent;
import com.mm.android.avplaysdk.nativeplayer.DHPlayer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FileDataSource extends DataSource implements Runnable {
	
	private Thread					m_fileThread = null;
	private boolean					m_bStop = false;
	private String 					m_strFilePath = null;
	private RandomAccessFile		m_fileInput = null;
	private PlayFileIndex			m_indexIFrame = null;
	/**
	 * Read buffer shared by both passes; each native call gets only the bytes actually read.
	 */
	private byte[] 					m_data = new byte[4096];
	private byte[] 					m_inputDataEvent = new byte[1];
	private int						m_nStartTime = 0;
	private int						m_nEndTime = 0;
	/**
	 * Next offset for the playback pass, written by the reader and by setPlayPos under
	 * m_filePosLock.
	 */
	private long					m_nFilePos = 0;
	private byte[] 					m_filePosLock = new byte[1];
	
	private IPlayListener			m_listener = null;
	
	public FileDataSource(String strFilePath)
	{
		super();
		m_strFilePath = strFilePath;
	}
	
	public void setPlayListener(IPlayListener listener)
	{
		m_listener = listener;
	}
	
	/**
	 * On open failure it records error -7 and returns false without starting the thread. The
	 * I-frame index is created here, so stop and setPlayPos need a successful start first.
	 */
	public boolean start()
	{
		boolean result = false;
		m_bStop = false;
		
		try {
			m_fileInput= new RandomAccessFile(m_strFilePath, "r");
		} catch (FileNotFoundException e) {
			AVErrorCenter.put(-7);
			e.printStackTrace();
			return result;
		}
		m_indexIFrame = new PlayFileIndex(m_strFilePath);

		m_fileThread = new Thread(this);
		m_fileThread.start();
		
		return true;
	}
	
	public boolean stop()
	{
		// stop第一次，就会成功
		boolean result = true;
		
		// Set before notifying, so the woken reader sees the flag and leaves its loop instead of
		// waiting again.
		m_bStop = true;
    	
    	if (m_fileThread == null)
    	{
    		result = false;
    	}
		else
    	{
	    	try {
		    	synchronized (m_inputDataEvent)
		    	{
		    		// Wakes a reader blocked in inputStream's wait; without it the join could
		    		// block indefinitely.
		    		m_inputDataEvent.notify();
		    	}
		    	
				m_fileThread.join();
				// The file is closed only after the thread has ended, so no read overlaps the
				// close.
				m_fileInput.close();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			m_fileThread = null;
			
	    	m_indexIFrame.cleanAll();
    	}
		
		return result;
	}
	
	@Override
	public void destroy()
	{
		if (m_indexIFrame != null)
		{
			m_indexIFrame.destroy();
		}
		super.destroy();
	}
	
	@Override
	public void run()
	{
		// Start time, end time and I-frame count are read only after the whole file has passed
		// through the index.
		createIndex();
		m_nStartTime = m_indexIFrame.getStartTime();
		m_nEndTime = m_indexIFrame.getEndTime();
		if (m_listener != null)
		{
			PlayEvent event = new PlayEvent();
			event.IFrameListSize = m_indexIFrame.getIndexCount();
			m_listener.onPlayStatus(event);
		}
		inputStream();
	}
	
	private void createIndex()
	{
		while (!m_bStop)
		{
			try {
				int nReadLen = m_fileInput.read(m_data);
    			if(nReadLen != -1)
				{
					// Retries the same chunk every 10 ms until the index accepts it, so no bytes
					// are skipped.
					while (!DHPlayer.inputStream(m_indexIFrame.getIndexer(), m_data,  0, nReadLen))
					{
						Thread.sleep(10);
					}
				}
    			else
    			{
    				break; 
    			}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void inputStream()
	{
		long nFileLength = 0;
		try {
			// The read position comes from m_nFilePos, which is seeked on every iteration, so a
			// setPlayPos from another thread takes effect on the next read.
			m_fileInput.seek(0);
			nFileLength = m_fileInput.length();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		while (!m_bStop)
		{
			try {
				synchronized (m_filePosLock)
				{
					m_fileInput.seek(m_nFilePos);
				}
				
				int nReadLen = m_fileInput.read(m_data, 0, m_data.length);
				// At end of file the loop polls every 5 ms instead of exiting, so a later seek
				// back can resume reading.
				if (nReadLen <= 0)
				{
					try {
						Thread.sleep(5);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					continue;
				}
				
				if (DHPlayer.inputStream(m_indexPlay.getIndexer(), m_data, 0, nReadLen))
				{
					synchronized (m_filePosLock)
					{
						// The position moves only when the chunk is accepted; a refused chunk is
						// read again from the same offset after the wake-up.
						m_nFilePos += nReadLen;
						if (m_nFilePos > nFileLength)
						{
							m_nFilePos = nFileLength;
						}
					}
				}
				else
				{
			    	synchronized (m_inputDataEvent)
			    	{
			    		try {
			    			// Rechecks the flag inside the monitor, so a notify that stop()
			    			// already sent is not missed.
			    			if (!m_bStop)
			    			{
			    				m_inputDataEvent.wait();
			    			}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
			    	}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void notifyInputData(int nRemainTime)
    {
    	synchronized (m_inputDataEvent)
    	{
    		m_inputDataEvent.notify();
    	}
    }
	
	public int getStartTime()
	{
		return m_nStartTime;
	}
	
	public int getEndTime()
	{
		return m_nEndTime;
	}
	
	/**
	 * True only if the index resolved the time and had an entry there; the next read then starts
	 * at that I-frame's offset.
	 */
	public boolean setPlayPos(int nPlayTime)
    {
    	boolean result = false;
    	
    	if (m_indexIFrame.setPlayPos(nPlayTime))
    	{
    		IndexInfo indexInfo = m_indexIFrame.getOneIndex();
    		if (indexInfo != null)
    		{
    			synchronized (m_filePosLock)
    			{
    				m_nFilePos = indexInfo.nFilePos;
    				result = true;
    			}
    		}
    	}
    	
    	return result;
    }
}
