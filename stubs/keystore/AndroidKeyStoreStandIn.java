/*
 * Stand-in for the device's Android Keystore (the "AndroidKeyStore" security provider), which the
 * JVM that hosts the app here does not have. A device is not rebuilt: this keeps keys in memory for
 * the life of the process, so that SecurePrefs and NoteDeviceKey can make and use their keys. The
 * host (the start class and the tests) installs it with install(); the app never does.
 */
package keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreStandIn extends Provider {
    private static final Map<String, Object[]> ENTRIES = new ConcurrentHashMap<>();

    private AndroidKeyStoreStandIn() {
        super("AndroidKeyStore", "1.0", "In-memory stand-in for the device keystore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", Aes.class.getName());
        put("KeyPairGenerator.EC", Ec.class.getName());
    }

    /**
     * Tests run in Robolectric sandboxes, each loading Android's classes (KeyGenParameterSpec among them)
     * anew: the provider installed is the one of the sandbox that installs it.
     */
    public static synchronized void install() {
        if (Security.getProvider("AndroidKeyStore") instanceof AndroidKeyStoreStandIn) return;
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreStandIn());
    }

    /** Keys by alias: [key, public key or null]. */
    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) {
            Object[] entry = ENTRIES.get(alias);
            return entry == null ? null : (Key) entry[0];
        }
        @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            Object[] entry = ENTRIES.get(alias);
            if (entry == null) return null;
            if (entry[0] instanceof SecretKey secret) return new KeyStore.SecretKeyEntry(secret);
            return new KeyStore.PrivateKeyEntry((PrivateKey) entry[0], new Certificate[]{engineGetCertificate(alias)});
        }
        @Override public Certificate[] engineGetCertificateChain(String alias) {
            Certificate certificate = engineGetCertificate(alias);
            return certificate == null ? null : new Certificate[]{certificate};
        }
        @Override public Certificate engineGetCertificate(String alias) {
            Object[] entry = ENTRIES.get(alias);
            return entry == null || entry[1] == null ? null : new PublicKeyCertificate((PublicKey) entry[1]);
        }
        /**
         * Gives the time of each call, not the time the key was made, which is what the device
         * keystore reports.
         */
        @Override public Date engineGetCreationDate(String alias) { return ENTRIES.containsKey(alias) ? new Date() : null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            ENTRIES.put(alias, new Object[]{key, chain == null || chain.length == 0 ? null : chain[0].getPublicKey()});
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { ENTRIES.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(ENTRIES.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return ENTRIES.containsKey(alias); }
        @Override public int engineSize() { return ENTRIES.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return ENTRIES.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(java.io.OutputStream stream, char[] password) {}
        @Override public void engineLoad(java.io.InputStream stream, char[] password) {}
    }

    public static final class Aes extends KeyGeneratorSpi {
        private String alias;
        private final SecureRandom random = new SecureRandom();

        @Override protected void engineInit(SecureRandom random) { throw new IllegalStateException("a KeyGenParameterSpec is required"); }
        @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(spec instanceof KeyGenParameterSpec keySpec)) throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            // Only the alias is read from the spec. Key size, purposes, block modes and
            // user-authentication demands are all ignored here, while the device keystore enforces
            // them.
            alias = keySpec.getKeystoreAlias();
        }
        @Override protected void engineInit(int keySize, SecureRandom random) { throw new IllegalStateException("a KeyGenParameterSpec is required"); }
        @Override protected SecretKey engineGenerateKey() {
            // The key is always 256 bits, whatever size the spec asks for. Because it is a
            // SecretKeySpec, its getEncoded gives the raw bytes, whereas a device keystore key
            // never yields its material.
            byte[] bytes = new byte[32];
            random.nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, "AES");
            ENTRIES.put(alias, new Object[]{key, null});
            return key;
        }
    }

    public static final class Ec extends KeyPairGeneratorSpi {
        private String alias;
        private AlgorithmParameterSpec curve;

        @Override public void initialize(int keySize, SecureRandom random) { throw new IllegalStateException("a KeyGenParameterSpec is required"); }
        @Override public void initialize(AlgorithmParameterSpec spec, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(spec instanceof KeyGenParameterSpec keySpec)) throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            alias = keySpec.getKeystoreAlias();
            curve = keySpec.getAlgorithmParameterSpec();
        }
        @Override public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                generator.initialize(curve);
                KeyPair pair = generator.generateKeyPair();
                ENTRIES.put(alias, new Object[]{pair.getPrivate(), pair.getPublic()});
                return pair;
            } catch (Exception error) {
                throw new IllegalStateException(error);
            }
        }
    }

    /** The public half of a key pair, as the keystore hands it out. */
    private static final class PublicKeyCertificate extends Certificate {
        private final PublicKey key;

        PublicKeyCertificate(PublicKey key) { super("X.509"); this.key = key; }
        /**
         * Unlike the device keystore's X.509 certificate, getEncoded here gives the public key's
         * encoding instead of a certificate's, and verify checks nothing.
         */
        @Override public byte[] getEncoded() { return key.getEncoded(); }
        @Override public void verify(PublicKey key) {}
        @Override public void verify(PublicKey key, String sigProvider) {}
        @Override public String toString() { return "certificate of " + key.getAlgorithm() + " key"; }
        @Override public PublicKey getPublicKey() { return key; }
    }
}
