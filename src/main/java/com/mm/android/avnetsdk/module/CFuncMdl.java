/*
 * Hands an operation to a device and, when a wait time is set, blocks until the operation's wait
 * event is flagged or the time runs out. It returns 0 on success and -1 otherwise.
 */
package com.mm.android.avnetsdk.module;

import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.operate.COperate;

public class CFuncMdl
{
    public int pushOperate(CDevice device, COperate operate, int nWaitTime)
    {
        int nRet = -1;
        if (0 == nWaitTime)
        {
            if (0 == device.pushOperate(operate))
            {
                nRet = 0;
            }
        }
        else
        {
            // Pushing while holding this monitor means no notify can land before wait starts,
            // because notify also needs the monitor. The wait time is in milliseconds.
            synchronized (operate.getWaitEvent())
            {
                if (0 == device.pushOperate(operate))
                {
                    try
                    {
                        operate.getWaitEvent().wait(nWaitTime);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                    
                    // only succeeds if the response arrived before the timeout
                    if (operate.getWaitEvent().bSet)
                    {
                        nRet = 0;
                    }
                }
            }
        }
        
        return nRet;
    }
}
