package com.mm.android.avplaysdk.render;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import com.mm.android.avplaysdk.AVPlayer;
import com.mm.android.avplaysdk.IPlayView;
import com.mm.android.avplaysdk.IViewListener;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

/**
 * The view a player shows its video on. Frames are drawn on request (render); while the view has
 * no surface the frame is still decoded on the caller's thread, with GL calls that do nothing, so
 * stop and snapshots keep working.
 */
public class BasicGLSurfaceView extends GLSurfaceView implements IPlayView
{
	/**
	 * A single stateless instance that every view shares while it has no surface.
	 */
	private static final GL10 NO_GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
			new Class[] { GL10.class }, new InvocationHandler() {
				public Object invoke(Object proxy, Method method, Object[] args)
				{
					return null;
				}
			});
	
	private NativeGLRenderer m_renderer = null;
	private boolean m_bEnableRender = true;
	private boolean m_bHasSurface = false;
	
	public BasicGLSurfaceView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		m_renderer = new NativeGLRenderer(this);
		setRenderer(m_renderer);
		// Frames are drawn only when render requests them, never continuously.
		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		// Set before the superclass call, so render uses requestRender once the GL thread has the
		// surface.
		m_bHasSurface = true;
		super.surfaceCreated(holder);
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		// Cleared first so render stops queueing frames for a surface that is going away.
		m_bHasSurface = false;
		super.surfaceDestroyed(holder);
	}
	
	public boolean init(IViewListener viewListener)
	{
		m_renderer.setViewListener(viewListener);
		return true;
	}
	
	public void uninit()
	{
		// the GL thread ends when the view leaves its window
	}
	
	public boolean start()
	{
		m_renderer.startRender();
		return true;
	}
	
	public boolean stop()
	{
		m_renderer.stopRender();
		return true;
	}
	
	public void setPlayer(AVPlayer player)
	{
		m_renderer.setPlayer(player);
	}
	
	public void enableRender(boolean isEnable)
	{
		// Also kept here so render can choose decode-only without asking the renderer.
		m_bEnableRender = isEnable;
		m_renderer.enableRender(isEnable);
	}
	
	public boolean getEnableRender()
	{
		return m_bEnableRender;
	}
	
	public void setFrameMode(boolean byFrame)
	{
		m_renderer.setFrameMode(byFrame);
	}
	
	/**
	 * With rendering off the stream is only decoded, so it does not pile up.
	 */
	public void render()
	{
		if (!m_bEnableRender)
		{
			m_renderer.onlyDecode();
		}
		else if (m_bHasSurface)
		{
			requestRender();
		}
		else
		{
			// Decodes on the calling thread with no-op GL, so frames keep being consumed while the
			// view is hidden.
			m_renderer.onDrawFrame(NO_GL);
		}
	}
	
	public boolean snapPicture(String filePath, int nQuality)
	{
		return m_renderer.snapPicture(filePath, nQuality);
	}
}
