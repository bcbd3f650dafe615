/*
 * Holds one marker's view, channel id and screen positions.
 */
package com.mm.android.direct.boshilite;

import android.widget.ImageView;

class EmapChannelElement {
    public ImageView channelView = null;
    public int channelId =-1;
    public WindowParam channelParam=null;
    
}
