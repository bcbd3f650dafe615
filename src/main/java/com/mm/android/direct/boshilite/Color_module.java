/*
 * Holds the image colour settings of one device channel and writes them back. getColorConfig must
 * run first. It fetches system configuration type 126 as a byte buffer, parses it into a
 * per-channel array and copies the chosen channel's first colour entry into the public fields. The
 * setters change only that in-memory entry. setColorConfig encodes the array back into the same
 * buffer and sends it, while resert sets all four values to 50 and sends at once.
 */
package com.mm.android.direct.boshilite;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_Config;
import com.mm.android.avnetsdk.param.AV_OUT_Config;
import com.mm.android.avnetsdk.param.E_ConfigType;
import com.mm.android.avnetsdk.protocolstack.NativeProtocolHelper;
import com.mm.android.avnetsdk.protocolstack.classstruct.COLOR_PARAM;
import com.mm.android.avnetsdk.protocolstack.classstruct.CONFIG_COLOR;

public class Color_module
{
    /**
     * Public copies of the values; they read 50 until a successful read, and again after resert.
     */
    public int   mBrightness;
    public int   mContrast;
    public int   mSaturation;
    public int   mHue;

    private AV_HANDLE           mDevice;
    private int                 mChannelCount;
    private CONFIG_COLOR[]      mConfigColor;
    private int                 mChannelNum;
    /**
     * The raw reply is kept so setColorConfig can encode into it and send it back.
     */
    private byte[]              mColorData;
    
    public Color_module()
    {
        mBrightness  = 50;
        mContrast    = 50;
        mSaturation  = 50;
        mHue         = 50;
    }
    
    public boolean getColorConfig(AV_HANDLE handle,int channel)
    {
    	if(handle == null)
    	{
    		return false;
    	}
        mDevice     = handle;
        mChannelNum = channel;
        // The handle must be a CDevice, since its device info supplies the channel count used to
        // parse the reply.
        mChannelCount       = ((CDevice)mDevice).getDevInfo().channelcount;
        AV_IN_Config  VideoInParam  = new AV_IN_Config();
        AV_OUT_Config VideOutParam = new AV_OUT_Config();
        VideoInParam.type = E_ConfigType.SYS_CFG;
        // color configuration
        VideoInParam.nNormalCfgType = 126;

        boolean ret = AVNetSDK.AV_GetDeviceConfig(mDevice, VideoInParam, VideOutParam);

        if(ret)
        {
        	mColorData = (byte[])VideOutParam.value;
        	mConfigColor = NativeProtocolHelper.getConfigColor(mColorData, 0, mChannelCount);

            if(mConfigColor != null)
            {
                // The channel number indexes the parsed array directly, so it must be a valid
                // index into it.
                CONFIG_COLOR chnColor=mConfigColor[mChannelNum];
                COLOR_PARAM color= chnColor.Color[0];
                mBrightness = color.Brightness;
                mContrast   = color.Contrast;
                mSaturation = color.Saturation;
                mHue        = color.Hue;
            }
        }
        
        // True whenever the device call succeeded, even if parsing gave null and the fields kept
        // their earlier values.
        return(ret ? true : false);
    }
    
    public boolean setBrightness(int value)
    {
        boolean ret = false;
        // The parsed array exists only after a successful getColorConfig; before that every setter
        // returns false and changes nothing.
        if((mConfigColor != null) && (mDevice != null))
        {
        	mBrightness = value;
            CONFIG_COLOR chnColor=mConfigColor[mChannelNum];
            COLOR_PARAM color= chnColor.Color[0];
            // The byte cast keeps only the low eight bits: 100 stays 100, 200 becomes -56.
            color.Brightness = (byte)mBrightness;
            // Nothing is sent to the device here; that happens in setColorConfig.
            ret = true;
        }
        return(ret);
    }
    
    public boolean setContrast(int value)
    {
        boolean ret = false;
        if((mConfigColor != null) && (mDevice != null))
        {
        	mContrast = value;
            CONFIG_COLOR chnColor=mConfigColor[mChannelNum];
            COLOR_PARAM color= chnColor.Color[0];
            color.Contrast = (byte)mContrast;
            ret = true;
        }
        return(ret);
    }
    
    public boolean setSaturation(int value)
    {
        boolean ret = false;
        if((mConfigColor != null) && (mDevice != null))
        {
        	mSaturation = value;
            CONFIG_COLOR chnColor = mConfigColor[mChannelNum];
            COLOR_PARAM color     = chnColor.Color[0];
            color.Saturation      = (byte)mSaturation;
            ret = true;
        }
        return(ret);
    }
    
    public boolean setHue(int value)
    {
        boolean ret = false;
        if((mConfigColor != null) && (mDevice != null))
        {
        	mHue = value;
            CONFIG_COLOR chnColor=mConfigColor[mChannelNum];
            COLOR_PARAM color= chnColor.Color[0];
            color.Hue = (byte)mHue;
            ret = true;
        }
        return(ret);
    }
    
    /**
     * Unlike the setters, this sends at once and returns the result of setColorConfig.
     */
    public boolean resert()
    {
        boolean ret = false;
        if((mConfigColor != null) && (mDevice != null))
        {
            mBrightness  = 50;
            mContrast    = 50;
            mSaturation  = 50;
            mHue         = 50; 
            CONFIG_COLOR chnColor=mConfigColor[mChannelNum];
            COLOR_PARAM color= chnColor.Color[0];
            color.Brightness = (byte)mBrightness;
            color.Contrast   = (byte)mContrast;
            color.Saturation = (byte)mSaturation;
            color.Hue        = (byte)mHue;
            ret = setColorConfig();
        }
        return(ret);
    }

    public boolean setColorConfig()
    {

		if(mConfigColor == null)
    	{
    		return false;
    	}

		// Writes the edited channel back into the raw buffer before it is sent.
		NativeProtocolHelper.setConfigColor(mColorData, mConfigColor, mChannelNum);
   
        AV_IN_Config VideoInParam  = new AV_IN_Config();
        AV_OUT_Config VideoOutParam = new AV_OUT_Config();
        VideoInParam.type = E_ConfigType.SYS_CFG;
        VideoInParam.nNormalCfgType = 126;

        // Same type and configuration number as the read, with the updated buffer as the payload.
        VideoInParam.setBuffer = mColorData;

        boolean ret = AVNetSDK.AV_SetDeviceConfig(mDevice, VideoInParam, VideoOutParam);

		return (ret ? true : false);
    }

}
