/*
 * Adds and checks PKCS#5-style padding over 16-byte blocks, where each pad byte holds the pad
 * length from 1 to 16. removePkcs5Padding throws on bad padding, while isLastPkg applies the same
 * test and returns false instead.
 */
package cn.com.ixvolio.utils;

import cn.com.ixvolio.jce.exception.InputBlockSizeException;
import cn.com.ixvolio.sdfapi.DCUtil;

import java.util.Arrays;

public class PaddingUtils {
	
	/**移除Pkcs5Padding填充
	 * @param src 需要移除填充的数据包
	 * @return 移除填充后的数据包
	 */
	public static byte[] removePkcs5Padding(byte[] src) {
		if(src==null)
			return null;
    	// The byte is signed, so tail values of 0x80 and above become negative and are rejected
    	// along with zero.
    	int end = src[src.length-1];
    	if(end<=0||end>16)
    	{
    		throw new InputBlockSizeException("PKCS5Padding格式错误，尾部数值为："+end);
    	}
    	
    	for (int i =  src.length-1; i> src.length-end-1; i--) {
			if(src[i]!=end)
			{
				throw new InputBlockSizeException("PKCS5Padding格式错误，尾部填充数值不为："+end);
			}
		}
    	
    	return DCUtil.byteSub(src, 0, src.length-end);
		
	}
	
	/**是否是最后一个数据包
	 * @param src 需要检查填充的数据包
	 * @return 是否是最后一个数据包
	 */
	public static boolean  isLastPkg(byte[] src) {
		if(src==null)
			return false;
    	int end = src[src.length-1];
    	if(end>16||end<=0)
    	{
    		return false;
    	}
    	
    	for (int i =  src.length-1; i> src.length-end-1; i--) {
			if(src[i]!=end)
			{
				return false;
			}
		}
    	return true;
	}
	
	/**添加Pkcs5Padding填充
	 * @param padding 填充方式
	 * @param src 需要添加填充的数据包
	 * @return 添加填充后的数据包
	 */
	public static byte[] addPkcs5Padding(int padding,byte[] src) {
		if(src==null)
			return null;
		
		// pn is always 1 to 16: a 20-byte input gets 12 bytes of 0x0C, and a 32-byte input gets a
		// full block of 0x10.
		int pn = 16-(src.length%16);
		
		//填充方式为0x03且非空数据长度已是16的倍数时不补位
		if(padding==0x03&&(pn%16==0)
				&&src.length!=0)
		{
			return src;
		}
		
		//补全内容
		byte[] add = new byte[pn];
		Arrays.fill(add, (byte)pn);
		return DCUtil.addBytes(src, add);
	}
}
