/*
 * Asks a remote service which ad platform to use. It builds a binary little-endian POST body
 * describing the ad size, device, app and platform IDs. The request is sent with timeouts that
 * depend on the view type, and the reply is parsed into an AdSageAggDeVo holding the protocol
 * version, network mask and token. getDeResult returns null when the status is not 200, the body
 * is missing, or an I/O error occurs. A truncated reply instead yields a partly filled result. The
 * static helpers encode and decode ints and longs with the lowest byte first.
 */
package com.jallatix.android.agg.service;

import android.content.Context;
import android.os.Build;

import com.jallatix.android.JallaTixAppInfo;
import com.jallatix.android.JallaTixDeviceInfo;
import com.jallatix.android.agg.bean.AdSageAggDeVo;
import com.jallatix.android.agg.utils.AdSageAggConstants;
import com.jallatix.android.agg.utils.AdSageAggLog;
import com.jallatix.android.agg.utils.AdSageAggUtils;
import com.jallatix.android.agg.view.AdSageSize;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EncodingUtils;

public class AdSageAggDeService {
	
	/**
	 * 
	 * @param context DE请求的Context
	 * @param publisherID 发布者ID
	 * @param sageViewType 广告类型
	 * @param agent 平台ID
	 * @param useAgent 出错的平台ID
	 * @param dePrefetchStr DE请求URL
	 * @return AdSageAggDeVo DE返回值
	 */
	public static AdSageAggDeVo getDeResult(Context context,String publisherID,AdSageSize sageViewType,long agent,long useAgent,String dePrefetchStr){
		// Stays null unless a 200 response with a body is parsed, so callers must handle null.
		AdSageAggDeVo deVo = null;
		HttpRequestBase httpDe = buildDeRequest(context, publisherID, sageViewType, agent,useAgent,dePrefetchStr);
		
		// A splash screen gets a 2-second connect and read timeout. All other types get 5 seconds
		// to connect and 10 seconds to read.
		if(sageViewType == AdSageSize.AdSageSize_SplashScreen)
		{
			HttpConnectionParams.setConnectionTimeout(httpDe.getParams(), 2000);
			HttpConnectionParams.setSoTimeout(httpDe.getParams(), 2000);
			
		}
		else
		{
			HttpConnectionParams.setConnectionTimeout(httpDe.getParams(), 5000);
			HttpConnectionParams.setSoTimeout(httpDe.getParams(), 10000);
		}
		
		
		HttpClient httpClient = new DefaultHttpClient();
		
		try {
			HttpResponse httpResponse = httpClient.execute(httpDe);
			StatusLine statusLine = httpResponse.getStatusLine();
			
			AdSageAggLog.d("DE请求的HTTP返回码为: " + statusLine.getStatusCode());
			
			if(statusLine.getStatusCode() == 200){
				HttpEntity entity = httpResponse.getEntity();
				
				if(entity != null){
					// parseDeData returns a non-null object even when it stops early, so the log
					// call below can read it.
					deVo = parseDeData(entity);
					AdSageAggLog.d("DE返回的平台ID为："+deVo.getNetworkMask());
				}
			}
		} catch (ClientProtocolException e) {
			// Both failures are only logged. deVo stays null, and the client is still shut down
			// below.
			AdSageAggLog.d("DE请求发生ClientProtocolException异常");
		} catch (IOException e) {
			AdSageAggLog.d("DE请求发生IOException异常");
		}
		// Runs after either catch as well, and releases the connections of this per-call client.
		httpClient.getConnectionManager().shutdown();
		return deVo;
	}
	
	/**
	 * Maps the size to a width, height and type. It then writes the fields in a fixed order, which
	 * the server reads by position, so reordering or resizing any field breaks the format.
	 */
	private static HttpRequestBase buildDeRequest(Context context,String publisherID,AdSageSize sageViewType,long agent,long useAgent,String dePrefetchStr){
		AdSageAggLog.d("[url] DE请求URL：" + dePrefetchStr);
		int type = 0;
		int height = 0;
		int width = 0;
		//type = 0(banner),1(插屏),2(开屏)
		switch (sageViewType) {
		// Auto is sent as a 320x50 banner. A size matched by no case leaves width, height and type
		// at 0.
		case AdSageSize_Auto:
			width = 320;
			height = 50;
			type = 0;
			break;
			case AdSageSize_320X50:
				width = 320;
				height = 50;
				type = 0;
				break;
			case AdSageSize_468X60:
				width = 468;
				height = 60;
				type = 0;
				break;
			case AdSageSize_728X90:
				width = 728;
				height = 90;
				type = 0;
				break;
			case AdSageSize_300X250:
				width = 300;
				height = 250;
				type = 0;
				break;
			case AdSageSize_Interstitial:
				width = 320;
				height = 480;
				type = 1;
				break;
			case AdSageSize_FullScreen:
				width = 320;
				height = 480;
				type = 1;
				break;
			case AdSageSize_SplashScreen:
				width = 320;
				height = 480;
				type = 2;
				break;
			default:
				break;
		}

		
		// A POST whose body is the binary record assembled below.
		HttpPost httpGet = new HttpPost(dePrefetchStr);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		try {
			// Single-byte fields keep only the first element of intToByteArray, which is the
			// low-order byte: 3 becomes 0x03. Four-byte fields put the lowest byte first, so a
			// width of 320 is written as 40 01 00 00.
			bos.write(intToByteArray(3), 0, 1); //版本号
			bos.write(intToByteArray(width));//广告宽度
			bos.write(intToByteArray(height));//广告高度
			
			byte[] tempByte;
			tempByte = EncodingUtils.getAsciiBytes(Build.MODEL);
			// Each variable field is a four-byte length followed by the ASCII bytes. A 7-character
			// model is written as 07 00 00 00 and then 7 bytes.
			bos.write(intToByteArray(tempByte.length));
			bos.write(tempByte);//手机类型
			
			tempByte = EncodingUtils.getAsciiBytes(Build.VERSION.RELEASE);
			bos.write(intToByteArray(tempByte.length)); 
			bos.write(tempByte);//Android系统版本
			
			// The network state is cut to its low byte, so values above 255 would wrap.
			bos.write(intToByteArray(JallaTixDeviceInfo.getNetWorkState(context)), 0, 1); //网络类型
			
			//发布ID字段 variable
			tempByte = EncodingUtils.getAsciiBytes(AdSageAggUtils.nvl(publisherID));
			bos.write(intToByteArray(tempByte.length));
			bos.write(tempByte);
			
			//设备ID variable
	        tempByte = EncodingUtils.getAsciiBytes(AdSageAggUtils.nvl(JallaTixDeviceInfo.deviceID));
	        bos.write(intToByteArray(tempByte.length));
	        bos.write(tempByte);
	        bos.write(intToByteArray(1), 0, 1); //应用类型
	        
	        //SDK Version variable
	        tempByte = EncodingUtils.getAsciiBytes("L-2.2.5");
	        bos.write(intToByteArray(tempByte.length));
	        bos.write(tempByte); //SDK版本
	        
	        // App Type
	        bos.write(intToByteArray(1), 0, 1);
	        
	        // App Name
	        tempByte = EncodingUtils.getAsciiBytes(AdSageAggUtils.nvl(JallaTixAppInfo.appName));
	        bos.write(intToByteArray(tempByte.length));
	        bos.write(tempByte); //应用名称
	        
	        bos.write(intToByteArray(2), 0, 1); //设备类型
	        
	        // ================================ Field4
	        bos.write(longToByteArray(agent)); //平台ID
	        
	        tempByte = EncodingUtils.getAsciiBytes("0 0");
	        bos.write(intToByteArray(tempByte.length));
	        bos.write(tempByte);

			bos.write(longToByteArray(useAgent)); //出错的平台ID
			// The type code from the switch above is written as one byte.
			bos.write(intToByteArray(type), 0, 1); // 广告类型（广告展示格式）===0(banner),1(插屏),2(开屏)
			//地区码（区分国内国外）
			bos.write(intToByteArray(AdSageAggConstants.DEFAULT_COUNTRY));
			 
			// If an IOException is caught before this point, the request is still returned, but
			// without a body.
			byte[] bodyBytes = bos.toByteArray();
			
			ByteArrayEntity entity = new ByteArrayEntity(bodyBytes);
			httpGet.setEntity(entity);
		} catch (IOException e) {
			AdSageAggLog.d("组装DE请求时捕获IOException异常 @parseDeData");
		}finally{
			try {
				bos.close();
			} catch (IOException e) {
				AdSageAggLog.d("组装DE请求时捕获IOException异常 @close @parseDeData");
			}
		}


		
		return httpGet;
	}
	
	/**
	 * Reads the version byte, an 8-byte mask, a 4-byte token length and then the token, in that
	 * order. A read that yields fewer bytes than a field needs stops parsing, and the object is
	 * returned with only the fields set so far.
	 */
	private static AdSageAggDeVo parseDeData(HttpEntity entity){
		AdSageAggDeVo deVo = new AdSageAggDeVo();
		InputStream is = null;
		try {
			is = entity.getContent();
			
			//0 读取协议版本字段
	        byte[] protocolVon = new byte[1];
	        if(is.read(protocolVon)==-1){
	        	return deVo;
	        }
	        deVo.setProtocolVersion(protocolVon[0]);
	        
	        //1 读取默认的平台字段
	        byte[] platformBytes = new byte[8];
	        // Requires all 8 bytes; the test also covers -1 at end of stream.
	        if(is.read(platformBytes)<=7){
	        	return deVo;
	        }
	        deVo.setNetworkMask(bytesToLong(platformBytes));
	        
	        //2 读取随机字符串的长度
	        byte[] tokenLengthBytes = new byte[4];
	        if(is.read(tokenLengthBytes)<=3){
	        	return deVo;
	        }
	        int tokenLength = bytesToInt(tokenLengthBytes);
	        // A length with the top bit of its last byte set is negative, so parsing stops before
	        // the token.
	        if(tokenLength < 0){
	        	return deVo;
	        }
	        
	        //3 读取随机字符串
	        byte[] tokenBytes = readBytes(is, tokenLength);
	        // A zero length gives an empty token. A non-zero length with no bytes read leaves the
	        // token unset, while a partial token shorter than the length is still accepted.
	        if(tokenLength > 0 && tokenBytes.length == 0){
	        	return deVo;
	        }
	        deVo.setToken(EncodingUtils.getAsciiString(tokenBytes));
		} catch (IllegalStateException e) {
			AdSageAggLog.d("解析DE数据时捕获IllegalStateException异常 @parseDeData");
		} catch (IOException e) {
			AdSageAggLog.d("解析DE数据时捕获IOException异常 @parseDeData");
		}finally{
			if(is != null){
				try {
					is.close();
				} catch (IOException e) {
					AdSageAggLog.d("解析DE数据时捕获IOException异常 @close @parseDeData");
				}
			}
		}
		
		return deVo;
	}
	
	/**
	 * Reads up to length bytes in chunks of at most 4096 and stops early at end of stream. For
	 * 10000 bytes it reads 4096, 4096 and then 1808. A length of 0 makes an empty buffer, skips
	 * the loop and returns an empty array.
	 */
	private static byte[] readBytes(InputStream is, int length) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[Math.min(length, 4096)];
		while(out.size() < length){
			int n = is.read(buffer, 0, Math.min(buffer.length, length - out.size()));
			if(n == -1){
				break;
			}
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
	
	/**
	 * Lowest byte first: 0x01020304 gives 04 03 02 01.
	 */
	public final static byte[] intToByteArray(int value) {
	       return new byte[] {  
	               (byte)value,  
	               (byte)(value >> 8),  
	               (byte)(value >> 16),  
	               (byte)(value >> 24)};  
	   }
	public final static byte[] longToByteArray(long value) {
	       return new byte[] {  
	               (byte)value,  
	               (byte)(value >> 8),  
	               (byte)(value >> 16),  
	               (byte)(value >> 24),  
	               (byte)(value >> 32),  
	               (byte)(value >> 40),  
	               (byte)(value >> 48),  
	               (byte)(value >> 56)};  
	   }
	
	/**
	 * Reverses intToByteArray and needs at least 4 bytes. Masking with 0xff stops negative bytes
	 * from sign-extending, so {0x40, 0x01, 0, 0} gives 320.
	 */
	public static final int bytesToInt(byte[] b) {  
        return (b[3] & 0xff) << 24 |   
        (b[2] & 0xff) << 16 |   
        (b[1] & 0xff) << 8 |   
        (b[0] & 0xff);  
    }
	
	/**
	 * Masking with 0xffL keeps each shift in long arithmetic, so the shifts of 32 bits and more
	 * don't wrap as int shifts would.
	 */
	public static final long bytesToLong(byte[] b) {   
	       return ((b[7] & 0xffL) << 56 |   
	               (b[6] & 0xffL) << 48 |   
	               (b[5] & 0xffL) << 40 |   
	               (b[4] & 0xffL) << 32 |   
	               (b[3] & 0xffL) << 24 |   
	               (b[2] & 0xffL) << 16 |   
	               (b[1] & 0xffL) << 8  |   
	               (b[0] & 0xffL));  
	   }
	
}
