/*
 * Plain fields with setters, filled while the DE's answer is read; only the mask and the token
 * have getters.
 */
package com.jallatix.android.agg.bean;

/** The DE's answer: the network it picked, as a mask, and the token of that pick. */
public class AdSageAggDeVo {
	private byte protocolVersion;
	/**
	 * A long, so the mask has room for 64 bits.
	 */
	private long networkMask;
	private String token;

	public void setProtocolVersion(byte protocolVersion) {
		this.protocolVersion = protocolVersion;
	}

	public long getNetworkMask() {
		return networkMask;
	}

	public void setNetworkMask(long networkMask) {
		this.networkMask = networkMask;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}
}
