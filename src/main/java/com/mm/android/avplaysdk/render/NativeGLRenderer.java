/*
 * Draws decoded video with OpenGL ES 1.x. On each onDrawFrame the player decodes one frame into
 * m_rgbSource, an RGBA byte buffer sized for a square texture of side m_glTextureSize. That frame
 * is uploaded into the texture's top-left corner and drawn as a four-vertex triangle strip filling
 * the viewport. Other threads set flags (m_cleanScreen, m_bResert, m_bStop, m_bSnapShot), and the
 * GL thread consumes them in onDrawFrame. stopRender and snapPicture block their caller on
 * monitors that onDrawFrame notifies. When a frame does not fit, the texture grows to 1024, and if
 * that allocation fails the player is dropped and the view listener told.
 */
package com.mm.android.avplaysdk.render;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.view.SurfaceView;

import com.mm.android.avplaysdk.AVErrorCenter;
import com.mm.android.avplaysdk.AVPlayer;
import com.mm.android.avplaysdk.IViewListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class NativeGLRenderer implements GLSurfaceView.Renderer
{
	private boolean m_bSurfaceChanged = false;
	/**
	 * Starts true and only clear() sets it false, so setPlayer rebuilds the buffers only after a
	 * clear.
	 */
	private boolean m_bSurfaceCreated = true;
	/**
	 * Set by setPlayer so the next onDrawFrame recreates the texture and geometry on the GL
	 * thread.
	 */
	private boolean m_bResert = false;
	private boolean m_bDecode = false;
	private int m_nViewWidth = 0;
	private int m_nViewHeight = 0;
	private AVPlayer mVideoPlayer = null;
	private boolean m_cleanScreen = false;
	private boolean m_bSnapShot = false;
	private boolean m_bFrameMode = false;
	
	private boolean m_bStop = false;
	/**
	 * Monitor that stopRender waits on until the GL thread has seen m_bStop.
	 */
	private byte[] m_StopEvent = new byte[0];

	private FloatBuffer m_verticesBuffer;
	private FloatBuffer m_coordinatesBuffer;
	private int[] m_glTexture;
	private ByteBuffer m_rgbSource;
	private int mRgb = GL10.GL_RGBA;
	/**
	 * Filled by decodeOneVideoFrame; indexes 0 and 1 are read as frame width and height.
	 */
	int videoInfo[] = new int[3];

	private IViewListener m_viewListener = null;
	private String m_strFileName = null;
	private int m_nQuality = 0;
	private byte[] m_snapShotLock = new byte[0];
	private int m_nErrCode = -1;

	private boolean m_bRender = true;
	private SurfaceView m_surfaceView = null;
	/**
	 * Texture coordinates are video size over this side, e.g. the default 352x288 gives 352/512 =
	 * 0.6875 and 288/512 = 0.5625.
	 */
	private int m_glTextureSize = 512;
	private int m_nVideoWidth = 352;
	private int m_nVideoHeight = 288;

	public NativeGLRenderer(SurfaceView glSurfaceView)
	{
		// 48 bytes hold 12 floats (4 vertices x 3), 32 bytes hold 8 floats (4 vertices x 2);
		// native byte order is needed because GL reads these buffers directly.
		ByteBuffer verticesBuf = ByteBuffer.allocateDirect(48);
		verticesBuf.order(ByteOrder.nativeOrder());
		m_verticesBuffer = verticesBuf.asFloatBuffer();

		verticesBuf = ByteBuffer.allocateDirect(32);
		verticesBuf.order(ByteOrder.nativeOrder());
		m_coordinatesBuffer = verticesBuf.asFloatBuffer();
		m_glTexture = new int[1];

		// Heap buffer because its array() is handed to the decoder; 512*512*4 = 1,048,576 bytes.
		m_rgbSource = ByteBuffer.allocate(m_glTextureSize*m_glTextureSize*4);
		m_surfaceView = glSurfaceView;
	}

	@Override 
	public void onDrawFrame(GL10 gl)
	{
		// Only one branch runs per frame: clear beats reset, reset beats stop, and stop beats
		// decoding.
		if (m_cleanScreen){
			gl.glClearColor(0f,0f,0f,0f);
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
			m_cleanScreen = false;	
		}else if (m_bResert){
			m_bResert = false;
			
			gl.glEnable(GL10.GL_TEXTURE_2D);				
			// The old texture is deleted and a new one is allocated at the current
			// m_glTextureSize.
			gl.glDeleteTextures(1,m_glTexture,0);
			gl.glFlush();

			m_glTexture = new int[1];
			gl.glGenTextures(1, m_glTexture, 0);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, m_glTexture[0]);
			gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, mRgb, m_glTextureSize, m_glTextureSize, 0,
							mRgb, GL10.GL_UNSIGNED_BYTE, m_rgbSource);		
			
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,GL10.GL_LINEAR);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,GL10.GL_LINEAR);			
		
		    gl.glViewport(0, 0, m_nViewWidth, m_nViewHeight);
		    gl.glMatrixMode(GL10.GL_PROJECTION);
		    gl.glLoadIdentity();
		    gl.glOrthof(0.0f, m_nViewWidth, 0.0f, m_nViewHeight, -1.0f, 1.0f);

			gl.glClearColor(0f,0f,0f,0f);
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT);

		    gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

			// Vertex y = 0 maps to texture row h/T and the top edge to row 0, so the frame's first
			// row appears at the top under the bottom-up ortho projection.
			float[] coordinates = {
					0.0f, m_nVideoHeight / (float)m_glTextureSize, 
					m_nVideoWidth / (float)m_glTextureSize, m_nVideoHeight / (float)m_glTextureSize,					
					0.0f, 0.0f, 
					m_nVideoWidth / (float)m_glTextureSize, 0.0f };
			m_coordinatesBuffer.put(coordinates);
			m_coordinatesBuffer.position(0);
			
			float[] vertices = {
					0.0f, 0.0f, 0.0f, 
					m_nViewWidth, 0.0f, 0.0f,					
					0.0f, m_nViewHeight, 0.0f, 
					m_nViewWidth, m_nViewHeight, 0.0f };
			m_verticesBuffer.put(vertices);
			m_verticesBuffer.position(0);
					
			gl.glClearColor(0f,0f,0f,0f);
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT);			
			
		}else if (m_bStop){
			// Wakes a stopRender caller; while stopped, every frame just clears the screen.
			synchronized(m_StopEvent)
			{
				System.out.println("m_StopEvent.notify()");
				m_StopEvent.notify();
			}
			gl.glClearColor(0f,0f,0f,0f);
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
		}else if (mVideoPlayer != null){
		
			int iRGBLen = 0;
			
			if (m_bRender)
			{
				try
				{
					// The decoder writes pixels into the buffer's backing array; a negative result
					// is treated as the buffer being too small, zero as no new frame.
					iRGBLen = mVideoPlayer.decodeOneVideoFrame(m_rgbSource.array(), videoInfo, true);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					return;
				}
	
				// Grows to 1024. If that fails, the player is dropped, the listener gets message
				// 1, the size reverts to 512 with 1024*1024 bytes (equal to 512*512*4), and the GL
				// thread sleeps 2 s.
				if (iRGBLen < 0){
					System.out.println("array not enough");
					scale();
					if (!resetTexture(gl, 1024))
					{
						m_cleanScreen = true;
						mVideoPlayer = null;
						m_viewListener.onViewMessage(1, m_surfaceView, 0);
						m_glTextureSize = 512;
						m_rgbSource = ByteBuffer.allocate(1024*1024);
						try
						{
							Thread.sleep(2000);// 2s
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
						return;
					}
					// After a successful grow nothing is drawn; the next frame decodes again into
					// the larger buffer.
					return;
				}
				else if (iRGBLen > 0){//get new frame data
					m_bDecode = true;
					scale();
					// E.g. a 704x576 frame exceeds 512 and forces the 1024 texture; frames above
					// 1024 rely on scale() enabling player-side scaling.
					if (videoInfo[0] > m_glTextureSize || videoInfo[1] > m_glTextureSize)
					{
						if (!resetTexture(gl, 1024))
						{
							m_cleanScreen = true;
							mVideoPlayer = null;
							m_viewListener.onViewMessage(1, m_surfaceView, 0);
							m_glTextureSize = 512;
							m_rgbSource = ByteBuffer.allocate(1024*1024);
							try
							{
								Thread.sleep(2000);
							}
							catch (InterruptedException e)
							{
								e.printStackTrace();
							}
							return;
						}
					}
	
					// videoInfo保存width和height
					if (videoInfo[0] != m_nVideoWidth || videoInfo[1] != m_nVideoHeight){
						// Texture coordinates are recomputed only when the frame size changes.
						m_nVideoWidth = videoInfo[0];
						m_nVideoHeight = videoInfo[1];
						
						float[] coordinates = { 
								0.0f, m_nVideoHeight / (float)m_glTextureSize,
								m_nVideoWidth / (float)m_glTextureSize, m_nVideoHeight / (float)m_glTextureSize,					
								0.0f, 0.0f, 
								m_nVideoWidth / (float)m_glTextureSize, 0.0f };
						m_coordinatesBuffer.put(coordinates);
						m_coordinatesBuffer.position(0);
					}			
				}
			}
			// Reached also when no new frame was decoded or rendering is disabled, so the last
			// buffer contents are redrawn.
			gl.glViewport(0, 0, m_nViewWidth, m_nViewHeight);

			gl.glBindTexture(GL10.GL_TEXTURE_2D, m_glTexture[0]);			
			// Uploads just the w x h region; the rest of the texture stays unused.
			gl.glTexSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, m_nVideoWidth, m_nVideoHeight, 
					GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, m_rgbSource);
			
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, m_coordinatesBuffer);
			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, m_verticesBuffer);
	
			gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);

			// The snapshot is taken on the GL thread right after drawing, then the snapPicture
			// caller is woken.
			if (m_bSnapShot)
			{	
				snapShot();
				m_bSnapShot = false;
				synchronized (m_snapShotLock)
				{
					m_snapShotLock.notify();
				}
			}
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
		// Stored so that onDrawFrame's reset branch can rebuild the same projection.
		m_nViewWidth = width;
		m_nViewHeight = height;
		if (m_bSurfaceChanged){
			// bind texture to changed surface
			gl.glEnable(GL10.GL_TEXTURE_2D);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, m_glTexture[0]);
			gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, mRgb, m_glTextureSize, m_glTextureSize,
					0, mRgb, GL10.GL_UNSIGNED_BYTE, m_rgbSource);
			m_bSurfaceChanged = false;
		}

		// Sets up a pixel-unit projection, 0..width by 0..height, so vertices given in view pixels
		// fill the surface.
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

		gl.glViewport(0, 0, width, height);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		gl.glOrthof(0.0f, m_nViewWidth, 0.0f, m_nViewHeight, -1.0f, 1.0f);

		gl.glClearColor(0f, 0f, 0f, 0f);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);

		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

		float[] coordinates = {
				0.0f, m_nVideoHeight / (float)m_glTextureSize, 
				m_nVideoWidth / (float)m_glTextureSize, m_nVideoHeight / (float)m_glTextureSize,					
				0.0f, 0.0f, 
				m_nVideoWidth / (float)m_glTextureSize, 0.0f };
		
		m_coordinatesBuffer.put(coordinates);
		m_coordinatesBuffer.position(0);
		
		float[] vertices = {
				0.0f, 0.0f, 0.0f, 
				m_nViewWidth, 0.0f, 0.0f,					
				0.0f, m_nViewHeight, 0.0f, 
				m_nViewWidth, m_nViewHeight, 0.0f };
		m_verticesBuffer.put(vertices);
		m_verticesBuffer.position(0);
	}
	
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		// Creates the texture with m_rgbSource as its initial contents at the current side.
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glGenTextures(1, m_glTexture, 0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, m_glTexture[0]);
		gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, mRgb, m_glTextureSize, m_glTextureSize,
				0, mRgb, GL10.GL_UNSIGNED_BYTE, m_rgbSource);

		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

	}
	
	/**
	 * After clear() has nulled m_rgbSource, the default sizes and buffers are rebuilt. A non-null
	 * player always sets m_bResert; null just detaches, and onDrawFrame then draws nothing for the
	 * player branch.
	 */
	public void setPlayer(AVPlayer videoPlayer)
	{
		if (videoPlayer != null){
			if (!m_bSurfaceCreated){
				m_glTextureSize = 512;
				m_nVideoWidth = 352;
				m_nVideoHeight = 288;
	
				ByteBuffer verticesBuf = ByteBuffer.allocateDirect(48);
				verticesBuf.order(ByteOrder.nativeOrder());
				m_verticesBuffer = verticesBuf.asFloatBuffer();
				verticesBuf = ByteBuffer.allocateDirect(32);
				verticesBuf.order(ByteOrder.nativeOrder());
				m_coordinatesBuffer = verticesBuf.asFloatBuffer();
	
				m_rgbSource = ByteBuffer.allocate(m_glTextureSize*m_glTextureSize*4);
			}
			m_bResert = true;
		}
		mVideoPlayer = videoPlayer;
	}
	
	/**
	 * Marks the next frame for clearing, releases the RGB buffer, and resets m_bDecode so a later
	 * snapshot writes no file.
	 */
	public void clear()
	{
		m_cleanScreen = true;
		m_bSurfaceCreated = false;
		m_bSurfaceChanged = false;
		m_rgbSource = null;
		m_bResert = false;
		m_bDecode = false;
	}
	
	/**
	 * When rendering is off or in frame mode, snapShot runs on the caller's thread; otherwise the
	 * GL thread takes it and this call waits.
	 */
	public boolean snapPicture(String strFileName, int nQuality)
	{
		m_strFileName = strFileName;
		m_nQuality = nQuality;
		if(!m_bRender || m_bFrameMode){
			snapShot();
			m_bSnapShot = false;
		}else{
			// Reset before waiting so that a result still at -1 means the GL thread never
			// answered.
			m_nErrCode = -1;
			m_bSnapShot = true;
			synchronized (m_snapShotLock)
			{
				try
				{				
					// Waits at most 3 s; on timeout m_nErrCode stays -1.
					m_snapShotLock.wait(3000);// wait 3s
				}
				catch (InterruptedException e)
				{
					AVErrorCenter.put(-1);
					e.printStackTrace();
				}
			}
			// Any non-zero code (-1 timeout, -8 no storage, -9 write failure) is published to
			// AVErrorCenter.
			if (m_nErrCode != 0){
				AVErrorCenter.put(m_nErrCode);
				return false;
			}
		}
		return true;
	}

	/**
	 * Drops the old buffer and asks for GC before allocating side*side*4 bytes (4 MiB at 1024). On
	 * OutOfMemoryError it returns false with m_glTextureSize already changed, and the caller
	 * restores it.
	 */
	boolean resetTexture(GL10 gl, int nTextureSize)
	{
		m_glTextureSize = nTextureSize;
		
		if (m_rgbSource != null){
			m_rgbSource = null; 
			System.gc();
		}
		
		try
		{
			m_rgbSource = ByteBuffer.allocate(m_glTextureSize*m_glTextureSize*4);
			mRgb = GL10.GL_RGBA;
		}
		catch (OutOfMemoryError e)
		{
			System.gc();
			return false;
		}
		
		gl.glDeleteTextures(1,m_glTexture,0);
		gl.glFlush();

		m_glTexture = new int[1];
		gl.glGenTextures(1, m_glTexture, 0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, m_glTexture[0]);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,GL10.GL_LINEAR);
		gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
		gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, mRgb, m_glTextureSize, m_glTextureSize, 0, 
				mRgb, GL10.GL_UNSIGNED_BYTE, m_rgbSource);

		return true;
	}

	/**
	 * stop draw texture in onDrawFrame and clear surfaceview
	 */
	public void stopRender()
	{
		// Sets m_bStop under the monitor and, while rendering is enabled, waits without timeout
		// for onDrawFrame to notify, so it needs the GL thread to keep drawing.
		try
		{
			synchronized (m_StopEvent)
			{
				m_bStop = true;
				if (m_bRender)
				{
					System.out.println("m_StopEvent.wait()");
					m_StopEvent.wait();
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		clear();
	}

	/**
	 * Clears on the next frame and lets the decode branch run again.
	 */
	public void startRender()
	{
		m_cleanScreen = true;
		m_bStop = false;
	}

	public void setViewListener(IViewListener viewListener)
	{
		m_viewListener = viewListener;
	}

	private void snapShot()
	{
		// Result codes: -8 when storage is not mounted, 0 with no file when nothing was decoded,
		// -9 on directory, compress or I/O failure.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			if (!m_bDecode){
				m_nErrCode = 0;
				return;
			}
			FileOutputStream fos = null;
			File file = null;
			try
			{
				Bitmap bitmap = Bitmap.createBitmap(m_nVideoWidth, m_nVideoHeight, Bitmap.Config.ARGB_8888);
				// copyPixelsFromBuffer advances the buffer position; rewinding keeps later texture
				// uploads reading from the start.
				bitmap.copyPixelsFromBuffer(m_rgbSource);
				m_rgbSource.position(0);
					
				// Parent directory is the text before the last '/'; mkdir creates only that one
				// level.
				String sPath = m_strFileName.substring(0, m_strFileName.lastIndexOf('/'));
				File fFilePath = new File(sPath);
				if (!fFilePath.exists())
				{
					if (!fFilePath.mkdir())
					{
						m_nErrCode = -9;
						return;
					}
				}

				file = new File(m_strFileName);
				fos = new FileOutputStream(file);	
				// Writes JPEG with m_nQuality as the Bitmap.compress quality (0 to 100).
				if (bitmap.compress(Bitmap.CompressFormat.JPEG, m_nQuality, fos))
				{
					m_nErrCode = 0;
				}
				else
				{
					m_nErrCode = -9;
					file.delete();
				}
			}
			catch (FileNotFoundException ex)
			{
				file.delete();
				m_nErrCode = -9;
				ex.printStackTrace();
			}
			catch (Exception ex)
			{
				// only delete the file this call opened
				if (file != null)
				{
					file.delete();
				}
				m_nErrCode = -9;
				ex.printStackTrace();
			}
			finally
			{
				if (fos != null)
				{
					try
					{
						fos.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		else
		{
			m_nErrCode = -8;
		}
	}
	
	public void enableRender(boolean bRender){
		m_bRender = bRender;
	}
	
	public void setFrameMode(boolean byFrame) {
		m_bFrameMode = byFrame;
	}
	
	/**
	 * Decodes with no output buffers, advancing the stream without drawing.
	 */
	public void onlyDecode() {
		mVideoPlayer.decodeOneVideoFrame(null, null, false);
		return;
	}

	/**
	 * 1024 is the largest texture side used, so larger frames, e.g. 1920x1080, get scaled by the
	 * player.
	 */
	private void scale() {
		if (this.videoInfo == null)
		{
			return;
		}
		if (this.videoInfo[0] > 1024 || this.videoInfo[1] > 1024)
		{
			this.mVideoPlayer.EnableImageScale(true);
		}
	}
}
