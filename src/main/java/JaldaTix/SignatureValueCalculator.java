/*
 * Computes an XML signature value. It canonicalizes the document's SignedInfo element, then signs
 * those bytes with RSA, DSA or HMAC chosen by signatureMethod. The Base64 result is stored in
 * signatureValue. An unsupported method throws a MailException before any signing is done.
 */
package JaldaTix;

class SignatureValueCalculator extends SignatureStep
{
  public void calculateSignatureValue(String algorithm, String namespace, boolean includePrefixes, boolean prefixList, String signatureMethod, SigningKey signingKey, KeyBytes keyInfo, TextHolder signatureValue)
  {
    TextHolder signedInfo = new TextHolder();

    // All three signers are created first, although only the one that matches signatureMethod is
    // used.
    RsaSigner rsa = new RsaSigner(null, new Object());
    DsaSigner dsa = new DsaSigner(null, new Object());
    HmacCalculator hmac = new HmacCalculator(null, new Object());

    Canonicalizer sca = new Canonicalizer();

    int signatureType = -1;

    log("Starting to calculate signature value.");
    log(format("Signature method: {0}", new Object[] { signatureMethod }));

    sca.setDocument(getDocument());
    // SignedInfo is looked up in the given namespace, and it is the canonical output, not the raw
    // XML, that gets signed.
    sca.selectElement(namespace, "SignedInfo", includePrefixes, prefixList, "");
    sca.canonicalize(algorithm, true);

    signedInfo.set(sca.getOutput());

    // RSA-SHA256 and RSA-SHA1 share the RSA path and differ only in the hash algorithm code
    // passed, 2 versus 0.
    if (namesEqual(signatureMethod, "RSA-SHA256"))
    {
      rsa.setHashAlgorithm(2);

      signatureType = 0;
    }
    else if (namesEqual(signatureMethod, "RSA-SHA1"))
    {
      rsa.setHashAlgorithm(0);

      signatureType = 0;
    }
    else if (namesEqual(signatureMethod, "DSA-SHA1"))
    {
      dsa.setHashAlgorithm(0);

      signatureType = 1;
    }
    else if (namesEqual(signatureMethod, "HMAC-SHA1"))
    {
      // No hash code is set on this path; the HMAC algorithm is set just before computing.
      signatureType = 2;
    }
    else {
      throw new MailException(602, format("Signature algorithm '{0}' is not supported.", new Object[] { signatureMethod }));
    }

    // The canonical text is converted to bytes once, and whichever signer runs uses those bytes.
    byte[] data = ByteUtil.toBytes(signedInfo.get());

    if (signatureType == 0)
    {
      rsa.setKey(signingKey);
      rsa.setData(data);
      rsa.sign();

      // The raw signature bytes are Base64-encoded and turned back into text for signatureValue.
      signatureValue.set(ByteUtil.fromBytes(ByteUtil.encodeBase64(rsa.getSignature(), false)));
    }
    else if (signatureType == 1)
    {
      dsa.setKey(signingKey);
      dsa.setData(data);
      dsa.sign();

      signatureValue.set(ByteUtil.fromBytes(ByteUtil.encodeBase64(dsa.getSignature(), false)));
    }
    else if (signatureType == 2)
    {
      // signingKey is not used for HMAC. The key comes from keyInfo and is set only when keyInfo is
      // non-empty.
      hmac.setHexOutput(false);
      hmac.setAlgorithm(11);
      hmac.setData(data);

      if (keyInfo.length() > 0) {
        hmac.setKey(keyInfo.getBytes());
      }
      hmac.compute();

      signatureValue.set(ByteUtil.fromBytes(ByteUtil.encodeBase64(hmac.getResult(), false)));
    }

    // The final Base64 value is logged in full.
    log(format("Signature value: {0}", new Object[] { signatureValue.get() }));
  }
}
