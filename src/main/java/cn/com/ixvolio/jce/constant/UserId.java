/*
 * Shared default user id and password string constants.
 */
package cn.com.ixvolio.jce.constant;

public interface UserId {
    /**
     * 默认用户id
     */
    public static final String UserId = "1234567812345678";
    public static final String Pass = "12345678";
}
