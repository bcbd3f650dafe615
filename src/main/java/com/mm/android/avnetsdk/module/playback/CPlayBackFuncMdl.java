/*
 * Routes playback requests that arrive as opaque AV_HANDLE values to the object that actually runs
 * the playback. Time-based playback creates a CPlayBack and file-based playback creates a
 * CFilePlayBack, and the new object is returned as the handle only when its start call succeeds.
 * The other methods take that handle back, test its runtime type with instanceof, and forward the
 * call to the matching method on CPlayBack or CFilePlayBack. In most methods a null handle records
 * AV_Illegal_Param through CManager. A handle of neither type sets no error and yields the
 * method's default result, so other calls only make sense after one of the start methods has
 * returned a handle.
 */
package com.mm.android.avnetsdk.module.playback;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.module.CFuncMdl;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_Pause;
import com.mm.android.avnetsdk.param.AV_IN_PlayBackByFile;
import com.mm.android.avnetsdk.param.AV_IN_PlayBackByTime;
import com.mm.android.avnetsdk.param.AV_IN_Seek;
import com.mm.android.avnetsdk.param.AV_IN_StartRecord;
import com.mm.android.avnetsdk.param.AV_OUT_Pause;
import com.mm.android.avnetsdk.param.AV_OUT_PlayBackByFile;
import com.mm.android.avnetsdk.param.AV_OUT_PlayBackByTime;
import com.mm.android.avnetsdk.param.AV_OUT_Seek;
import com.mm.android.avnetsdk.param.AV_OUT_StartRecord;
import com.mm.android.avnetsdk.param.RecordFileInfo;

import java.util.List;

public class CPlayBackFuncMdl extends CFuncMdl {

	/**
	 * Only a CPlayBack handle can list record files. A null handle or any other type, including a
	 * CFilePlayBack, records AV_Illegal_Param and returns null.
	 */
	public List<RecordFileInfo> AV_GetPlayBackFileList(AV_HANDLE hPlayBackHandle)
	{
		List<RecordFileInfo> lstRecordFileInfo = null;
		if(null!=hPlayBackHandle && hPlayBackHandle instanceof CPlayBack)
		{
			CPlayBack pPlayBack = (CPlayBack) hPlayBackHandle;
			lstRecordFileInfo = pPlayBack.getPlayBackFileList();
		}
		else
		{
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
		}
		
		return lstRecordFileInfo;
	}
	
	/**
	 * This module is passed into playBackByTime. If that call fails, the new object is dropped and
	 * null is returned, so callers must test the handle for null rather than read an error flag.
	 */
	public AV_HANDLE AV_PlayBackByTime(AV_HANDLE hLoginID, AV_IN_PlayBackByTime refInParam, AV_OUT_PlayBackByTime refOutParam)
	{
		CPlayBack pPlaybackImpl = new CPlayBack();
		
		boolean t_bRet = pPlaybackImpl.playBackByTime(hLoginID, refInParam, refOutParam, this);
		if(!t_bRet)
		{
			pPlaybackImpl = null;
		}
		return pPlaybackImpl;
	}
	
	/**
	 * Follows the same pattern as time playback, but no login handle or module reference is
	 * passed. Returns null when playBackByFile reports failure.
	 */
	public AV_HANDLE AV_PlayBackByFile(AV_IN_PlayBackByFile refInParam,
			AV_OUT_PlayBackByFile refOutParam) {
		CFilePlayBack filePlayBack = new CFilePlayBack();
		boolean bRet = filePlayBack.playBackByFile(refInParam, refOutParam);
		if(!bRet)
		{
			filePlayBack = null;
		}
		return filePlayBack;
	}
	
	/**
	 * refInParam must be non-null whenever the handle matches either type, because its bPause
	 * field is read without a check.
	 */
	public boolean AV_PausePlayBack(AV_HANDLE hPlayBackHandle, AV_IN_Pause refInParam, AV_OUT_Pause refpOutParam)
	{
		boolean t_bRet = false;
		if(null==hPlayBackHandle)
		{
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
		}
		else if(hPlayBackHandle instanceof CPlayBack)
		{
			CPlayBack pPlayback = (CPlayBack) hPlayBackHandle;
			t_bRet = pPlayback.pausePlayback(refInParam.bPause);
		}
		else if(hPlayBackHandle instanceof CFilePlayBack)
		{
			CFilePlayBack pPlayback = (CFilePlayBack) hPlayBackHandle;
			t_bRet = pPlayback.pausePlayback(refInParam.bPause);
		}
		
		return t_bRet;
	}
	
	public void AV_StopPlayBack(AV_HANDLE hPlayBackHandle)
	{
		if(null==hPlayBackHandle)
		{
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
		}
		else if(hPlayBackHandle instanceof CPlayBack)
		{
			CPlayBack pPlayback = (CPlayBack) hPlayBackHandle;
			pPlayback.stopPlayback();
		}
		else if(hPlayBackHandle instanceof CFilePlayBack)
		{
			CFilePlayBack pPlayback = (CFilePlayBack) hPlayBackHandle;
			pPlayback.stopPlayback();
		}
	}
	
	/**
	 * Returns -1 for a null or unrecognised handle. Otherwise it returns whatever seekPlay returns
	 * for that playback type.
	 */
	public int AV_SeekPlayBack(AV_HANDLE hPlayBackHandle, AV_IN_Seek refInParam, AV_OUT_Seek pOutParam)
	{ 
		int t_nRet = -1;
		if(null==hPlayBackHandle)
		{
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
		}
		else if(hPlayBackHandle instanceof CPlayBack)
		{
			CPlayBack pPlayback = (CPlayBack) hPlayBackHandle;
			t_nRet = pPlayback.seekPlay(refInParam, pOutParam);
		}
		else if(hPlayBackHandle instanceof CFilePlayBack)
		{
			CFilePlayBack pPlayback = (CFilePlayBack) hPlayBackHandle;
			t_nRet = pPlayback.seekPlay(refInParam, pOutParam);
		}
		
		return t_nRet;
	}
	
	/**
	 * This method has no null check. A null handle fails both instanceof tests, so it returns
	 * false without setting a last error, unlike the other methods.
	 */
	public boolean startRecord(AV_HANDLE handle, AV_IN_StartRecord inPara, AV_OUT_StartRecord outPara)
	{
		boolean bRet = false;
		if(handle instanceof CPlayBack)
		{
			CPlayBack pPlayback = (CPlayBack) handle;
			bRet = pPlayback.startRecord(inPara);
		}
		else if(handle instanceof CFilePlayBack)
		{
			CFilePlayBack pPlayback = (CFilePlayBack) handle;
			bRet = pPlayback.startRecord(inPara);
		}

		return bRet;
	} 
	
	
	/**
	 * Downloading is forwarded only for CPlayBack. A CFilePlayBack handle returns false and sets
	 * no error.
	 */
	public boolean AV_StartDownloadFile(AV_HANDLE hPlayBackHandle, RecordFileInfo recordFileInfo)
	{
		boolean bRet = false;
		if(null==hPlayBackHandle)
		{
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
		}
		else if(hPlayBackHandle instanceof CPlayBack)
		{
			CPlayBack pPlayback = (CPlayBack) hPlayBackHandle;
			bRet = pPlayback.startDownloadFile(recordFileInfo);
		}
		 
		return bRet;
	}
	
	/**
	 * As with starting a download, only a CPlayBack handle is forwarded. Any other non-null handle
	 * returns false silently.
	 */
	public boolean AV_StopDownloadFile(AV_HANDLE hPlayBackHandle)
	{
		boolean bRet = false;
		if(null==hPlayBackHandle)
		{
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
		}
		else if(hPlayBackHandle instanceof CPlayBack)
		{
			CPlayBack pPlayback = (CPlayBack) hPlayBackHandle;
			bRet = pPlayback.stopDownloadFile();
		}
		 
		return bRet;
	}
	
	/**
	 * Forwards the frame-mode flag unchanged. AV_PlayOneFrame below forwards to playOneFrame on
	 * the same two handle types.
	 */
	public void AV_SetPlayOneFrameMode(AV_HANDLE hPlayBackHandle, boolean byFrame){
		if(null==hPlayBackHandle)
		{
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
		}
		else if(hPlayBackHandle instanceof CPlayBack)
		{
			CPlayBack pPlayback = (CPlayBack) hPlayBackHandle;
			pPlayback.setPlayOneFrameMode(byFrame);
		}
		else if(hPlayBackHandle instanceof CFilePlayBack)
		{
			CFilePlayBack pPlayback = (CFilePlayBack) hPlayBackHandle;
			pPlayback.setPlayOneFrameMode(byFrame);
		}
	}
	
	public void AV_PlayOneFrame(AV_HANDLE hPlayBackHandle){
		if(null==hPlayBackHandle)
		{
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
		}
		else if(hPlayBackHandle instanceof CPlayBack)
		{
			CPlayBack pPlayback = (CPlayBack) hPlayBackHandle;
			pPlayback.playOneFrame();
		}
		else if(hPlayBackHandle instanceof CFilePlayBack)
		{
			CFilePlayBack pPlayback = (CFilePlayBack) hPlayBackHandle;
			pPlayback.playOneFrame();
		}
	}
	
	/**
	 * nMultiSpeed is passed through with no range check here. The result is false for a null or
	 * unrecognised handle.
	 */
	public boolean AV_SetPlaySpeed(AV_HANDLE hPlayBackHandle, int nMultiSpeed)
	{
		boolean bRet = false;
		if(null==hPlayBackHandle)
		{
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
		}
		else if(hPlayBackHandle instanceof CPlayBack)
		{
			CPlayBack pPlayback = (CPlayBack) hPlayBackHandle;
			bRet = pPlayback.setPlaySpeed(nMultiSpeed);
		}
		else if(hPlayBackHandle instanceof CFilePlayBack)
		{
			CFilePlayBack pPlayback = (CFilePlayBack) hPlayBackHandle;
			bRet = pPlayback.setPlaySpeed(nMultiSpeed);
		}
		return bRet;
	}
	
	/**
	 * Returns -1 when the handle is null or of neither playback type. Otherwise it returns the
	 * speed reported by the playback object.
	 */
	public int AV_getPlaySpeed(AV_HANDLE hPlayBackHandle){
		int nSpeed = -1;
		if(null==hPlayBackHandle)
		{
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
		}
		else if(hPlayBackHandle instanceof CPlayBack)
		{
			CPlayBack pPlayback = (CPlayBack) hPlayBackHandle;
			nSpeed = pPlayback.getPlaySpeed();
		}
		else if(hPlayBackHandle instanceof CFilePlayBack)
		{
			CFilePlayBack pPlayback = (CFilePlayBack) hPlayBackHandle;
			nSpeed = pPlayback.getPlaySpeed();
		}
		return nSpeed;
	}
	
	
	/**
	 * A null handle records AV_Illegal_Param. Either playback type has its stopRecord called.
	 */
	public boolean stopRecord(AV_HANDLE hHandle){		
		if(null==hHandle){
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
		}
		else if(hHandle instanceof CPlayBack)
		{
			CPlayBack pPlayback = (CPlayBack) hHandle;
			pPlayback.stopRecord();
		}
		else if(hHandle instanceof CFilePlayBack)
		{
			CFilePlayBack pPlayback = (CFilePlayBack) hHandle;
			pPlayback.stopRecord();
		}
		return false;
	}

	/**
	 * The new CPlayBack is not returned; only the boolean from downLoadByTime is. Unlike
	 * AV_PlayBackByTime, the caller gets no handle for this object.
	 */
	public boolean AV_DownLoadFileByTime(AV_HANDLE hLoginID, AV_IN_PlayBackByTime refInParam, AV_OUT_PlayBackByTime refOutParam)
	{
		CPlayBack pPlaybackImpl = new CPlayBack();
		return pPlaybackImpl.downLoadByTime(hLoginID, refInParam, refOutParam, this);
	}
	
	/**
	 * Forwards to openAudio on either playback type. The result is false for a null or
	 * unrecognised handle.
	 */
	public boolean AV_OpenAudio(AV_HANDLE hPlayBackHandle)
	{
		boolean bRet = false;
		if(null==hPlayBackHandle)
		{
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
		}
		else if(hPlayBackHandle instanceof CPlayBack)
		{
			bRet = ((CPlayBack) hPlayBackHandle).openAudio();
		}
		else if(hPlayBackHandle instanceof CFilePlayBack)
		{
			bRet = ((CFilePlayBack) hPlayBackHandle).openAudio();
		}
		return bRet;
	}
	
	/**
	 * Mirrors AV_OpenAudio but forwards to closeAudio.
	 */
	public boolean AV_CloseAudio(AV_HANDLE hPlayBackHandle)
	{
		boolean bRet = false;
		if(null==hPlayBackHandle)
		{
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
		}
		else if(hPlayBackHandle instanceof CPlayBack)
		{
			bRet = ((CPlayBack) hPlayBackHandle).closeAudio();
		}
		else if(hPlayBackHandle instanceof CFilePlayBack)
		{
			bRet = ((CFilePlayBack) hPlayBackHandle).closeAudio();
		}
		return bRet;
	}

}
