/*
 * Unit tests that pin the output of the formatters and functions for given values and parameters,
 * and the code carried by the ConnectorException when parameters are missing or invalid. The
 * helper a builds a String array from its arguments so each case fits on one line.
 */
package JaldaTix;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

public class CoreFormatterTest
{
	private static String[] a(String... s)
	{
		return s;
	}

	@Test
	public void alphaCheck() throws Exception
	{
		AlphaCheckFormatter f = new AlphaCheckFormatter();
		// Null and empty parameters both give true or false; empty text and a space count as not
		// alphabetic. Two parameters replace true and false.
		assertEquals("true", f.evaluate("abc", null));
		assertEquals("false", f.evaluate("ab1", a()));
		assertEquals("false", f.evaluate("", null));
		assertEquals("yes", f.evaluate("abc", a("yes", "no")));
		assertEquals("no", f.evaluate("a b", a("yes", "no")));
	}

	@Test
	public void currentFileTimeIsNow() throws Exception
	{
		// 11644473600000 ms separates 1601-01-01 from 1970-01-01, and multiplying by 10000 turns
		// milliseconds into 100-ns ticks; the line checking 1970 below gives 116444736000000000.
		// The extra millisecond on the upper bound covers the clock moving between reads.
		long before = (System.currentTimeMillis() + 11644473600000L) * 10000;
		long t = Long.parseLong(new CurrentFileTimeFormatter().evaluate("x", null));
		long after = (System.currentTimeMillis() + 11644473600000L + 1) * 10000;
		assertTrue(t >= before && t <= after, t + " not in [" + before + ", " + after + "]");
	}

	@Test
	public void toDate() throws Exception
	{
		DateFormatter f = new DateFormatter();
		assertEquals("2024-03-15 10:20:30", f.format("2024-03-15T10:20:30Z", a("yyyy-MM-dd HH:mm:ss")));
		// With no input pattern, "03/15/2024" is still read. A second parameter names the input
		// pattern, as in dd.MM.yyyy.
		assertEquals("2024-03-15", f.format("03/15/2024", a("yyyy-MM-dd")));
		assertEquals("2024-03-15", f.format("15.03.2024", a("yyyy-MM-dd", "dd.MM.yyyy")));
		// An empty output pattern leaves the value in the form it was given.
		assertEquals("15.03.2024", f.format("15.03.2024", a("", "dd.MM.yyyy")));
		assertEquals("2024-03-15T10:20:30+02:00", f.format("2024-03-15 10:20:30+02:00", a("yyyy-MM-dd'T'HH:mm:sszzz")));
		// the .NET letters
		assertEquals("2024-03-15T10:20:30", f.format("2024-03-15T10:20:30", a("s")));
		assertEquals("03/15/2024", f.format("2024-03-15", a("d")));
		assertEquals("Friday, 15 March 2024 10:20", f.format("2024-03-15T10:20:30", a("f")));
		assertEquals("10:20:30", f.format("2024-03-15T10:20:30", a("T")));
		// R converts to GMT, so 10:20 at +02:00 becomes 08:20.
		assertEquals("Fri, 15 Mar 2024 08:20:30 GMT", f.format("2024-03-15T10:20:30+02:00", a("R")));
		// Null parameters give the month-first date with the time.
		assertEquals("03/15/2024 10:20:30", f.format("2024-03-15T10:20:30", null));
		// Windows file time
		assertEquals("0", f.format("1601-01-01T00:00:00Z", a("file")));
		assertEquals("116444736000000000", f.format("1970-01-01T00:00:00Z", a("file")));
		// an empty value is the current date
		assertEquals(java.time.LocalDate.now().toString(), f.format("", a("yyyy-MM-dd")));
		// Each bad case has to fail with the code date: text that cannot be read, an impossible
		// day, and an input pattern that does not match the value.
		for (String[] bad : new String[][] { a("not a date"), a("2024-02-30"), a("15.03.2024", "yyyy-MM-dd", "MM/dd/yyyy") })
		{
			ConnectorException e = assertThrows(ConnectorException.class, () -> f.format(bad[0], bad.length > 1 ? a(bad[1], bad[2]) : a("s")));
			assertEquals("date", e.getCode());
		}
	}

	@Test
	public void isBetween() throws Exception
	{
		IsBetweenFormatter f = new IsBetweenFormatter();
		// Both bounds are inclusive, and their order matters: 5 between 10 and 1 is false. Two
		// more parameters replace true and false.
		assertEquals("true", f.format("5", a("1", "10")));
		assertEquals("true", f.format("10", a("1", "10")));
		assertEquals("false", f.format("5", a("10", "1")));
		assertEquals("in", f.format("1.5", a("1", "2", "in", "out")));
		assertEquals("out", f.format("3", a("1", "2", "in", "out")));
		assertEquals("isbetween", assertThrows(ConnectorException.class, () -> f.format("5", a("1"))).getCode());
	}

	@Test
	public void mathAdd() throws Exception
	{
		MathAddFunction f = new MathAddFunction();
		// With no addend 1 is added, so 5 gives 6; text that is not a number with no addend gives
		// 1.
		assertEquals("6", f.format("5", null));
		assertEquals("7.5", f.format("5", a("2.5")));
		assertEquals("1", f.format("x", a()));
	}

	@Test
	public void padLeft() throws Exception
	{
		PadLeftFormatter f = new PadLeftFormatter();
		// Padding goes after the text, a space by default, up to the width; longer text is left as
		// it is, and a missing width fails with padleft.
		assertEquals("ab***", f.format("ab", a("5", "*")));
		assertEquals("ab   ", f.format("ab", a("5")));
		assertEquals("abcdef", f.format("abcdef", a("3")));
		assertEquals("padleft", assertThrows(ConnectorException.class, () -> f.format("ab", a())).getCode());
	}

	@Test
	public void substring() throws Exception
	{
		SubstringFormatter f = new SubstringFormatter();
		// The start is zero-based. A length past the end is cut short, and a start past the end
		// leaves the text whole.
		assertEquals("ello", f.format("hello", a("1")));
		assertEquals("el", f.format("hello", a("1", "2")));
		assertEquals("ello", f.format("hello", a("1", "10")));
		assertEquals("hello", f.format("hello", a("7")));
		assertEquals("substring", assertThrows(ConnectorException.class, () -> f.format("hello", a())).getCode());
	}

	@Test
	public void s3Link() throws Exception
	{
		S3LinkFunction f = new S3LinkFunction();
		// Parameters are shared key, access key, bucket and path; with only three the call fails
		// with missingparameters.
		assertEquals("s3://bk.s3.amazonaws.com/p/f.txt?SharedKey=sk&AccessKey=ak", f.execute("v", a("sk", "ak", "bk", "p/f.txt")));
		assertEquals("missingparameters", assertThrows(ConnectorException.class, () -> f.execute("v", a("sk", "ak", "bk"))).getCode());
	}

	@Test
	public void dirName() throws Exception
	{
		DirNameFunction f = new DirNameFunction();
		// Returns the parent folder, or empty for a bare name or empty text, as
		// ValueUtils.getDirName does.
		assertEquals("/tmp/a", f.execute("/tmp/a/b.txt", null));
		assertEquals("", f.execute("b.txt", null));
		assertEquals("", f.execute("", null));
	}
}
