/*
 * Plays PCM through a single AudioTrack. playSound builds and starts the track, inputData writes
 * to it, and stopSound stops and releases it. The stored volume is applied as gain each time a
 * track is built.
 */
package com.mm.android.avplaysdk.render;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Plays decoded PCM through an AudioTrack. Volume is 0 to 100.
 */
public class AudioRender
{
	private AudioTrack m_audioTrack = null;
	private short m_nVolume = 100;
	
	public synchronized boolean playSound(int nChannels, int nBitsPerSample, int nSamplesPerSecond)
	{
		// Any channel count other than 2 plays as mono, and any bit depth other than 8 plays as
		// 16-bit.
		int nChannelConfig = (2 == nChannels) ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
		int nAudioFormat = (8 == nBitsPerSample) ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
		int nBufLen = AudioTrack.getMinBufferSize(nSamplesPerSecond, nChannelConfig, nAudioFormat);
		try
		{
			m_audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, nSamplesPerSecond, nChannelConfig,
					nAudioFormat, nBufLen, AudioTrack.MODE_STREAM);
			m_audioTrack.setVolume(m_nVolume / 100f);
			m_audioTrack.play();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// With no track, inputData drops the PCM and setVolume only stores the value.
			m_audioTrack = null;
			return false;
		}
		return true;
	}
	
	public synchronized boolean stopSound()
	{
		if (m_audioTrack != null)
		{
			try
			{
				// stop can throw IllegalStateException; the track is released either way.
				m_audioTrack.stop();
			}
			catch (IllegalStateException e)
			{
				e.printStackTrace();
			}
			m_audioTrack.release();
			m_audioTrack = null;
		}
		return true;
	}
	
	public synchronized void inputData(byte[] data, int nOffset, int nLen)
	{
		if (m_audioTrack != null)
		{
			m_audioTrack.write(data, nOffset, nLen);
		}
	}
	
	public short getVolume()
	{
		return m_nVolume;
	}
	
	public synchronized boolean setVolume(short nVolume)
	{
		m_nVolume = nVolume;
		// For example, a volume of 50 becomes a gain of 0.5.
		return (m_audioTrack == null) || (AudioTrack.SUCCESS == m_audioTrack.setVolume(nVolume / 100f));
	}
}
