/*
 * Produces a CMS enveloped message as a pull stream. The constructor makes a random content key
 * and IV, wraps the key for every recipient certificate through CryptoProvider.wrapKey, encodes
 * the message, splits the encoding at its content offset and sets up the symmetric cipher. Reads
 * then walk a state machine in fillBuffer: state 0 returns the encoded bytes before the content,
 * and state 1 encrypts the source in 64 KB reads, emitting each ciphertext chunk as its own octet
 * string. State 2 writes any GCM tag into the remaining encoding and returns it, and state 3 ends
 * the stream. read, read(byte[],int,int) and available share the buffer cursor p and fill count l.
 */
package CyroLor;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * <p>
 * Class that streams CMS data by a middle-ware InputStream.
 * </p>
 *
 *
 */
public class CmsEncryptingStream
    extends InputStream
{

    /**
     * Created at the end of the constructor; fillBuffer feeds data through it in state 1 and, when
     * it is a GcmCipher, reads its tag in state 2.
     */
    private CipherEngine cipher = null;
    private EventLogger logger = null;
    private InputStream source = null;
    /**
     * Current output chunk; only bytes from p up to l are valid, and each refill replaces the
     * whole array.
     */
    private byte[] buf = null;
    /**
     * This holds bytes kept back from the previous read; it starts with the leading text and is
     * fed to the cipher ahead of the source data.
     */
    private byte[] heldBack = new byte[0];
    /**
     * Read cursor into buf; p >= l means the chunk is used up and the next read calls fillBuffer.
     */
    private int p = 0;
    /**
     * Number of valid bytes in buf; a refill that leaves it at 0 is read as end of stream.
     */
    private int l = 0;
    /**
     * Encoded message bytes before contentOffset, emitted by state 0.
     */
    private byte[] content = null;
    /**
     * Encoded message bytes from contentOffset to the end, emitted by state 2 after any GCM tag
     * has been written into them.
     */
    private byte[] fullbuf = null;
    /**
     * Output stage: 0 leading encoding, 1 encrypted content, 2 trailing encoding, 3 finished;
     * fillBuffer only moves it forward.
     */
    private int state = 0;
    private String leadingText = "";
    /**
     * True for the three OIDs that are later mapped to aes-gcm; it switches the IV length, content
     * type, payload class, algorithm parameters and cipher setup.
     */
    private boolean useGcm = false;

    /**
     * @param source The source input stream to read
     * @param leadingText Text whose bytes are encrypted ahead of the source data.
     * @param recipients The recipient certificates.
     */
    CmsEncryptingStream(InputStream source, String leadingText, Vector recipients,
            int recipientCount, String alg, int keySize, boolean encrypt,
            String oaepDigest, String oaepMgf, String oaepLabel, int schemaVersion, EventLogger logger)
    {
        this.source = source;
        this.leadingText = leadingText;
        this.logger = logger;

        useGcm = ByteUtil.matchesOid(alg, "2.16.840.1.101.3.4.1.6") ||
            ByteUtil.matchesOid(alg, "2.16.840.1.101.3.4.1.26") ||
            ByteUtil.matchesOid(alg, "2.16.840.1.101.3.4.1.46");

        // For each certificate, create the info we need to fill the recipient
        // section.
        CertificateInfo[] ki = new CertificateInfo[recipientCount];
        // Index-aligned with ki: entry i holds recipient i's public key node, which the wrapping
        // loop reads.
        ParseNode[] DerPublicKeys = new ParseNode[recipientCount];
        int iCert;
        for (iCert=0 ; iCert<recipientCount ; iCert++)
        {
            // Recipients are checked in order, so the first null entry aborts with its 1-based
            // position; the third certificate being null gives "Certificate 3 was null.".
            if (recipients.get(iCert) == null)
                throw new CmsException(10202,
                    "Certificate " + (iCert+1) + " was null.");
            ki[iCert] = new CertificateInfo();
            ki[iCert].decode(((Cert)recipients.get(iCert)).getEncoded());

            // Obtain the public key of the recipient
            if (ki[iCert].tbs.publicKeyInfo.algorithm.oid.value.equalsIgnoreCase("1.2.840.10040.4.1"))
                throw new CmsException(10199, "The encryption certificate is a DSA certificate and cannot be used for encryption. Please specify an RSA certificate.");

            DerPublicKeys[iCert] = ki[iCert].tbs.publicKeyInfo.publicKey;
        }

        // Create an IV of the required length for the selected encryption
        // algorithm.
        byte[] iv = new byte[alg.startsWith("2.16.840.1.101.3.4.1") ? 16 : 8];
        if (useGcm)
            iv = new byte[12];

        // Create and encrypt an encryption key using the public key of each
        // recipient so that each recipient can use their own private key to
        // unlock the encryption key and hence the data.
        byte[][] encryptedKey = new byte[recipientCount][];

        // Fixed key sizes for 3DES, DES and RC4.
        if (        alg.equals("1.2.840.113549.3.7"))
            keySize = 192;
        else if (   alg.equals("1.3.14.3.2.7"))
            keySize = 64;
        else if (   alg.equals("1.2.840.113549.3.4"))
            keySize = 128;

        // After the fixed sizes above, the size must be whole bytes: 256 gives a 32-byte key,
        // while 100 is rejected before any key material is made.
        if (keySize%8 != 0)
            throw new CmsException(10194,
                "Illegal encryption key size.");

        byte[] key = new byte[keySize/8];

        // Create a random IV and key, different every time.
        RandomGenerator rand;
        rand = new RandomGenerator();
        // The single key made here is wrapped for every recipient and also used for the content
        // cipher.
        rand.nextBytes(iv);
        rand.nextBytes(key);

        int iRecip;

        // Starts as the configured default and becomes the tagged oaepLabel when OAEP is
        // requested; the final value is used for wrapping and is also written into the OAEP
        // parameters.
        byte[] rsaOaepLabelBytes = CryptoConfig.defaultOaepLabel;

        for (iRecip=0 ; iRecip<recipientCount ; iRecip++)
        {
            Object recipientKey = null;
            // EC certificates take the curve OID from the algorithm parameters; any other key is
            // treated as RSA and cast to RsaKeyNode.
            if (CertUtil.getKeyAlgorithm(ki[iRecip].tbs.publicKeyInfo).equals("ECC"))
            {
                // Curve from the algorithm parameters, point from the public key.
                EcPublicKey ecKey = new EcPublicKey();
                ecKey.setCurve(((ObjectIdentifier)ki[iRecip].tbs.publicKeyInfo.algorithm.parameters).value);
                ecKey.setPoint(DerPublicKeys[iRecip].data);
                recipientKey =  ecKey;
            }
            else
            {
                RsaPublicKey keyspec = new RsaPublicKey();
                keyspec.modulus = ((RsaKeyNode)DerPublicKeys[iRecip]).modulus.data;
                keyspec.exponent = ((RsaKeyNode)DerPublicKeys[iRecip]).exponent.data;
                recipientKey =  keyspec;
            }

            try
            {
                // The label is applied only when encrypt is true and oaepLabel is non-empty, and
                // encodeTagged wraps it with tag 8 before use.
                if (encrypt && !ByteUtil.isNullOrEmpty(oaepLabel))
                {
                    logEvent(logger, 2,
                        "OAEPParams: "+oaepLabel, "ENCRYPT");
                    rsaOaepLabelBytes =
                        ByteUtil.encodeTagged(8,
                            ByteUtil.toBytes(oaepLabel));
                }

                // These defaults overwrite the parameters themselves, so they hold for later
                // recipients and for the OAEP parameters built in the next loop: no digest gives
                // sha1, and no mask digest reuses the digest.
                if (ByteUtil.isNullOrEmpty(oaepDigest))
                    oaepDigest = "sha1";

                if (ByteUtil.isNullOrEmpty(oaepMgf))
                    oaepMgf = oaepDigest;

                // Any CryptoException from wrapping aborts construction with error 10220, keeping
                // the cause.
                encryptedKey[iRecip] = CryptoProvider.wrapKey(
                    recipientKey, key, encrypt, rsaOaepLabelBytes, oaepDigest, oaepMgf);
            }
            catch (CryptoException ex)
            {
                throw new CmsException(
                    ex, 10220, "Unable to encrypt data");
            }
        }

        ContentInfo msg = new ContentInfo();
        // With GCM the content type differs, and the payload becomes an AuthEnvelopedPayload,
        // which the GCM branches below cast back to.
        msg.contentType.value = (useGcm) ? "1.2.840.113549.1.9.16.1.23" : "1.2.840.113549.1.7.3";

        PayloadCodec data = (useGcm) ? new AuthEnvelopedPayload(): new PayloadCodec();
        data.header.value = 0;

        // Recipients are identified by subject key identifier instead of
        // issuer and serial number.
        boolean useSubjectKeyId = schemaVersion != 0;

        for (iRecip=0 ; iRecip<recipientCount ; iRecip++)
        {
            logEvent(logger, 1,
                "Encrypting with certificate: \"" +
                CertUtil.formatName(((Cert)recipients.get(iRecip)).getSubject()) + "\"",
                "ENCRYPT");
            RecipientInfo pri = new RecipientInfo();
            // Index i of encryptedKey pairs with recipient i because both loops cover the same
            // range.
            pri.encryptedKey.data = encryptedKey[iRecip];

            if (!useSubjectKeyId)
            {
                // Type 0 carries issuer and serial number; the der and number fields are set
                // explicitly as well as the node references.
                pri.type.value = 0;
                pri.issuerAndSerial.issuer = ki[iRecip].tbs.issuer;
                pri.issuerAndSerial.issuer.der = ki[iRecip].tbs.issuer.der;
                pri.issuerAndSerial.serialNumber = ki[iRecip].tbs.serialNumber;
                pri.issuerAndSerial.serialNumber.number = ki[iRecip].tbs.serialNumber.data;
            }
            else
            {
                pri.type.value = 2;
                pri.subjectKeyId.data = ((Cert)recipients.get(iRecip)).getSubjectKeyIdentifier();
            }

            // Without OAEP the algorithm gets a NullNode parameter. With OAEP that is replaced by
            // parameters naming the digest, the mask digest and the label bytes used when
            // wrapping.
            pri.keyEncryptionAlgorithm.oid.value = encrypt ? "1.2.840.113549.1.1.7" : "1.2.840.113549.1.1.1";
            pri.keyEncryptionAlgorithm.parameters = new NullNode();
            if (encrypt)
            {
                OaepParameters prm = new OaepParameters();
                prm.hashAlgorithm = new AlgorithmIdentifier();
                prm.hashAlgorithm.oid.value = DigestOids.toOid(oaepDigest);
                prm.maskGenAlgorithm = new MaskGenAlgorithm();
                if (ByteUtil.isNullOrEmpty(oaepMgf))
                    oaepMgf = oaepDigest;
                prm.maskGenAlgorithm.digestAlgorithm.oid.value = DigestOids.toOid(oaepMgf);
                prm.sourceAlgorithm = new AlgorithmIdentifier();
                prm.sourceAlgorithm.oid.value = "1.2.840.113549.1.1.9";
                OctetString prmBlb = new OctetString();
                prmBlb.data = rsaOaepLabelBytes;
                prm.sourceAlgorithm.parameters = prmBlb;
                pri.keyEncryptionAlgorithm.parameters = prm;
            }

            data.body.add(pri);
        }

        data.trailer.contentType.value = "1.2.840.113549.1.7.1";
        data.trailer.algorithm.oid.value = alg; // encryption oid.

        ParseNode algorithmParams = null;

        // RC2 stores the IV together with the key size in bits, GCM stores the 12-byte nonce with
        // a 16-byte tag length, and every other algorithm stores the IV as an octet string.
        if (alg.equals("1.2.840.113549.3.2"))
        {
            Rc2Parameters rc2Params = new Rc2Parameters();
            rc2Params.iv.data = iv;
            rc2Params.setKeyBits(keySize);
            algorithmParams = rc2Params;
        }
        else
        {
            if (useGcm)
            {
                GcmParameters gcm = new GcmParameters();
                gcm.nonce.data = iv;

                // 16 byte authentication tag
                gcm.tagLength.value = 16;
                
                algorithmParams = gcm;
            }
            else
            {
                algorithmParams = new OctetString(iv);
            }
        }

        // For this OID the parameters are marked absent, so the algorithmParams built above are
        // not written.
        if (alg.equals("1.2.840.113549.3.4"))
        {
            data.trailer.algorithm.parameters.setPresent(false);
        }
        else
            data.trailer.algorithm.parameters = algorithmParams;

        if (useGcm)
        {
            AuthEnvelopedPayload gcmData = (AuthEnvelopedPayload)data;
            // The content type and current-time attributes must be in place before the message is
            // encoded, because the same attributes are encoded again below for the GCM cipher.
            gcmData.authAttributes.setIncluded(true);

            {
                // Content type attribute
                Attribute pkcs9AttrType = new Attribute();
                pkcs9AttrType.type.value = "1.2.840.113549.1.9.3";
                ObjectIdentifier pkcs9AttrValue = new ObjectIdentifier();
                pkcs9AttrValue.value = "1.2.840.113549.1.7.1";
                pkcs9AttrType.values.add(pkcs9AttrValue);

                gcmData.authAttributes.add(pkcs9AttrType);
            }

            {
                // Signing time attribute
                Attribute pkcs9AttrType = new Attribute();
                pkcs9AttrType.type.value = "1.2.840.113549.1.9.5";
                UtcTime pkcs9AttrValue = new UtcTime();
                pkcs9AttrValue.setCurrentTime();
                pkcs9AttrType.values.add(pkcs9AttrValue);

                gcmData.authAttributes.add(pkcs9AttrType);
            }

            // Placeholder for the tag, filled in once the data is encrypted.
            gcmData.mac.data = new byte[16];
        }

        msg.content.value = data;

        CmsLogger.dump(logger, data, "ENCRYPT");

        // The message is encoded once here; content and fullbuf are the parts before and after
        // contentOffset, and the streamed ciphertext chunks go out between them.
        EncodedMessage encrypted = msg.encode();

        // Separate the encrypted content out of the message.
        content = ByteUtil.slice(encrypted.bytes, 0, encrypted.contentOffset);
        fullbuf = ByteUtil.slice(encrypted.bytes, encrypted.contentOffset, encrypted.bytes.length - encrypted.contentOffset);

        // FIPS mode admits only the three listed AES OIDs, the GCM OIDs, and 3DES when the
        // platform allows it; anything else fails here, after encoding but before any cipher is
        // built.
        if (    CryptoConfig.fipsMode &&
                !alg.equals("2.16.840.1.101.3.4.1.2")&&
                !alg.equals("2.16.840.1.101.3.4.1.22")&&
                !alg.equals("2.16.840.1.101.3.4.1.42")&&
                !useGcm &&
                !(alg.equals("1.2.840.113549.3.7") && Platform.allowsTripleDes()))
            throw new CmsException(
                10194,
                "FIPS unsupported encryption algorithm \"" + alg + "\".");

        try
        {
            CipherAlgorithm algorithm;

            // Each OID maps to a provider algorithm name; an OID with no mapping fails with 10194
            // unless it is a GCM OID.
            if (alg.equals("1.2.840.113549.3.7"))
            {
                algorithm = CryptoProvider.getAlgorithm("3des");
            }
            else if (alg.equals("1.2.840.113549.3.2"))
            {
                algorithm = CryptoProvider.getAlgorithm("rc2");
            }
            else if (alg.equals("1.3.14.3.2.7"))
            {
                algorithm = CryptoProvider.getAlgorithm("des");
            }
            else if (alg.equals("1.2.840.113549.3.4"))
            {
                algorithm = CryptoProvider.getAlgorithm("rc4");
            }
            else if (alg.equals("2.16.840.1.101.3.4.1.2")||alg.equals("2.16.840.1.101.3.4.1.22")||alg.equals("2.16.840.1.101.3.4.1.42"))
            {
                algorithm = CryptoProvider.getAlgorithm("aes");
            }
            else
            {
                if (useGcm)
                {
                    algorithm = CryptoProvider.getAlgorithm("aes-gcm");
                }
                else
                {
                    throw new CmsException(
                        10194,
                        "Unsupported encryption algorithm \"" + alg + "\".");
                }
            }
            logEvent(logger, 1,
                "Using encryption algorithm: \"" +
                OidNames.getName(alg) + "\"",
                "ENCRYPT");

            if (useGcm)
            {
                // The attributes are encoded on their own so that the encoding can be passed to
                // createAeadCipher.
                byte[] encodedPayload = ((AuthEnvelopedPayload)data).authAttributes.encode();
                
                // Authenticate the attributes with the SET tag (0x31) in place
                // of the context-specific tag (0xA1).
                if (encodedPayload[0] == -95)
                    encodedPayload[0] = 49;

                CryptoProvider.setMode(algorithm, 1);
                // 128 bits matches the 16-byte tagLength and the 16-byte mac placeholder that
                // fillBuffer overwrites in state 2.
                int tagLengthInBits = 128;
                ((GcmAlgorithm)algorithm).setTagLength(tagLengthInBits);
                cipher = ((GcmAlgorithm)algorithm).createAeadCipher(key, iv, encodedPayload);
            }
            else
            {
                CryptoProvider.setMode(algorithm, 2);
                cipher = algorithm.createCipher(key, iv);
            }
        }
        catch (CryptoException ex)
        {
            throw new CmsException(
                10220, "Unable to encrypt data");
        }
    }

    /**
     * {@inheritDoc}
     * @see java.io.InputStream#read()
     */
    @Override
    public int read() throws IOException
    {
        // Refills only when the chunk is used up; a refill that yields no bytes means every state
        // has been emitted, so -1 is returned.
        if (p >= l) {
            fillBuffer();
            if (l <= 0) {
                return -1;
            }
        }

        // Masked to 0-255 so that a byte such as 0xFF is returned as 255, not -1.
        return buf[p++] & 0xff;
    }

    /**
     * @inheritDoc
     */
    @Override
    public int read(byte[] b) throws IOException
    {
        return read(b, 0, b.length);
    }

    /**
     * @inheritDoc
     */
    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        // This loops until len bytes are copied or the stream ends; at the end it returns -1.
        int pos = 0;

        while (pos < len) {
            if (p >= l) {
                fillBuffer();
            }

            if (l <= 0) {
                break;
            }

            int glen = Math.min(len - pos, l - p);
            System.arraycopy(buf, p, b, off + pos, glen);

            pos += glen;
            p += glen;
        }

        // A call with len 0 returns 0, and -1 is returned only when bytes were asked for and none
        // were copied.
        return (pos == 0 && len > 0) ? -1 : pos;
    }

    /**
     * @inheritDoc
     */
    @Override
    public int available() throws IOException
    {
        // Counts unread bytes of the current chunk plus what the source reports; held-back bytes,
        // the trailing encoding and the cipher's final output are not included.
        int bufAvailable = l - p;
        int streamAvailable = source.available();
        int totalAvailable = bufAvailable + streamAvailable;

        return totalAvailable > 0 ? totalAvailable : 0;
    }

    /**
     * @inheritDoc
     */
    @Override
    public void close() throws IOException
    {
        source.close();
    }



    /**
     * Fills the local buffer with fresh data from the source
     *
     * @throws IOException if any problem reading/accessing the source
     */
    private void fillBuffer() throws IOException
    {
        // Cursor and count are reset first, so a state that adds nothing leaves l at 0, which both
        // read methods treat as end of stream.
        p = 0;
        l = 0;

        switch (state)
        {
        // Emit the leading part of the message
        case 0:
            buf = ByteUtil.copy(content);
            l = buf.length;
            // The next refill starts encrypting; leadingText bytes go into heldBack so the cipher
            // gets them before any source byte.
            state = 1;

            // the text is encrypted ahead of the source data
            if (leadingText.length() > 0)
                heldBack = ByteUtil.toBytes(leadingText);

            break;
        // Stream the data through the cipher
        case 1:

            // Each pass reads up to 65536 bytes minus the held-back count into the same array,
            // directly after the held-back bytes.
            buf = new byte[65536];
            byte[] buf2;
            int blockSize = this.cipher.getBlockSize();

            // Put the data held back from the last read in front of the new data.
            System.arraycopy(heldBack, 0, buf, 0, heldBack.length);
            // A count of zero or less is treated as the end of the source and leads to the final
            // cipher call in the else branch.
            l = source.read(buf, heldBack.length, buf.length - heldBack.length);

            if (l > 0)
            {
                // With block size 16, 16 held bytes plus 100 read gives 116; 116 % 16 = 4, so 4
                // bytes are held back and 112 are encrypted. An exact multiple such as 65536 holds
                // back a whole last block of 16 for doFinal.
                l += heldBack.length;

                // Hold back the trailing partial block (or the last full
                // block) for the final cipher call.
                int heldBackLength = l % blockSize;
                if (heldBackLength == 0)
                    heldBackLength = blockSize;

                l = l - heldBackLength;
                heldBack = ByteUtil.slice(buf, l, heldBackLength);
                
                // When everything read fits in the held-back part, nothing is emitted; the
                // recursive call reads again, so the caller does not get a count of 0, which would
                // mean end of stream.
                if (l == 0)
                {
                    // nothing to encrypt yet, read on.
                    fillBuffer();
                    break;
                }

                buf2 = new byte[l];
                try
                {
                    // l becomes the number of bytes update reports writing to buf2, which is the
                    // length framed below.
                    l = cipher.update(buf, 0, l, buf2, 0);
                }
                catch (Exception ex)
                {
                    throw new StreamException(
                        10220,
                        "Unknown crypto error: " + CmsException.describe(ex));
                }
                // The six extra bytes cover the largest header writeLength writes: the tag, one
                // length-of-length byte and up to four length bytes.
                buf = new byte[l + 6];
                int headerLength = writeLength(buf, l);
                System.arraycopy(buf2, 0, buf, headerLength, l);
                l += headerLength;
            }
            else
            {
                try
                {
                    // The held-back bytes are the cipher's final input; with an empty source and
                    // no leading text they are an empty array.
                    buf2 = cipher.doFinal(heldBack, 0, heldBack.length);
                }
                catch (Exception ex)
                {
                    throw new StreamException(10192,
                            "Could not decode message.");
                }

                buf = new byte[buf2.length + 6];
                int headerLength = writeLength(buf, buf2.length);
                System.arraycopy(buf2, 0, buf, headerLength, buf2.length);
                l = headerLength + buf2.length;

                // State 2 is reached only after doFinal, so a GCM tag exists when the trailing
                // encoding is emitted.
                state = 2;
                break;
            }
            break;
        // Emit the rest of the message
        case 2:

            if (cipher instanceof GcmCipher) {
                GcmCipher gcm = (GcmCipher)cipher;
            	
            	byte[] tag = gcm.getTag();

                // Find the empty 16 byte tag octet string and put the tag into it.
                byte[] next = {0x04, 0x10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                // The first match is used, and the tag is written two bytes past it, after the
                // found element's tag and length bytes.
                int w2 = ByteSearch.indexOf(fullbuf, next);

                System.arraycopy(
                        tag,
                        0,
                        fullbuf,
                        w2+2, tag.length);
            }

            buf = ByteUtil.copy(fullbuf);
            l = buf.length;

            // State 3 has no case, so the next refill leaves l at 0 and the stream ends.
            state = 3;

            logEvent(logger, 1,
                "Encryption complete", "INFO");

            break;
        }
    }







    /**
     * Writes a DER octet-string tag and length at the start of buffer and returns the header size.
     * Lengths under 128 take one byte: 100 gives 04 64 and returns 2. Longer lengths use 0x80 plus
     * the count of length bytes: 300 (0x012C) needs 2, giving 04 82 01 2C and returning 4.
     */
    private static int writeLength(byte[] buffer, int length)
    {
        int ret = 0;
        
        buffer[ret ++] = 0x04;
        if (length < 128)
        {
            buffer[ret ++] = (byte) length;
        }
        else
        {
            int extraBytes = 0;
            for (int idx = 0; idx < 4; ++ idx)
            {
                // extraBytes ends as one more than the index of the highest nonzero byte; for 300,
                // indexes 0 and 1 are nonzero, which gives 2.
                if ((length >>> (idx * 8)) != 0)
                    extraBytes = idx + 1;
            }
            
            buffer[ret ++] = (byte) (extraBytes | (1 << 7));
            
            for (int idx = extraBytes; idx > 0; -- idx)
            {
                buffer[ret ++] = (byte) ((length >>> (idx * 8 - 8)) & 0xFF);
            }
        }
        
        return ret;
    }

    /**
     * Logging wrapper - nullsafe.
     * @param message The message to log.
     */
    private static void logEvent(        EventLogger logger, int level,
            String message, String type)
    {
        // Nothing is logged when there is no logger, when level is above the logger's level, or
        // when logging is disabled.
        if (logger == null ||
                logger.getLevel() < level ||
                !logger.isEnabled())
            return;

        logger.log(level, message, type);
    }

}
