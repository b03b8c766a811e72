/*
 * Holds an EnvelopedData structure and moves it between ASN.1 and Java. getInstance returns an
 * existing instance as it is and otherwise parses a sequence, reading its three fields by
 * position. toASN1Primitive writes them back as a DER sequence in the same order, so parsing and
 * encoding round-trip.
 */
package cn.com.ixvolio.utils;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;

/**
 * <pre>
 * EnvelopedData ::= SEQUENCE {
 *   version Version,
 *   recipientInfos RecipientInfos,
 *   encryptedContentInfo EncryptedContentInfo }
 * </pre>
 */
public class EnvelopedData extends ASN1Object {
    private final ASN1Integer version;
    private final ASN1Set recipientInfos;
    private final EncryptedContentInfo encryptedContentInfo;

    public EnvelopedData(ASN1Integer version, ASN1Set recipientInfos, EncryptedContentInfo encryptedContentInfo) {
        this.version = version;
        this.recipientInfos = recipientInfos;
        this.encryptedContentInfo = encryptedContentInfo;
    }

    /**
     * Fields are taken by position 0, 1 and 2; elements after the third are ignored, and a shorter
     * sequence makes getObjectAt throw.
     */
    private EnvelopedData(ASN1Sequence seq) {
        this.version = ASN1Integer.getInstance(seq.getObjectAt(0));
        this.recipientInfos = ASN1Set.getInstance(seq.getObjectAt(1));
        this.encryptedContentInfo = EncryptedContentInfo.getInstance(seq.getObjectAt(2));
    }

    public static EnvelopedData getInstance(Object obj) {
        if (obj instanceof EnvelopedData) {
            return (EnvelopedData) obj;
        }
        // ASN1Sequence.getInstance accepts a sequence object or its encoded bytes and throws
        // IllegalArgumentException for anything else.
        return new EnvelopedData(ASN1Sequence.getInstance(obj));
    }

    public ASN1Set getRecipientInfos() {
        return recipientInfos;
    }

    public EncryptedContentInfo getEncryptedContentInfo() {
        return encryptedContentInfo;
    }

    @Override
    public ASN1Primitive toASN1Primitive() {
        // The order must match the SEQUENCE definition, because the parsing constructor reads the
        // fields by position.
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(version);
        v.add(recipientInfos);
        v.add(encryptedContentInfo);
        return new DERSequence(v);
    }
}
