package com.mm.android.avplaysdk;

/**
 * nRemainTime tells the feeder how much is still queued before it supplies more.
 */
public interface IInputDataListener {
    /**
     * the engine can take more data.
     * @param nRemainTime - the time still buffered
     */
    public void notifyInputData(int nRemainTime);
}
