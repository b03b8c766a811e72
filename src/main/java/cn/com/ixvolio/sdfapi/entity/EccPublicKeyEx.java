/*
 * Declares an empty public class that has no members.
 */
package cn.com.ixvolio.sdfapi.entity;

public class EccPublicKeyEx {
}
