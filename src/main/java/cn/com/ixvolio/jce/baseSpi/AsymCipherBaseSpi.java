/*
 * Turns the JCE cipher calls into one call of the subclass's doFinal on the whole input. Input
 * from either engineUpdate is appended to a private buffer and nothing is output. engineDoFinal
 * joins the buffer with the final input, empties the buffer and passes the joined bytes at offset
 * 0. engineInit empties the buffer before calling the subclass's init, and the parameter forms
 * drop their parameters.
 */
package cn.com.ixvolio.jce.baseSpi;

import cn.com.ixvolio.jce.service.JceService;
import cn.com.ixvolio.sdfapi.DCUtil;

import java.security.AlgorithmParameters;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.CipherSpi;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
 * Asymmetric cipher base: input given to update is kept and handed, with the final input, to
 * doFinal in one piece.
 */
public abstract class AsymCipherBaseSpi extends CipherSpi {
    protected int opmode;
    protected JceService jceService;
    protected int keyIndex;
    protected boolean pinValidate;
    protected boolean external = false;

    /**
     * Holds all update input since the last init or doFinal; it starts empty, so a doFinal with no
     * updates passes only its own input.
     */
    private byte[] buffer = new byte[0];

    public abstract void init(int opmode, Key key, SecureRandom random);

    public abstract byte[] doFinal(byte[] input, int inputOffset, int inputLen);

    /**
     * The subclasses work on whole blocks and pad as PKCS#1 v1.5 does (or not at all), so only
     * these modes and paddings are taken.
     */
    @Override
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        // Accepted in any letter case; the mode is only checked, never stored.
        if (!mode.equalsIgnoreCase("NONE") && !mode.equalsIgnoreCase("ECB")) {
            throw new NoSuchAlgorithmException("Unsupported mode " + mode);
        }
    }

    @Override
    protected void engineSetPadding(String padding) throws NoSuchPaddingException {
        if (!padding.equalsIgnoreCase("PKCS1Padding") && !padding.equalsIgnoreCase("NoPadding")) {
            throw new NoSuchPaddingException("Unsupported padding " + padding);
        }
    }

    @Override
    protected int engineGetBlockSize() {
        // A block size of 0 says the cipher has no block size to report.
        return 0;
    }

    @Override
    protected int engineGetOutputSize(int inputLen) {
        // SM2 ciphertext is 97 bytes longer than the plain text; RSA blocks are at most 512 bytes.
        return buffer.length + inputLen + 512;
    }

    @Override
    protected byte[] engineGetIV() {
        return null;
    }

    @Override
    protected AlgorithmParameters engineGetParameters() {
        return null;
    }

    @Override
    protected void engineInit(int opmode, Key key, SecureRandom random) {
        // Cleared before init so input left from an abandoned operation is not prepended to the
        // next one.
        buffer = new byte[0];
        init(opmode, key, random);
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) {
        engineInit(opmode, key, random);
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) {
        engineInit(opmode, key, random);
    }

    @Override
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        buffer = DCUtil.addBytes(buffer, DCUtil.byteSub(input, inputOffset, inputLen));
        // Nothing is produced until doFinal, so update always answers with an empty array.
        return new byte[0];
    }

    @Override
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) {
        engineUpdate(input, inputOffset, inputLen);
        // Reports 0 bytes written to output, because the input is only buffered.
        return 0;
    }

    @Override
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) {
        byte[] data = buffer;
        // Input may be null when doFinal is called with no final part; the buffer alone is then
        // processed. Example: update with 10 bytes, then doFinal with 5, hands doFinal one 15-byte
        // array.
        if (input != null) {
            data = DCUtil.addBytes(data, DCUtil.byteSub(input, inputOffset, inputLen));
        }
        // Emptied before the subclass runs, so the next operation starts empty even if doFinal
        // throws.
        buffer = new byte[0];
        return doFinal(data, 0, data.length);
    }

    @Override
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
            throws ShortBufferException {
        byte[] result = engineDoFinal(input, inputOffset, inputLen);
        // Room is checked against the real result length, not against engineGetOutputSize.
        if (output.length - outputOffset < result.length) {
            throw new ShortBufferException();
        }
        System.arraycopy(result, 0, output, outputOffset, result.length);
        return result.length;
    }
}
