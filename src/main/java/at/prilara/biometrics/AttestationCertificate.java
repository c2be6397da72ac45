/*
 * Reads the Android key attestation extension out of an X.509 certificate and renders it as
 * labelled text. The constructor decodes every field at once, so a certificate without the
 * extension, or with a KeyDescription of another shape, fails when the object is built rather than
 * later. The two authorization lists are kept as raw sequences. toString decodes them entry by
 * entry through appendAuthorizationList and tagName, and securityLevelName turns the enumerated
 * levels into words.
 */
package at.prilara.biometrics;

import java.nio.charset.StandardCharsets;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Null;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.util.encoders.Hex;

/**
 * The Android key attestation extension of a certificate: the KeyDescription sequence with its
 * versions, security levels, challenge, unique id and the software- and TEE-enforced
 * authorization lists.
 */
public class AttestationCertificate {

    /**
     * The key attestation extension OID; the constructor's error message quotes it, and
     * AttestationTest compares that message word for word.
     */
    private static final ASN1ObjectIdentifier KEY_DESCRIPTION_OID =
            new ASN1ObjectIdentifier("1.3.6.1.4.1.11129.2.1.17");

    private final int attestationVersion;
    private final int attestationSecurityLevel;
    private final int keymasterVersion;
    private final int keymasterSecurityLevel;
    private final byte[] attestationChallenge;
    private final byte[] uniqueId;
    private final ASN1Sequence softwareEnforced;
    private final ASN1Sequence teeEnforced;

    public AttestationCertificate(X509CertificateHolder cert) {
        Extension extension = cert.getExtension(KEY_DESCRIPTION_OID);
        if (extension == null) {
            throw new IllegalArgumentException(
                    "The certificate has no key attestation extension (" + KEY_DESCRIPTION_OID + ")");
        }
        // The fields are read by position 0 to 7, so a sequence with fewer than eight elements, or
        // an element of another ASN.1 type, throws from getObjectAt or getInstance here.
        ASN1Sequence keyDescription = ASN1Sequence.getInstance(extension.getParsedValue());
        // intValueExact throws ArithmeticException when the value does not fit in an int, instead
        // of truncating it.
        attestationVersion = ASN1Integer.getInstance(keyDescription.getObjectAt(0)).intValueExact();
        // Security levels are encoded as ENUMERATED, not INTEGER, so ASN1Integer.getInstance would
        // not accept them.
        attestationSecurityLevel = ASN1Enumerated.getInstance(keyDescription.getObjectAt(1)).intValueExact();
        keymasterVersion = ASN1Integer.getInstance(keyDescription.getObjectAt(2)).intValueExact();
        keymasterSecurityLevel = ASN1Enumerated.getInstance(keyDescription.getObjectAt(3)).intValueExact();
        // The challenge is kept as raw bytes; only toString decodes it as UTF-8 text.
        attestationChallenge = ASN1OctetString.getInstance(keyDescription.getObjectAt(4)).getOctets();
        uniqueId = ASN1OctetString.getInstance(keyDescription.getObjectAt(5)).getOctets();
        // The lists are decoded lazily by toString, so a malformed entry inside them does not fail
        // the constructor.
        softwareEnforced = ASN1Sequence.getInstance(keyDescription.getObjectAt(6));
        teeEnforced = ASN1Sequence.getInstance(keyDescription.getObjectAt(7));
    }

    @Override
    public String toString() {
        // For example, levels 0 and 0 give "Attestation security level: Software" and "Keymaster
        // security level: Software", and an empty unique id gives "Unique id: " with nothing after
        // it.
        StringBuilder text = new StringBuilder()
                .append("Attestation version: ").append(attestationVersion)
                .append("\nAttestation security level: ").append(securityLevelName(attestationSecurityLevel))
                .append("\nKeymaster version: ").append(keymasterVersion)
                .append("\nKeymaster security level: ").append(securityLevelName(keymasterSecurityLevel))
                .append("\nAttestation challenge: ").append(new String(attestationChallenge, StandardCharsets.UTF_8))
                .append("\nUnique id: ").append(Hex.toHexString(uniqueId))
                .append("\n\nSoftware enforced:");
        // The software list comes before the TEE list, and each entry goes on its own line under
        // its heading; an empty list leaves only the heading.
        appendAuthorizationList(text, softwareEnforced);
        text.append("\n\nTEE enforced:");
        appendAuthorizationList(text, teeEnforced);
        return text.toString();
    }

    /**
     * Levels 0, 1 and 2 have names; any other value is shown with its number, so 5 gives "Unknown
     * (5)".
     */
    private static String securityLevelName(int securityLevel) {
        switch (securityLevel) {
            case 0:
                return "Software";
            case 1:
                return "TrustedEnvironment";
            case 2:
                return "StrongBox";
            default:
                return "Unknown (" + securityLevel + ")";
        }
    }

    /**
     * Each entry of an AuthorizationList is an explicitly tagged value whose tag number says what
     * it is.
     */
    private static void appendAuthorizationList(StringBuilder text, ASN1Sequence list) {
        // Every entry must be a tagged object, otherwise ASN1TaggedObject.getInstance throws and
        // toString fails.
        for (ASN1Encodable entry : list) {
            ASN1TaggedObject tagged = ASN1TaggedObject.getInstance(entry);
            ASN1Encodable value = tagged.getExplicitBaseObject();
            text.append('\n').append(tagName(tagged.getTagNo())).append(": ");
            // A NULL value marks a flag that is set, so tag 503 holding NULL prints
            // "noAuthRequired: true".
            if (value instanceof ASN1Null) {
                text.append("true");
            } else if (value instanceof ASN1OctetString) {
                // Octet strings print as hex; any other value uses BouncyCastle's own text, so
                // INTEGER 256 prints "256" and a SET holding INTEGER 4 prints "[4]".
                text.append(Hex.toHexString(((ASN1OctetString) value).getOctets()));
            } else {
                text.append(value);
            }
        }
    }

    /**
     * Tags without a case print as their number, so tag 600 gives "600: ...".
     */
    private static String tagName(int tag) {
        switch (tag) {
            case 1:
                return "purpose";
            case 2:
                return "algorithm";
            case 3:
                return "keySize";
            case 5:
                return "digest";
            case 10:
                return "ecCurve";
            case 503:
                return "noAuthRequired";
            case 504:
                return "userAuthType";
            case 505:
                return "authTimeout";
            case 507:
                return "trustedUserPresenceRequired";
            case 508:
                return "trustedConfirmationRequired";
            case 701:
                return "creationDateTime";
            case 702:
                return "origin";
            case 704:
                return "rootOfTrust";
            case 705:
                return "osVersion";
            case 706:
                return "osPatchLevel";
            case 709:
                return "attestationApplicationId";
            default:
                return String.valueOf(tag);
        }
    }
}
