/*
 * The KeyPairGenerator stores each pair, with its spec and chain, under the spec's alias in a map
 * that the KeyStore and KeyFactory services read. Unlike the Android Keystore, keys live only in
 * this provider instance's memory as ordinary software keys, and a Signature on them works without
 * any user authentication.
 */
package at.prilara.biometrics.stubs;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.security.keystore.StrongBoxUnavailableException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Stand-in for the phone's Android Keystore, which Robolectric lacks: a JCA provider named
 * "AndroidKeyStore" that keeps EC P-256 key pairs in memory, in software, with only what the app
 * calls (KeyStore, KeyPairGenerator "EC", KeyFactory "EC" for KeyInfo). Keys are made and used
 * by the next provider in java.security.Security; like a phone without secure hardware it has no
 * StrongBox, and it does not check user authentication before a signature. A key made with an
 * attestation challenge gets the chain [leaf, root]: the leaf carries the Android key attestation
 * extension, signed by a root key that this provider makes when it is created.
 */
public final class AndroidKeyStoreStandIn extends Provider {

    private static final ASN1ObjectIdentifier KEY_DESCRIPTION_OID =
            new ASN1ObjectIdentifier("1.3.6.1.4.1.11129.2.1.17");
    private static final String[] KEYMASTER_DIGESTS =
            {"NONE", "MD5", "SHA-1", "SHA-224", "SHA-256", "SHA-384", "SHA-512"};

    private static final class Entry {
        final KeyGenParameterSpec spec;
        final KeyPair pair;
        final Certificate[] chain;

        Entry(KeyGenParameterSpec spec, KeyPair pair, Certificate[] chain) {
            this.spec = spec;
            this.pair = pair;
            this.chain = chain;
        }
    }

    private final Map<String, Entry> entries = Collections.synchronizedMap(new HashMap<>());
    private final KeyPair rootKey;
    private final X509Certificate rootCertificate;

    public AndroidKeyStoreStandIn() throws GeneralSecurityException {
        super("AndroidKeyStore", "1.0", "Stand-in for the Android Keystore");
        putService(new StandInService("KeyStore", "AndroidKeyStore"));
        putService(new StandInService("KeyPairGenerator", "EC"));
        putService(new StandInService("KeyFactory", "EC"));
        rootKey = newKeyPair();
        X500Principal root = new X500Principal("CN=Android Keystore stand-in root");
        rootCertificate = certificate(new JcaX509v3CertificateBuilder(root, BigInteger.ONE,
                new Date(), new Date(System.currentTimeMillis() + 365L * 24 * 3600 * 1000), root,
                rootKey.getPublic()), rootKey.getPrivate());
    }

    private final class StandInService extends Service {
        StandInService(String type, String algorithm) {
            super(AndroidKeyStoreStandIn.this, type, algorithm, StandInService.class.getName(), null, null);
        }

        @Override
        public Object newInstance(Object constructorParameter) {
            switch (getType()) {
                case "KeyStore":
                    return new StandInKeyStore();
                case "KeyPairGenerator":
                    return new StandInKeyPairGenerator();
                default:
                    return new StandInKeyFactory();
            }
        }
    }

    /** A P-256 pair from the first other provider that makes EC keys. */
    private KeyPair newKeyPair() throws GeneralSecurityException {
        for (Provider provider : Security.getProviders()) {
            if (provider != this && provider.getService("KeyPairGenerator", "EC") != null) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", provider);
                generator.initialize(new ECGenParameterSpec("secp256r1"));
                return generator.generateKeyPair();
            }
        }
        throw new ProviderException("No other provider makes EC keys");
    }

    private static X509Certificate certificate(X509v3CertificateBuilder builder, PrivateKey signer)
            throws GeneralSecurityException {
        try {
            return new JcaX509CertificateConverter().getCertificate(
                    builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(signer)));
        } catch (OperatorCreationException e) {
            throw new GeneralSecurityException(e);
        }
    }

    private Certificate[] chain(KeyGenParameterSpec spec, KeyPair pair)
            throws GeneralSecurityException {
        byte[] challenge = spec.getAttestationChallenge();
        X500Principal subject = spec.getCertificateSubject();
        X500Principal issuer = challenge == null ? subject : rootCertificate.getSubjectX500Principal();
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer,
                spec.getCertificateSerialNumber(), spec.getCertificateNotBefore(),
                spec.getCertificateNotAfter(), subject, pair.getPublic());
        if (challenge == null) {
            return new Certificate[]{certificate(builder, pair.getPrivate())};
        }
        try {
            builder.addExtension(KEY_DESCRIPTION_OID, false, keyDescription(spec, challenge));
        } catch (IOException e) {
            throw new GeneralSecurityException(e);
        }
        // The leaf is signed by a root made for this provider instance, giving two certificates;
        // on a device the attestation chain is signed by the device's attestation key instead.
        return new Certificate[]{certificate(builder, rootKey.getPrivate()), rootCertificate};
    }

    /** The KeyDescription sequence of Android's key attestation, at security level Software. */
    private static DERSequence keyDescription(KeyGenParameterSpec spec, byte[] challenge) {
        ASN1EncodableVector purposes = new ASN1EncodableVector();
        for (int bit = 0; bit < 4; bit++) {
            // KeyProperties.PURPOSE_ENCRYPT, _DECRYPT, _SIGN, _VERIFY are the bits of keymaster's 0 to 3.
            if ((spec.getPurposes() & (1 << bit)) != 0) {
                purposes.add(new ASN1Integer(bit));
            }
        }
        ASN1EncodableVector digests = new ASN1EncodableVector();
        for (String digest : spec.getDigests()) {
            digests.add(new ASN1Integer(Arrays.asList(KEYMASTER_DIGESTS).indexOf(digest)));
        }
        ASN1EncodableVector list = new ASN1EncodableVector();
        add(list, 1, new DERSet(purposes));
        add(list, 2, new ASN1Integer(3)); // EC
        add(list, 3, new ASN1Integer(256));
        add(list, 5, new DERSet(digests));
        add(list, 10, new ASN1Integer(1)); // P-256
        if (!spec.isUserAuthenticationRequired()) {
            add(list, 503, DERNull.INSTANCE);
        } else {
            add(list, 504, new ASN1Integer(spec.getUserAuthenticationType()));
            if (spec.getUserAuthenticationValidityDurationSeconds() > 0) {
                add(list, 505, new ASN1Integer(spec.getUserAuthenticationValidityDurationSeconds()));
            }
        }
        if (spec.isUserPresenceRequired()) {
            add(list, 507, DERNull.INSTANCE);
        }
        if (spec.isUserConfirmationRequired()) {
            add(list, 508, DERNull.INSTANCE);
        }
        add(list, 701, new ASN1Integer(System.currentTimeMillis()));
        ASN1Enumerated software = new ASN1Enumerated(0);
        // Versions are fixed at 100, both levels are Software, the unique id is empty and every
        // tag goes into softwareEnforced, leaving teeEnforced empty, whatever the device would
        // report.
        return new DERSequence(new ASN1Encodable[]{new ASN1Integer(100), software,
                new ASN1Integer(100), software, new DEROctetString(challenge),
                new DEROctetString(new byte[0]), new DERSequence(list), new DERSequence()});
    }

    private static void add(ASN1EncodableVector list, int tag, ASN1Encodable value) {
        list.add(new DERTaggedObject(true, tag, value));
    }

    private final class StandInKeyPairGenerator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("Initialise with a KeyGenParameterSpec");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("Only KeyGenParameterSpec is supported");
            }
            spec = (KeyGenParameterSpec) params;
        }

        @Override
        public KeyPair generateKeyPair() {
            if (spec.isStrongBoxBacked()) {
                throw new StrongBoxUnavailableException("This device has no StrongBox");
            }
            try {
                KeyPair pair = newKeyPair();
                entries.put(spec.getKeystoreAlias(), new Entry(spec, pair, chain(spec, pair)));
                return pair;
            } catch (GeneralSecurityException e) {
                throw new ProviderException("Failed to generate key pair", e);
            }
        }
    }

    private final class StandInKeyStore extends KeyStoreSpi {
        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            Entry entry = entries.get(alias);
            return entry == null ? null : entry.pair.getPrivate();
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Entry entry = entries.get(alias);
            return entry == null ? null : entry.chain.clone();
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Entry entry = entries.get(alias);
            return entry == null ? null : entry.chain[0];
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            // This method and every one below it in this class throw, whereas the Android Keystore
            // supports them, so code that lists, deletes or checks aliases fails here.
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineDeleteEntry(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Enumeration<String> engineAliases() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int engineSize() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Gives a KeyInfo for a kept key. Other requests are refused, so that KeyFactory.getInstance("EC")
     * passes them on to the next provider.
     */
    private final class StandInKeyFactory extends KeyFactorySpi {
        @Override
        @SuppressWarnings("unchecked")
        protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec)
                throws InvalidKeySpecException {
            if (keySpec == KeyInfo.class) {
                synchronized (entries) {
                    for (Map.Entry<String, Entry> kept : entries.entrySet()) {
                        if (kept.getValue().pair.getPrivate().equals(key)) {
                            return (T) keyInfo(kept.getKey(), kept.getValue().spec);
                        }
                    }
                }
            }
            throw new InvalidKeySpecException("Only KeyInfo of a key in this keystore");
        }

        @Override
        protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
            throw new InvalidKeySpecException("Not a key of this keystore");
        }

        @Override
        protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
            throw new InvalidKeySpecException("Not a key of this keystore");
        }

        @Override
        protected Key engineTranslateKey(Key key) throws InvalidKeyException {
            throw new InvalidKeyException("Not a key of this keystore");
        }
    }

    private static KeyInfo keyInfo(String alias, KeyGenParameterSpec spec) {
        // Size 256, origin generated, not inside secure hardware, no secure-hardware enforcement
        // of user authentication and security level Software are fixed here, whatever the spec
        // asks for; on Android they reflect the stored key.
        return new KeyInfo(alias, false, KeyProperties.ORIGIN_GENERATED, 256,
                spec.getKeyValidityStart(), spec.getKeyValidityForOriginationEnd(),
                spec.getKeyValidityForConsumptionEnd(), spec.getPurposes(),
                spec.getEncryptionPaddings(), spec.getSignaturePaddings(), spec.getDigests(),
                spec.getBlockModes(), spec.isUserAuthenticationRequired(),
                spec.getUserAuthenticationValidityDurationSeconds(),
                spec.getUserAuthenticationType(), false,
                spec.isUserAuthenticationValidWhileOnBody(), spec.isUnlockedDeviceRequired(),
                spec.isUserPresenceRequired(), spec.isInvalidatedByBiometricEnrollment(),
                spec.isUserConfirmationRequired(), KeyProperties.SECURITY_LEVEL_SOFTWARE,
                KeyProperties.UNRESTRICTED_USAGE_COUNT);
    }
}
