/*
 * Generates RSA and SM2 key pairs, re-wraps a raw SM2 private key structure, and holds instance
 * methods that parse fixed Base64 keys and run sign-then-verify round trips, printing the results
 * to standard output. createKeyPair dispatches by algorithm name to the two generators. RSA
 * generation uses the default JCA provider. SM2 generation, EC key parsing and signing pass a new
 * BouncyCastleProvider instance per call instead of relying on a registered provider.
 */
package cn.com.ixvolio.utils;

import java.io.IOException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class KeyUtil {

	public static KeyPair createKeyPair(String algorithm)throws Exception {
		// Names match exactly and case-sensitively: "RSA" and "SM2" succeed, while "rsa" or "EC"
		// throw. A null name fails with NullPointerException before any branch runs.
		if(algorithm.equals("RSA")) {
			return createRSAKeyPair();
		}else if(algorithm.equals("SM2")) {
			return createSM2KeyPair();
		}else {
			throw new Exception("不支持的密钥算法");
		}
	}
	
	public static KeyPair createSM2KeyPair()throws Exception {
		// The curve is chosen by name, so the provider must recognise sm2p256v1; the generator
		// type is plain EC because SM2 keys are EC keys on that curve.
		ECGenParameterSpec sm2Spec = new ECGenParameterSpec("sm2p256v1");
		// 获取一个椭圆曲线类型的密钥对生成器
		final KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC", new BouncyCastleProvider());
		// 使用SM2算法域参数集执行密钥对生成器
		kpg.initialize(sm2Spec, new SecureRandom());
		// 获取密钥对
		return kpg.generateKeyPair();
	} 
	
	public static byte[] formatPrivateKey(byte[] pkBinary)throws IOException {
		// pkBinary must be a DER-encoded ASN.1 SEQUENCE, or getInstance throws. The sequence is
		// re-encoded, wrapped in an OCTET STRING and paired with an algorithm identifier made of
		// id_ecPublicKey and the sm2p256v1 curve; the encoding of that combined structure is
		// returned.
		ASN1Sequence sequence =  ASN1Sequence.getInstance(pkBinary);
		SM2BCPrivateKeyAlgo algo = new SM2BCPrivateKeyAlgo(X9ObjectIdentifiers.id_ecPublicKey,
				GMObjectIdentifiers.sm2p256v1);
		SM2BCPrivateKey sm2BCPrivateKey =new SM2BCPrivateKey(algo, new DEROctetString(sequence.getEncoded()));
		return sm2BCPrivateKey.getEncoded();
	}
	
	public static KeyPair createRSAKeyPair() throws Exception {
		// Defaults to a 2048-bit modulus.
		return createRSAKeyPair(2048);
	}
	
	public static KeyPair createRSAKeyPair(int keylen) throws Exception {
		KeyPairGenerator kpg;
		kpg = KeyPairGenerator.getInstance("RSA");
		// A key size the generator rejects fails here with an exception rather than being
		// adjusted.
		kpg.initialize(keylen, new SecureRandom());
		return kpg.generateKeyPair();
	}
	
	/**
	 * This is an instance method, so callers need a KeyUtil object. It decodes the embedded public
	 * key as X.509 SubjectPublicKeyInfo and the private key as PKCS#8, then prints the algorithm
	 * and both keys re-encoded to Base64, which shows whether the encodings round-trip.
	 */
	public void testRSAKeyParse()throws Exception {
		String pub="MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCD2o11Zl7gxHu4f7/GFDGRjmFW0rRwbOumnMTzdNGh9AmzPYXDOKIzCCrBsOpPzDQTYOC2eUXy8/uj5Ar+qcuTBpDh2CbOZjW7rXGZ3DrVIY5rJqAlUfNVcZSnQQbti0li7XPHU8QssJzUsIY7KoOYne1dc8W+jpe6RlWBYS74jQIDAQAB";
		String priv="MIICdgIBADANBgkqhkiG9w0BAQEFAASCAmAwggJcAgFBKrRDYVRxmXQqTtRGa1i/v7KARGILCVlMmSBe52btoMK92qL4WrR8flF5owQTXyKy8s/JZZEl1PW7XhEv+2CdYl8fl4JTbBWQOp3lLsboaCqfHhLerqflmOLA37PkgFzKLi8GIIRun5zTiHcxeMMgryhxj4pv1L3ilo2An5eGRCZeOneVSsRFTTCUeYUHZ8pSmMlrxN466uKEP0LRGh05b6c8ghDF2HbJjWBPSfr0c6mD3uRdGjxd8A5XBO2XVFp7YSJpLucxfzm2+34/FHf/KcdjYPZmhC/oPY6O0wmjubFBXjyOUyzvqKWMGhTdqYMqNpurLdVzOo8D8e0ueGliZelSCkFeVAVTZwJ+IQYPOTaUv0Hw+45ucNNRZI1nSL8CzksNwF7lS+HNmtMovD/deXyDs2N/MCl7LTqBl2BJDGetbillW1TmR8zzHFEcJ5CXCEP7sjJpPYEmNKe7rNuc7s3G4/kq8bJKXFQV5dz0U9pUU3+fzTqMkRcr/1XY7bjO6qPC7V2KJwJYxZ5lF7dAqK0BEzX3no2Hvy8ifL8DcVKtH7Oi9l2Mp/Ce+9kpToVCMr0aOp6EoZ2NVIR9adyS3D8UhXO3fbAp3g+lxzpRnBrrKR38BqLHqR8bZ3mAFqHdawVLuPwGGWr/pbz0LST3RNT0aiVQqhoJoGDLx8l1h8tpnTMYxqSwbKEZ1mOu5otz19GRzYpM+ELUWZmZr0n5R/KFIDHocSvof/+KrTgwsZWv+8XPZkI9EeSKJsGONsnfMMqJrasfzKCvYQ1y8owo1d2mGIySWz6TyT==";
		KeyFactory keyFact = KeyFactory.getInstance("RSA"); 
		// 将Base64解码后的字节流转换成公私钥对象
		PublicKey publicKey = keyFact.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(pub)));  
		PrivateKey privateKey = keyFact.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(priv)));
		System.out.println(publicKey.getAlgorithm());
		// 输出base64编码的公私钥字符串
		System.out.println(Base64.getEncoder().encodeToString(publicKey.getEncoded()));
		System.out.println(Base64.getEncoder().encodeToString(privateKey.getEncoded()));
	}
	
	public void testSM2KeyParse()throws Exception {
		String pub="MFkwEwYHKoZIzj0CAQYIKoEcz1UBgi0DQgAEd+Q6yBmwfG5Btol/cC6vi3eHGQ30N2CGMMHxc5qXiPcvoIwCRy3XvCHwBVZ1mXX6r7mxHIK3bAe3YwPWvKLOIA==";
		String priv="MIGTAgEAMBMGByqGSM49AgEGCCqBHM9VAYItBHkwdwIBAQQgBm4hIxqnPJZKHFT1fdicLiLC6W34BpkWgd6oBveI/1egCgYIKoEcz1UBgi2hRANCAAR35DrIGbB8bkG2iX9wLq+Ld4cZDfQ3YIYwwfFzmpeI9y+gjAJHLde8IfAFVnWZdfqvubEcgrdsB7djA9a8os4g";
		// Same parse-and-print flow as the RSA version, but with an EC key factory taken from a
		// BouncyCastle instance.
		KeyFactory keyFact = KeyFactory.getInstance("EC",new BouncyCastleProvider()); 
		// 将Base64解码后的字节流转换成公私钥对象
		PublicKey publicKey = keyFact.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(pub)));  
		PrivateKey privateKey = keyFact.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(priv)));
		System.out.println(publicKey.getAlgorithm());
		// 输出base64编码的公私钥字符串
		System.out.println(Base64.getEncoder().encodeToString(publicKey.getEncoded()));
		System.out.println(Base64.getEncoder().encodeToString(privateKey.getEncoded()));
	}
	
	public void testSM2Sign()throws Exception {
		String data="123";
		//1.获取公私钥
		String pub="MFkwEwYHKoZIzj0CAQYIKoEcz1UBgi0DQgAEd+Q6yBmwfG5Btol/cC6vi3eHGQ30N2CGMMHxc5qXiPcvoIwCRy3XvCHwBVZ1mXX6r7mxHIK3bAe3YwPWvKLOIA==";
		String priv="MIGTAgEAMBMGByqGSM49AgEGCCqBHM9VAYItBHkwdwIBAQQgBm4hIxqnPJZKHFT1fdicLiLC6W34BpkWgd6oBveI/1egCgYIKoEcz1UBgi2hRANCAAR35DrIGbB8bkG2iX9wLq+Ld4cZDfQ3YIYwwfFzmpeI9y+gjAJHLde8IfAFVnWZdfqvubEcgrdsB7djA9a8os4g";
		KeyFactory keyFact = KeyFactory.getInstance("EC",new BouncyCastleProvider()); 
		// 将Base64解码后的字节流转换成公私钥对象
		PublicKey publicKey = keyFact.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(pub)));  
		PrivateKey privateKey = keyFact.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(priv)));
		//2.签名
		Signature sg = Signature.getInstance(GMObjectIdentifiers.sm2sign_with_sm3.toString(),new BouncyCastleProvider());  
	    sg.initSign(privateKey);  
	    sg.update(data.getBytes());  
	    byte[] sigVal = sg.sign(); 
	    System.out.println("签名结果："+Base64.getEncoder().encodeToString(sigVal));
	    //3.验签
	    sg.initVerify(publicKey);  
	    sg.update(data.getBytes());  
	    boolean ver =  sg.verify(sigVal);  
	    System.out.println("签名验证结果："+ver);
	}

	public void testRSAKeySign()throws Exception {
		String data="123";
		//1.获取公私钥
		String pub="MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCD2o11Zl7gxHu4f7/GFDGRjmFW0rRwbOumnMTzdNGh9AmzPYXDOKIzCCrBsOpPzDQTYOC2eUXy8/uj5Ar+qcuTBpDh2CbOZjW7rXGZ3DrVIY5rJqAlUfNVcZSnQQbti0li7XPHU8QssJzUsIY7KoOYne1dc8W+jpe6RlWBYS74jQIDAQAB";
		String priv="MIICdgIBADANBgkqhkiG9w0BAQEFAASCAmAwggJcAgFBKrRDYVRxmXQqTtRGa1i/v7KARGILCVlMmSBe52btoMK92qL4WrR8flF5owQTXyKy8s/JZZEl1PW7XhEv+2CdYl8fl4JTbBWQOp3lLsboaCqfHhLerqflmOLA37PkgFzKLi8GIIRun5zTiHcxeMMgryhxj4pv1L3ilo2An5eGRCZeOneVSsRFTTCUeYUHZ8pSmMlrxN466uKEP0LRGh05b6c8ghDF2HbJjWBPSfr0c6mD3uRdGjxd8A5XBO2XVFp7YSJpLucxfzm2+34/FHf/KcdjYPZmhC/oPY6O0wmjubFBXjyOUyzvqKWMGhTdqYMqNpurLdVzOo8D8e0ueGliZelSCkFeVAVTZwJ+IQYPOTaUv0Hw+45ucNNRZI1nSL8CzksNwF7lS+HNmtMovD/deXyDs2N/MCl7LTqBl2BJDGetbillW1TmR8zzHFEcJ5CXCEP7sjJpPYEmNKe7rNuc7s3G4/kq8bJKXFQV5dz0U9pUU3+fzTqMkRcr/1XY7bjO6qPC7V2KJwJYxZ5lF7dAqK0BEzX3no2Hvy8ifL8DcVKtH7Oi9l2Mp/Ce+9kpToVCMr0aOp6EoZ2NVIR9adyS3D8UhXO3fbAp3g+lxzpRnBrrKR38BqLHqR8bZ3mAFqHdawVLuPwGGWr/pbz0LST3RNT0aiVQqhoJoGDLx8l1h8tpnTMYxqSwbKEZ1mOu5otz19GRzYpM+ELUWZmZr0n5R/KFIDHocSvof/+KrTgwsZWv+8XPZkI9EeSKJsGONsnfMMqJrasfzKCvYQ1y8owo1d2mGIySWz6TyT==";
		KeyFactory keyFact = KeyFactory.getInstance("RSA"); 
		// 将Base64解码后的字节流转换成公私钥对象
		PublicKey publicKey = keyFact.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(pub)));  
		PrivateKey privateKey = keyFact.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(priv)));
		//2.签名
		Signature sg = Signature.getInstance("SHA1WITHRSA",new BouncyCastleProvider());  
	    sg.initSign(privateKey);  
	    sg.update(data.getBytes());  
	    byte[] sigVal = sg.sign(); 
	    System.out.println("签名结果："+Base64.getEncoder().encodeToString(sigVal));
	    //3.验签
	    sg.initVerify(publicKey);  
	    sg.update(data.getBytes());  
	    boolean ver =  sg.verify(sigVal);  
	    System.out.println("签名验证结果："+ver);
	}
}
