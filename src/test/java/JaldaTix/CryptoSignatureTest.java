/*
 * Checks that SignatureValueCalculator canonicalises the SignedInfo of a parsed document and signs
 * it with RSA, DSA or HMAC, using the JDK to verify or recompute each result over the expected
 * canonical text. sign builds the document, runs the calculator and decodes its Base64 output.
 * verify generates a fresh key pair, signs through sign and checks the bytes with a JDK Signature.
 * A last test has the JDK's XML signature API sign a document with inclusive canonicalisation and
 * expects the calculator to produce the same SignatureValue.
 */
package JaldaTix;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringReader;
import java.security.*;
import java.util.Base64;
import java.util.List;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.crypto.dsig.*;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

class CryptoSignatureTest
{
	static final String DS = "http://www.w3.org/2000/09/xmldsig#";
	static final String EXC = "http://www.w3.org/2001/10/xml-exc-c14n#";
	/**
	 * Expected canonical SignedInfo: double quotes, one space before each attribute, the ds
	 * namespace declared on the element itself, and start and end tags in place of the empty
	 * Reference.
	 */
	static final String SIGNED_INFO = "<ds:SignedInfo xmlns:ds=\"" + DS + "\" Id=\"a\"><ds:Reference URI=\"\"></ds:Reference></ds:SignedInfo>";

	static Document parse(String xml) throws Exception
	{
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		return f.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	static byte[] sign(String method, SigningKey key, byte[] secret, boolean prefixList) throws Exception
	{
		// The single quotes, extra spaces and unused x namespace on the root check that
		// canonicalisation normalises them and, without a prefix list, drops x.
		Document doc = parse("<r xmlns:ds='" + DS
			+ "' xmlns:x='urn:x'><ds:Signature><ds:SignedInfo   Id='a' ><ds:Reference URI=''/></ds:SignedInfo></ds:Signature></r>");
		SignatureValueCalculator c = new SignatureValueCalculator();
		c.setDocument(doc);
		TextHolder out = new TextHolder();
		// Exclusive canonicalisation under the ds namespace. RSA and DSA calls pass a signing key
		// with empty secret bytes; HMAC calls pass a null key and the secret.
		c.calculateSignatureValue(EXC, DS, prefixList, false, method, key, new KeyBytes(secret), out);
		// The calculator writes the signature as Base64 text, and decoding it gives the raw bytes
		// the JDK checks.
		return Base64.getDecoder().decode(out.get());
	}

	static void verify(String method, String keyType, int bits, String jdkName) throws Exception
	{
		KeyPairGenerator g = KeyPairGenerator.getInstance(keyType);
		g.initialize(bits);
		KeyPair pair = g.generateKeyPair();
		Signature s = Signature.getInstance(jdkName);
		s.initVerify(pair.getPublic());
		// The JDK verifies over the expected canonical bytes, so a pass proves both the canonical
		// form and the signature.
		s.update(ByteUtil.toBytes(SIGNED_INFO));
		assertTrue(s.verify(sign(method, new SigningKey(pair.getPrivate()), new byte[0], false)), method);
	}

	@Test
	void signedInfoSignatures() throws Exception
	{
		verify("RSA-SHA256", "RSA", 1024, "SHA256withRSA");
		verify("rsa-sha1", "RSA", 1024, "SHA1withRSA");
		// The DSA result is checked as raw r and s concatenated (P1363 format), not as a DER
		// sequence.
		verify("DSA-SHA1", "DSA", 1024, "SHA1withDSAinP1363Format");

		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(ByteUtil.toBytes("secret"), "HmacSHA1"));
		// With no signing key, the secret bytes alone key the MAC, and the result must equal the
		// JDK's HMAC-SHA1 over the same text.
		assertArrayEquals(mac.doFinal(ByteUtil.toBytes(SIGNED_INFO)), sign("HMAC-SHA1", null, ByteUtil.toBytes("secret"), false));
		// with every prefix in scope on the InclusiveNamespaces list the unused x namespace is kept
		assertArrayEquals(mac.doFinal(ByteUtil.toBytes(SIGNED_INFO.replace("Id=", "xmlns:x=\"urn:x\" Id="))),
			sign("HMAC-SHA1", null, ByteUtil.toBytes("secret"), true));

		// An unsupported method name fails with code 602, and the message names the method.
		MailException e = assertThrows(MailException.class, () -> sign("RSA-MD5", null, new byte[0], false));
		assertEquals(602, e.getCode());
		assertEquals("Signature algorithm 'RSA-MD5' is not supported.", e.getMessage());
	}

	@Test
	void inclusiveCanonicalisationSignsAsTheJdk() throws Exception
	{
		Document doc = parse("<r xmlns:x='urn:x'><a/></r>");
		XMLSignatureFactory x = XMLSignatureFactory.getInstance("DOM");
		// Reference URI "" with no transforms and no key info. Signing through DOMSignContext
		// appends the Signature under the root and fills in SignatureValue.
		SignedInfo si = x.newSignedInfo(x.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec)null),
			x.newSignatureMethod(SignatureMethod.HMAC_SHA1, null), List.of(x.newReference("", x.newDigestMethod(DigestMethod.SHA1, null))));
		x.newXMLSignature(si, null).sign(new DOMSignContext(new SecretKeySpec(ByteUtil.toBytes("secret"), "HmacSHA1"), doc.getDocumentElement()));
		SignatureValueCalculator c = new SignatureValueCalculator();
		c.setDocument(doc);
		TextHolder out = new TextHolder();
		// The calculator must find the SignedInfo the JDK inserted and, with inclusive
		// canonicalisation, produce the same Base64 value.
		c.calculateSignatureValue(CanonicalizationMethod.INCLUSIVE, DS, false, false, "HMAC-SHA1", null, new KeyBytes(ByteUtil.toBytes("secret")), out);
		assertEquals(doc.getElementsByTagNameNS(DS, "SignatureValue").item(0).getTextContent(), out.get());
	}
}
