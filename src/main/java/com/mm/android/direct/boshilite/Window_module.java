/*
 * Holds the state of one video pane: the stream it is bound to, whether it is selected, and
 * whether it is recording. open binds the ids and handles, and close clears them, stops rendering,
 * restores the placeholder look and ends any recording. choose and unChoose switch the highlight
 * colors, showing the placeholder icon only while no player is bound. The public view fields are
 * used without null checks, so they must be assigned before any method other than open runs.
 */
package com.mm.android.direct.boshilite;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avplaysdk.render.BasicGLSurfaceView;

import java.util.Timer;
import java.util.TimerTask;

public class Window_module {

    /**
     * localId and num are -1 while no stream is bound; open sets them and close resets them.
     */
    public int localId = -1;
    public int num = -1;
    public ImageView surfaceIcon = null;
    public TextView surfaceText = null;
    public BasicGLSurfaceView surfaceView = null;
    public RelativeLayout surfaceRoot = null;
    public RelativeLayout surfaceBack = null;
    public ImageView surfaceTalk = null;
    public ImageView surfaceRecord = null;
    public int recordIndex = 0;
    public ImageView surfacePTZ = null;
    public AV_HANDLE player = null;
    public AV_HANDLE device = null;

    public boolean bChoose = false;
    public boolean bPlaying = false;

    public boolean bRecording = false;
    public Timer recordTimer = null;
    public TimerTask recordTimerTask = null;

    /**
     * The selected color matches the pressed placeholder drawable, so a selected pane's frame and
     * surface share one tint.
     */
    private int mChooseColor = Color.rgb(32, 95, 138);
    private int mUnChooseColor = Color.rgb(0, 0, 0);

    private ColorDrawable surface_bg_normal = null;
    private ColorDrawable surface_bg_pressed = null;

    public Window_module() {
        surface_bg_normal = new ColorDrawable(Color.rgb(92, 92, 92));
        surface_bg_pressed = new ColorDrawable(Color.rgb(32, 95, 138));
    }

    public void open(int _localId, int _num, AV_HANDLE handle, AV_HANDLE _deviceId) {
        localId = _localId;
        num = _num;
        player = handle;
        device = _deviceId;
    }

    /**
     * Removes the placeholder background and icon so the surface's own rendering is not covered.
     */
    public void hideSurfaceBack() {
        surfaceView.setBackgroundResource(0);
        surfaceIcon.setVisibility(View.GONE);
    }

    /**
     * Picks the pressed or normal pair from bChoose, so the placeholder matches the current
     * selection highlight.
     */
    public void showSurfaceBack() {
        if (bChoose) {
            surfaceView.setBackgroundDrawable(surface_bg_pressed);
            surfaceIcon.setImageResource(R.drawable.surface_icon_pressed);
        } else {
            surfaceView.setBackgroundDrawable(surface_bg_normal);
            surfaceIcon.setImageResource(R.drawable.surface_icon_normal);
        }
        surfaceIcon.setVisibility(View.VISIBLE);
    }

    /**
     * Handles are cleared before rendering is disabled; the stopRecord call at the end means
     * closing a pane during a recording also cancels its timers and resets the record icon.
     */
    public void close() {
        localId = -1;
        num = -1;
        player = null;
        device = null;
        surfaceView.enableRender(false);
        surfaceIcon.setVisibility(View.VISIBLE);
        if (bChoose) {
            surfaceBack.setBackgroundColor(mChooseColor);
            surfaceView.setBackgroundDrawable(surface_bg_pressed);
            surfaceIcon.setImageResource(R.drawable.surface_icon_pressed);
        } else {
            surfaceBack.setBackgroundColor(mUnChooseColor);
            surfaceView.setBackgroundDrawable(surface_bg_normal);
            surfaceIcon.setImageResource(R.drawable.surface_icon_normal);
        }
        stopRecord();
    }

    public void unChoose() {
        bChoose = false;
        surfaceBack.setBackgroundColor(mUnChooseColor);
        surfaceIcon.setImageResource(R.drawable.surface_icon_normal);
        surfaceText.setEllipsize(TextUtils.TruncateAt.END);
        // A null player means nothing is playing, so the placeholder icon and background are
        // shown; otherwise the icon is hidden over the live video.
        if (player == null) {
            surfaceIcon.setVisibility(View.VISIBLE);
            surfaceView.setBackgroundDrawable(surface_bg_normal);
        } else {
            surfaceIcon.setVisibility(View.GONE);
        }
    }

    public void choose() {
        bChoose = true;
        surfaceBack.setBackgroundColor(mChooseColor);
        surfaceIcon.setImageResource(R.drawable.surface_icon_pressed);
        surfaceText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        if (player == null) {
            surfaceIcon.setVisibility(View.VISIBLE);
            surfaceView.setBackgroundDrawable(surface_bg_pressed);
        } else {
            surfaceIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Any earlier timer and task are cancelled first so they do not keep running; the pane then
     * owns the passed pair until stopRecord cancels it.
     */
    public void startRecord(Timer timer, TimerTask timerTask) {
        stopRecord();
        recordTimer = timer;
        recordTimerTask = timerTask;
        bRecording = true;
    }

    public void stopRecord() {
        // Both are nulled after cancel because a cancelled Timer cannot be reused, and this makes
        // a repeat call skip them.
        if (recordTimerTask != null) {
            recordTimerTask.cancel();
            recordTimerTask = null;
        }

        if (recordTimer != null) {
            recordTimer.cancel();
            recordTimer = null;
        }
        // Resets the record icon and recordIndex even when no recording was active.
        surfaceRecord.setImageResource(R.drawable.camera_1);
        surfaceRecord.setVisibility(View.VISIBLE);
        bRecording = false;
        recordIndex = 0;
    }
}
