package com.mm.android.avnetsdk.param;

/**
 * nNormalCfgType and nNormalCfgSubType select a NORMAL_CFG or SYS_CFG block, nExpandData is the
 * channel and setBuffer the block to write. value carries the input of the other types.
 */
public class AV_IN_Config {
	public E_ConfigType type;
	public Object value;
	public int nNormalCfgType;
	public int nNormalCfgSubType;
	public int nExpandData;
	public byte[] setBuffer;
}
