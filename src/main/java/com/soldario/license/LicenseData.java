package com.soldario.license;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.Date;

/**
 * License data reader.<br />
 * Decrypts license data stored as a resource and validates it.<br />
 */
public final class LicenseData {

    /**
     * The creation time.
     */
    final private long creationTime;

    /**
     * The expiration time.
     */
    final private long expirationTime;

    /**
     * The licence type.
     */
    final private String licenceType;

    /**
     * The reserved.
     */
    final private String reserved;

    /**
     * The user name.
     */
    final private String userName;

    /**
     * @param bytes
     *            decrypted license data
     */
    private LicenseData(byte[] bytes) {
        ByteReader reader = new ByteReader(bytes);
        reader.skip(1);

        this.userName = reader.readString();

        this.creationTime = reader.readLong();

        this.expirationTime = reader.readLong();

        this.licenceType = reader.readString();
        this.reserved = reader.readString();
    }

    /**
     * Read BigInteger data from the resource stream.
     * 
     * @param owner
     *            the caller object
     * @param resourceName
     *            resource name
     * @return null if error occurred
     */
    private static byte[] loadBigIntegerResource(Class<?> owner, String resourceName) {
        String result = null;
        try {
            InputStream stream = owner.getResourceAsStream(resourceName);
            if (stream != null) {
                byte[] buffer = new byte[512];
                ByteArrayOutputStream s = new ByteArrayOutputStream();
                int readCounts = 0;

                while ((readCounts = stream.read(buffer)) > 0) {
                    s.write(buffer, 0, readCounts);

                }
                if (s.size() > 0) {
                    result = s.toString("US-ASCII");
                }
                stream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // convert string to big integer value
        if (!TextUtils.isEmpty(result)) {
            BigInteger value = new BigInteger(result, 10); // 10 -> decimal

            return value.toByteArray();
        }

        return null;
    }

    /**
     * Read binary data from the resource file and return it as byte array.
     * 
     * @param owner
     *            the owner
     * @param resource
     *            resource name to read
     * @return <code>null</code> if error occurred
     */
    private static byte[] loadRawResource(Class<?> owner, String resource) {
        byte[] result = null;

        try {
            InputStream stream = owner.getResourceAsStream(resource);
            if (stream != null) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream(128);
                byte[] data = new byte[128];

                int count = 0;
                while ((count = stream.read(data)) > 0) {
                    buffer.write(data, 0, count);
                }

                result = buffer.toByteArray();

                stream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * From package build license data instance.
     * 
     * @param owner
     *            the owner
     * @param rsaMessagePlain
     *            the rsa message plain
     * @param rsaMessageBigInt
     *            the rsa message big int
     * @param myPublicExponent
     *            the my public exponent
     * @param myPublicModulus
     *            the my public modulus
     * @return the license data
     */
    public static LicenseData fromPackage(Class<?> owner, String rsaMessagePlain, String rsaMessageBigInt,
            byte[] myPublicExponent, byte[] myPublicModulus) {

        // first, load encoded license data
        byte[] encryptedMessage = loadRawResource(owner, rsaMessagePlain);
        if (encryptedMessage == null) {
            encryptedMessage = loadBigIntegerResource(owner, rsaMessageBigInt);
        }

        // create license data instance
        return encryptedMessage != null ? // build object or return null
        new LicenseData(decryptResource(encryptedMessage, myPublicModulus, myPublicExponent)) : null;
    }

    /**
     * Decrypt resource block by block using raw RSA (modular exponentiation).
     * 
     * @param encryptedMessage
     *            the encrypted message
     * @param modulusBytes
     *            modulus bytes
     * @param exponentBytes
     *            exponent bytes
     * @return the decrypted data
     */
    private static byte[] decryptResource(byte[] encryptedMessage, byte[] modulusBytes, byte[] exponentBytes) {
        BigInteger bigIntegerExponent = new BigInteger(1, exponentBytes);
        BigInteger bigIntegerModulus = new BigInteger(1, modulusBytes);

        ByteArrayOutputStream s = new ByteArrayOutputStream(encryptedMessage.length);
        int bsize = (bigIntegerModulus.bitLength() + 7) / 8;

        for (int i = 0; i < encryptedMessage.length; i += bsize) {
            int realBSize = Math.min(encryptedMessage.length - i, bsize);
            byte[] buffer = new byte[realBSize];
            System.arraycopy(encryptedMessage, i, buffer, 0, realBSize);

            BigInteger messageBigInt = new BigInteger(1, buffer);
            BigInteger decryptedMessage = messageBigInt.modPow(bigIntegerExponent, bigIntegerModulus);

            byte[] decBytes = decryptedMessage.toByteArray();
            // skip leading zero (sign) byte of each decrypted block
            if (decBytes[0] == 0) {
                s.write(decBytes, 1, decBytes.length - 1);
            } else {
                s.write(decBytes, 0, decBytes.length);
            }
        }

        return s.toByteArray();
    }

    /**
     * Gets the creation date.
     * 
     * @return the creation date
     */
    public Date getCreationDate() {
        return new Date(this.creationTime);
    }

    /**
     * Gets the expiration date.
     * 
     * @return the expiration date
     */
    public Date getExpirationDate() {
        return new Date(this.expirationTime);
    }

    /**
     * Gets the licence type.
     * 
     * @return the licence type
     */
    public String getLicenceType() {
        return this.licenceType;
    }

    /**
     * Gets the reserved.
     * 
     * @return the reserved
     */
    public String getReserved() {
        return this.reserved;
    }

    /**
     * Gets the user name.
     * 
     * @return the user name
     */
    public String getUserName() {
        return this.userName;
    }

    /**
     * Checks if is empty.
     * 
     * @return true if any of field is empty
     */
    public boolean isEmpty() {
        return this.creationTime == 0 || this.expirationTime == 0 || this.userName == null || this.licenceType == null;
    }

    /**
     * Checks if is expired.
     * 
     * @return true, if is expired
     */
    public boolean isExpired() {
        long now = System.currentTimeMillis();

        // expired if we are beyond the expiration time
        // or before the creation time
        return this.expirationTime < now || now < this.creationTime;
    }

    /**
     * Checks for validity of the instance.<br/>
     * Create time and expiration times should be consistent, the license not expired, and user name and
     * licence type present in order to be considered as valid.
     * 
     * @return true, if is valid
     */
    public boolean isValid() {
        // creation is after we expired?
        if (this.creationTime > this.expirationTime) {
            return false;
        }

        // we are in the valid range
        if (isExpired()) {
            return false;
        }

        // check other fields
        if (this.userName == null) {
            return false;
        }

        // check other fields
        if (this.licenceType == null) {
            return false;
        }

        // all seems to be ok
        return true;
    }

    @Override
    public String toString() {
        return new StringBuilder().append(this.licenceType).append("; ").append(this.userName).append("; ")
                .append(this.reserved).toString();
    }

    /**
     * Byte reader.
     */
    final static class ByteReader {
        private final byte[] data;

        private int position;

        /**
         * initialize new instance based on binary data.
         * 
         * @param data
         *            binary data
         */
        public ByteReader(byte[] data) {
            this.data = data;
        }

        /**
         * Read string from binary data
         * 
         * <pre>
         *  algorithm:
         *  read 4 byte - string length(all string data)
         *  read ?bytes - string data
         * </pre>
         * 
         * @return null if error occurred
         */
        public final String readString() {
            String result = null;

            // read string length
            int valueLength = (this.data[this.position++] & 0xFF) << 24 | //
                    (this.data[this.position++] & 0xFF) << 16 | //
                    (this.data[this.position++] & 0xFF) << 8 | //
                    (this.data[this.position++] & 0xFF);

            // decode string data
            try {
                result = new String(this.data, this.position, valueLength, "US-ASCII");
                this.position += valueLength;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            return result;
        }

        /**
         * Skip a single byte; the argument is ignored.
         * 
         * @param value
         *            The value.
         */
        public final void skip(int value) {
            this.position++;
        }

        /**
         * read long value as 8 bytes
         * 
         * @return result value
         */
        public final long readLong() {
            // decode data to long
            return ((long) (this.data[this.position++] & 0xFF)) << 56 | //
                    ((long) (this.data[this.position++] & 0xFF)) << 48 | //
                    ((long) (this.data[this.position++] & 0xFF)) << 40 | //
                    ((long) (this.data[this.position++] & 0xFF)) << 32 | //
                    ((long) (this.data[this.position++] & 0xFF)) << 24 | //
                    ((long) (this.data[this.position++] & 0xFF)) << 16 | //
                    ((long) (this.data[this.position++] & 0xFF)) << 8 | //
                    ((long) (this.data[this.position++] & 0xFF));

        }
    }
}
