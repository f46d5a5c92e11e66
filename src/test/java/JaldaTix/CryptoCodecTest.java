/*
 * Checks DER encoding and decoding of a two-field sequence and of a set of such entries. The
 * helpers fill the fields, encode them into a DerBuffer and return the bytes. Each test then
 * compares the hex output, reads the bytes back into a fresh codec and checks the decoded fields.
 */
package JaldaTix;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.HexFormat;
import org.junit.jupiter.api.Test;

class CryptoCodecTest
{
	static final HexFormat HEX = HexFormat.of();

	/**
	 * Sets tag 6 with the raw hex bytes on the first field and tag 12 with the converted text on
	 * the second, so sequences and RDN entries get identical pairs.
	 */
	static void fields(Asn1Field oid, Asn1Field value, String type, String text)
	{
		oid.tag = 6;
		oid.value = HEX.parseHex(type);
		value.tag = 12;
		value.value = ByteUtil.toBytes(text);
	}

	static byte[] encode(Asn1Element e)
	{
		DerBuffer b = new DerBuffer();
		e.encode(b);
		return b.toByteArray();
	}

	@Test
	void sequenceEncodesAndDecodes()
	{
		SequenceCodec s = new SequenceCodec();
		fields(s.firstPart, s.secondPart, "550403", "Test");
		byte[] der = encode(s);
		// The header is 0x30 with length 0x0b: 11 = 2+3 bytes for the tag-6 field plus 2+4 for the
		// four text bytes.
		assertEquals("300b06035504030c0454657374", HEX.formatHex(der));

		SequenceCodec d = new SequenceCodec();
		// The two leading bytes put the element at offset 2, so read returns der.length + 2, the
		// offset just past the element.
		assertEquals(der.length + 2, d.read(HEX.parseHex("0500" + HEX.formatHex(der)), 2));
		assertTrue(d.decoded);
		assertEquals(6, d.firstPart.tag);
		assertEquals("Test", ByteUtil.fromBytes(d.secondPart.value));

		SequenceCodec part = new SequenceCodec();
		// With the input one byte short, read reports 0 and leaves decoded false.
		assertEquals(0, part.read(Arrays.copyOf(der, der.length - 1), 0));
		assertFalse(part.decoded);
	}

	@Test
	void rdnSequenceEncodesAndDecodes()
	{
		RdnSequenceCodec r = new RdnSequenceCodec();
		for (String[] f : new String[][] { { "550403", "Test" }, { "55040a", "o".repeat(300) } })
		{
			RdnEntry e = new RdnEntry();
			fields(e.first, e.second, f[0], f[1]);
			r.items.add(e);
		}
		byte[] der = encode(r);
		// Only the first 23 bytes are compared. They are 0x31 with long-form length 0x0146 (326 =
		// 13 for the first entry + 313 for the second), then the second entry's 0x30 0x82 0x0135
		// (309 = 5 OID bytes + a 4-byte text header + 300 text bytes).
		assertEquals("31820146300b06035504030c0454657374308201350603", HEX.formatHex(der, 0, 23));

		RdnSequenceCodec d = new RdnSequenceCodec();
		assertEquals(der.length, d.read(der, 0));
		assertEquals(2, d.items.size());
		assertEquals("o".repeat(300), ByteUtil.fromBytes(((RdnEntry)d.items.get(1)).second.value));
		// Re-encoding the decoded set must reproduce the original bytes exactly, long-form lengths
		// included.
		assertArrayEquals(der, encode(d));

		// An item that is not an RdnEntry makes encode fail with code 222.
		r.items.add(new CompositeCodec());
		MailException e = assertThrows(MailException.class, () -> r.encode(new DerBuffer()));
		assertEquals(222, e.getCode());
	}
}
