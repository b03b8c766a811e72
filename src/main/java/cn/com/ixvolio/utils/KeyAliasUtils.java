package cn.com.ixvolio.utils;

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
		// Types 1 and 3 end in "/0", types 0 and 2 in "/1", and KEK has neither. For example,
		// getAlias(true, 2, 5) gives "ECC/5/1/Public".
		String alias;
		switch (type) {
			case 0:
				alias = "RSA/" + index + "/1";
				break;
			case 1:
				alias = "RSA/" + index + "/0";
				break;
			case 2:
				alias = "ECC/" + index + "/1";
				break;
			case 3:
				alias = "ECC/" + index + "/0";
				break;
			case 4:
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
