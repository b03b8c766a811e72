/*
 * Declares a public class that has no fields or methods of its own.
 */
package cn.com.ixvolio.sdfapi.entity;

public class EccPrivateKeyEx {
}
