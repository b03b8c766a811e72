/*
 * Builds key alias strings from a key type and an index; getAlias(true, KeyType.USK_SM2, 3) gives
 * "ECC/3/1/Public", and any other type throws SecurityException.
 */
package cn.com.ixvolio.utils;

import cn.com.ixvolio.jce.constant.KeyType;

/**
 * 秘钥别名处理工具
 */
public class KeyAliasUtils {
	/**
	 * 获得密钥别名
	 * @param isPub 是否为公钥
	 * @param type 密钥类型
	 * @param index 密钥索引
	 * @return 密钥别名
	 */
	public static String getAlias(boolean isPub, int type, int index) {
		String alias;
		switch (type) {
			case KeyType.USK_RSA:
				alias = "RSA/" + index + "/1";
				break;
			case KeyType.UEK_RSA:
				alias = "RSA/" + index + "/0";
				break;
			case KeyType.USK_SM2:
				alias = "ECC/" + index + "/1";
				break;
			case KeyType.UEK_SM2:
				alias = "ECC/" + index + "/0";
				break;
			// KEK aliases carry no trailing 1 or 0, so getAlias(false, KeyType.KEK, 2) gives
			// "KEK/2".
			case KeyType.KEK:
				alias = "KEK/" + index;
				break;
			default:
				throw new SecurityException("Unsupported key type: " + type);
		}

		if (isPub) {
			alias += "/Public";
		}
		
		return alias;
	}
}
