/*
 * A single shared engine runs one background thread that feeds each registered player's indexed
 * data into a native engine. Callers register PlayGroups and call notifySendData(player); this
 * keeps at most one send request per player waiting in the queue. The thread takes requests in
 * FIFO order, finds the player's group and calls the native send while holding the player's
 * monitor. start() must create the native engine before any request is served; stop() queues an
 * exit message, joins the thread, destroys the engine and clears the groups. The thread and
 * removePlayGroup both lock the player monitor first and the group list second.
 */
package com.mm.android.avplaysdk.engine;

import com.mm.android.avplaysdk.AVPlayer;
import com.mm.android.avplaysdk.nativeplayer.DHPlayer;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 播放引擎调度中心
 *
 */
public class EngineModel {
	/**
	 * Two message kinds: a send request tied to a player, and an exit request that ends the engine
	 * thread's loop.
	 */
	enum MSG_TYPE
	{
		MSG_TYPE_SEND_DATA,
		MSG_TYPE_EXIT
	}
	
	class EngineMessage
	{
		AVPlayer			playerFrom;
		MSG_TYPE			eMsgType;
		
		/**
		 * Defaults to an exit message with no player; callers overwrite both fields before
		 * queuing.
		 */
		EngineMessage()
		{
			playerFrom = null;
			eMsgType = MSG_TYPE.MSG_TYPE_EXIT;
		}
	}
	
	class EngineThread implements Runnable
	{
		/**
		 * take() blocks while the queue is empty, so a thread waiting here never rechecks m_bStop;
		 * the exit message queued by notifyStop is what wakes it during stop().
		 */
		public void run()
		{
			while (!m_bStop)
			{
				EngineMessage  engineMsg = null;
				try {
					engineMsg = m_msgBlockQueue.take();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (engineMsg.eMsgType == MSG_TYPE.MSG_TYPE_EXIT)
				{
					break;
				}
				
				PlayGroup playGroup;
				int nRetValue;
				
				// Holding the player's monitor keeps removePlayGroup for the same player from
				// running while this send is in progress.
				synchronized (engineMsg.playerFrom)
				{
					playGroup = getPlayGroup(engineMsg.playerFrom);
					if (playGroup == null)
					{
						// A request for a player whose group is already gone is dropped; continue
						// releases the monitor first.
						continue;
					}
					long indexer = playGroup.getDataSource().getIndexer().getIndexer();
					nRetValue = DHPlayer.sendData(m_nativeEngine, indexer, playGroup.getPlayer().getNativePlayer(), SEND_DATA_MIN_THRESHOLD);
					if (1 == nRetValue)
					{
						// On a return of 1 the data source gets the indexer's remaining time,
						// which wakes a waiting FileDataSource reader.
						playGroup.getDataSource().notifyInputData(DHPlayer.getIndexRemainTime(indexer));
					}
				}
				
				if (2 == nRetValue)
				{
					// On a return of 2 any queued requests for the same player are discarded; this
					// runs after the player monitor is released.
					removeEngineMsg(playGroup.getPlayer());
				}
					
			}
		}
		
		/**
		 * Linear search by reference identity under the list lock; returns null when the player
		 * has no registered group.
		 */
		private PlayGroup getPlayGroup(AVPlayer player)
		{
			synchronized (m_listPlayGroup)
			{
				for (Iterator iterator = m_listPlayGroup.iterator(); iterator.hasNext(); )
				{
					PlayGroup playGroup = (PlayGroup)iterator.next();
					if (playGroup.getPlayer() == player)
					{
						return playGroup;
					}
				}
			}
			return null;
		}
	}
	
	/**
	 * Passed to every native send; it is public and mutable, so a change applies to later sends.
	 */
	public static int			SEND_DATA_MIN_THRESHOLD = 500;
	
	private long				m_nativeEngine = 0;
	private boolean				m_bStop = false;
	private Thread 				m_engineThread = null;
	private BlockingQueue<EngineMessage>	m_msgBlockQueue = null;
	private LinkedList<PlayGroup>	m_listPlayGroup = null;
	
	private boolean				m_bInitilize = false;
	/**
	 * Zero-length array used only as the monitor guarding m_bInitilize.
	 */
	private byte[] 				m_initLock = new byte[0];
	
	private static EngineModel  				m_engineModel = null;
	private static byte[]        				m_engineLock = new byte[0];

	private EngineModel()
	{
		m_msgBlockQueue = new LinkedBlockingQueue<EngineMessage>();
		m_listPlayGroup = new LinkedList<PlayGroup>();
	}
	
	/**
	 * Double-checked creation under m_engineLock, so concurrent first calls share one instance.
	 */
	public static EngineModel instance()
    {
        if ( m_engineModel == null )
        {
            synchronized ( m_engineLock )
            {
                if ( m_engineModel == null )
                {
                    m_engineModel = new EngineModel();
                }
            }
		}
        
        return m_engineModel;
    }

	/**
	 * Returns true at once if already initialized. A zero handle from createEngine means failure:
	 * false is returned and no thread starts. The flag is set only after the thread is running.
	 */
	public boolean start(long nMinThreshold)
	{
		boolean result = true;
		
		synchronized (m_initLock)
		{
			if (m_bInitilize)
			{
				return result;
			}
		}
		
		m_nativeEngine = DHPlayer.createEngine(nMinThreshold);
		if (0 == m_nativeEngine)
		{
			result = false;
		}
		else
		{
			m_bStop = false;
			m_engineThread = new Thread(new EngineThread(), "Engine Thread");
			m_engineThread.start();
			
			synchronized (m_initLock)
			{
				m_bInitilize = true;
			}
		}
		
		return result;
	}
	
	/**
	 * Only the first call after a start does work. The flag is cleared and the groups are removed
	 * only if destroyEngine succeeds; otherwise the result stays false.
	 */
	public boolean stop()
	{
		boolean result = false;
		
		if (!m_bStop)
		{
			m_bStop = true;
			notifyStop();
			try {
				m_engineThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			
			boolean bRetValue;
			bRetValue = DHPlayer.destroyEngine(m_nativeEngine);
			if (bRetValue)
			{
				m_nativeEngine = 0;
				
				synchronized (m_initLock)
				{
					m_bInitilize = false;
				}
				
				removeAllPlayGroup();
				
				result = true;
			}
		}
		
		return result;
	}
	
	/**
	 * There is no duplicate check, so adding the same group twice lists it twice.
	 */
	public void addPlayGroup(PlayGroup playGroup)
	{
		synchronized (m_listPlayGroup)
		{
			m_listPlayGroup.add(playGroup);
		}
	}
	
	/**
	 * Takes the player lock, then the list lock, so no send for this player is in progress during
	 * removal.
	 */
	public void removePlayGroup(PlayGroup playGroup)
	{
		synchronized (playGroup.getPlayer())
		{
			synchronized (m_listPlayGroup)
			{
				m_listPlayGroup.remove(playGroup);
			}
		}
	}
	
	private void removeAllPlayGroup()
	{
		synchronized (m_listPlayGroup)
		{
			m_listPlayGroup.clear();
		}
	}
	
	/**
	 * The check and the add both run under the queue's monitor, so concurrent callers cannot both
	 * add. For example, three calls for one player before the thread wakes leave a single request.
	 */
	public void notifySendData(AVPlayer player)
	{
		synchronized (m_msgBlockQueue)
		{
			boolean bAlreadyExist = false;
			
			// peek() skips the scan when the queue is empty.
			EngineMessage  msg = m_msgBlockQueue.peek();
			if (msg != null)
			{
				for (Iterator iterator = m_msgBlockQueue.iterator(); iterator.hasNext(); )
				{
					EngineMessage	engineMsg = (EngineMessage)iterator.next();
					if (engineMsg.playerFrom == player)
					{
						bAlreadyExist = true;
						break;
					}
				}
			}
			
			if (!bAlreadyExist)
			{
				EngineMessage  engineMsg = new EngineMessage();
				engineMsg.playerFrom = player;
				engineMsg.eMsgType = MSG_TYPE.MSG_TYPE_SEND_DATA;
				m_msgBlockQueue.add(engineMsg);
			}
		}
	}
	
	private void notifyStop()
	{
		synchronized (m_msgBlockQueue)
		{
			EngineMessage  engineMsg = new EngineMessage();
			engineMsg.playerFrom = null;
			engineMsg.eMsgType = MSG_TYPE.MSG_TYPE_EXIT;
			m_msgBlockQueue.add(engineMsg);
		}
	}
	
	/**
	 * Removes every queued request from this player; a LinkedBlockingQueue iterator tolerates
	 * removal during iteration without throwing.
	 */
	private void removeEngineMsg(AVPlayer player)
	{
		synchronized (m_msgBlockQueue)
		{
			for (Iterator iterator = m_msgBlockQueue.iterator(); iterator.hasNext(); )
			{
				EngineMessage engineMsg = (EngineMessage)iterator.next();
				if (engineMsg.playerFrom == player)
				{
					m_msgBlockQueue.remove(engineMsg);
				}
			}
		}
	}

}
