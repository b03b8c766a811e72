/*
 * Signs with a device key chosen by index, and verifies against a certificate and a list of user
 * IDs, both through proprietary JceService calls. Every update is appended to input whatever
 * hash_algorithm holds. sign and verify pass that gathered input, not their data argument.
 * Verification needs engineSetParameter to have received an HDeblParameterSpec first. reset clears
 * the gathered input but not uid or cert.
 */
package cn.com.ixvolio.jce.implSpi;

import cn.com.ixvolio.jce.baseSpi.SignatureBaseSpi;
import cn.com.ixvolio.jce.constant.ErrorCode;
import cn.com.ixvolio.sdfapi.DCUtil;
import cn.com.ixvolio.sdfapi.entity.EccSignature;

import com.ixvadex.ebl.HDeblParameterSpec;

import java.nio.charset.StandardCharsets;
import java.security.InvalidParameterException;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;

/**
 * 基于sdf的ec算法的java算法实现
 *
 */
public class HDeblECCSignSpi extends SignatureBaseSpi {

    /**
     * 源数据
     */
    private byte[] input = new byte[0];

    private String[] uid;

    private byte[] cert;

    @Override
    protected void engineUpdate(byte[] b, int off, int len){
        // input gathers the len bytes at off of every call.
        input = DCUtil.addBytes(input, DCUtil.byteSub(b, off, len));
    }

    @Override
    protected void reset() {
        super.reset();
        input = new byte[0];
    }


    /**
     * ECC签名
     *
     * @param data 源数据
     * @return 签名数据
     */
    @Override
    protected byte[] sign(byte[] data) throws SignatureException {
        // Without pinValidate, that is with a caller key, signing is refused.
        if (pinValidate) {
            EccSignature eccSignature = new EccSignature();
            int ret = jceService.proprietarySignEcc(keyIndex, input, eccSignature);
            if (ret == 0) {
                return DCUtil.addBytes(eccSignature.getR(), eccSignature.getS());
            } else {
                // The service return code is not carried into this exception.
                throw new SignatureException("签名结果异常");
            }
        }
        throw new SignatureException("私钥不可访问");
    }

    @Override
    protected void engineSetParameter(AlgorithmParameterSpec params) throws InvalidParameterException {
        // Other parameter types are ignored without an error, leaving uid and cert as they were.
        if(params instanceof HDeblParameterSpec){
           HDeblParameterSpec hDeblParameterSpec = (HDeblParameterSpec) params;
           this.uid = hDeblParameterSpec.getUid();
           this.cert = hDeblParameterSpec.getCert();
        }
    }

    /**
     * ECC验签
     *
     * @return 是否成功
     */
    @Override
    protected boolean verify(byte[] data, byte[] sigBytes) throws SignatureException {
        // Both must come from an earlier engineSetParameter call.
        if(this.uid == null || this.cert == null){
            throw new SignatureException("未设置UID和证书");
        }
        byte[][] uidArr = new byte[uid.length][];
        for (int i = 0; i < uid.length; i++) {
            // Each user ID is sent as its UTF-8 bytes, one array per ID.
            uidArr[i] = uid[i].getBytes(StandardCharsets.UTF_8);
        }
        return jceService.proprietaryVerifyEcc(uidArr, cert, input, sigBytes);
    }


    public static class SM3 extends HDeblECCSignSpi {
        public SM3() {
            super();
            this.hash_algorithm = ErrorCode.SGD_SM3;
        }
    }


}
