/*
 * Checks HTML and plain MIME message building through HtmlMailComposer and MimeMessageSender,
 * catching each sent message with a listener that stores its header and body stages. The tests
 * cover a related multipart with an embedded image, a stylesheet and an attachment, and the fall
 * back to a single plain part. They also cover the HTML parser's normalised markup and derived
 * plain text, and a mixed multipart whose sender refuses changes while a send is running.
 */
package JaldaTix;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MailMessageTest
{
	/** Keeps the stages of each message delivered. */
	static class Delivered implements ComposerListener, MessageListener
	{
		/**
		 * Index 0 holds the header text and index 1 the body, and each send overwrites both.
		 */
		String[] stages = new String[2];
		List<Integer> errors = new ArrayList<>();
		/**
		 * Runs from inside the data callback, so its actions happen while a send is still in
		 * progress.
		 */
		Runnable duringSend = () -> {};

		/**
		 * The data callbacks of both listener interfaces go to onData, so one object works for
		 * both composer and sender.
		 */
		public void dataReceived(int stage, long offset, byte[] data) { onData(stage, offset, data); }
		public void onData(int stage, long offset, byte[] data)
		{
			stages[stage] = ByteUtil.fromBytes(data);
			duringSend.run();
		}
		public void messageSent(String host, int port, String headers) {}
		public void error(int code, String message) {}
		public void statusChanged(int stage) {}
		public void progress(int stage) {}
		public void warning(int stage, String text) {}
		public void onMessage(String host, int port, String headers) {}
		public void onStatus(int stage, String text) {}
		public void onStageStart(int stage) {}
		public void onPhase(int stage) {}
		public void onError(int code, String message) {}

		void expectError(int code, Runnable action)
		{
			// Records the code when the MailException carries it and -1 when it carries another,
			// so a wrong code shows up in the later list check.
			errors.add(assertThrows(MailException.class, action::run).getCode() == code ? code : -1);
		}
	}

	@Test
	void htmlBodyWithImageStylesheetAndAttachmentBecomesRelatedMessage(@TempDir Path dir) throws Exception
	{
		Files.write(dir.resolve("logo.gif"), new byte[] {'G', 'I', 'F', '8', '9', 'a'});
		Files.writeString(dir.resolve("site.css"), "p { color: red }");
		Path notes = Files.writeString(dir.resolve("notes.txt"), "attached");
		Delivered out = new Delivered();
		HtmlMailComposer composer = new HtmlMailComposer(out, null);
		composer.setHtmlComments(true);
		composer.setCurrentDirectory(dir.toString());
		composer.config("MessageTextEncoding=0");
		composer.setHeaderText("Subject: Hi");
		composer.setSourceText("<html><head><link rel=stylesheet href=\"site.css\"></head>"
			+ "<body><p>Fish &amp; chips<img src='logo.gif'></p></body></html>");
		// The logo and stylesheet are found relative to the current directory, while the
		// attachment is given by full path.
		composer.addAttachment(notes.toString());
		composer.send();

		String headers = out.stages[0];
		assertTrue(headers.startsWith("Subject: Hi\r\nContent-Type: multipart/related;"), headers);
		// Extracts the boundary parameter from the header text.
		String boundary = headers.replaceAll("(?s).*boundary=\"([^\"]+)\".*", "$1");
		String body = out.stages[1];
		// Splitting on the boundary gives 6 pieces: the text before the first delimiter, four
		// parts (alternative text, image, stylesheet, attachment) and the closing dashes.
		assertEquals(6, body.split("--" + boundary).length);
		assertTrue(body.endsWith("--" + boundary + "--\r\n"));
		// Content-IDs come from the file names with each dot written as its character code 46.
		// R0lGODlh is the Base64 of the six bytes written to logo.gif, and YXR0YWNoZWQ= is that of
		// attached.
		for (String s : new String[] {"Content-Type: multipart/alternative;", "Fish & chips",
			"<p>Fish &amp; chips<img src=\"cid:logo46gif\"></p>", "<link rel=\"stylesheet\" href=\"cid:site46css\">",
			"Content-Type: image/gif; name=\"logo.gif\"", "Content-ID: <logo46gif>", "Content-Disposition: inline",
			"Content-Type: text/css", "Content-ID: <site46css>", "Content-Transfer-Encoding: quoted-printable",
			"Content-Disposition: attachment; filename=\"notes.txt\"", "R0lGODlh", "YXR0YWNoZWQ="})
			assertTrue(body.contains(s), s);

		Files.delete(dir.resolve("logo.gif"));
		// With the image gone, the next send fails with code 303.
		assertEquals(303, assertThrows(MailException.class, composer::send).getCode());
	}

	@Test
	void plainTextAloneIsOnePartAfterHtmlMails()
	{
		Delivered out = new Delivered();
		HtmlMailComposer composer = new HtmlMailComposer(null, out);
		composer.setSourceText("<p>first</p>");
		// The same composer sends twice, the second time without a temporary file, and the HTML
		// still arrives.
		composer.send();
		composer.config("UseTempFile=false");
		composer.send();
		assertTrue(out.stages[1].contains("<p>first</p>"));
		// With the source cleared and only plain text set, the body is a single non-multipart part
		// equal to the text.
		composer.setSourceText("");
		composer.setPlainText("Just text");
		composer.send();
		assertFalse(out.stages[0].contains("multipart"));
		assertEquals("Just text", out.stages[1]);
	}

	@Test
	void parserKeepsMarkupAndDerivesPlainText(@TempDir Path dir) throws Exception
	{
		HtmlMailComposer composer = new HtmlMailComposer(null, null);
		composer.setHtmlComments(true);
		String html = "<!DOCTYPE html><?xml version=\"1.0\"?><!--note--><![if !mso]><![endif]><![CDATA[raw]]>"
			+ "<style>a > b { }</style><a title='say \"hi\"' href=\"http://x/y.png\">A&lt;B&nbsp;&copy;</a><br/><pre>x  y</pre>";
		composer.setSourceText(html);
		// Markup is kept as written except that <br/> becomes <br> and CDATA is rewritten with
		// spaces, as shown.
		assertEquals("<!DOCTYPE html><?xml version=\"1.0\"?><!--note--><![if !mso]><![endif]><![ CDATA [raw]]>"
			+ "<style>a > b { }</style><a title='say \"hi\"' href=\"http://x/y.png\">A&lt;B&nbsp;&copy;</a><br><pre>x  y</pre>",
			composer.getHtmlText());
		// The plain text decodes &lt; and &nbsp;, keeps &copy; as written, turns <br> into CRLF
		// and keeps the spacing inside pre. It drops the comment, the style block and all other
		// markup.
		assertEquals("A<B &copy;\r\nx  y", composer.getPlainText());

		Path page = Files.write(dir.resolve("page.html"), "<p>Café</p>".getBytes(StandardCharsets.ISO_8859_1));
		// The property is set only while the file loads and is cleared in finally so it cannot
		// affect other tests; the file is written in ISO-8859-1, and é must survive the load.
		System.setProperty("mail.mime.charset", "ISO-8859-1");
		try
		{
			composer.setSourceText("");
			composer.setSourceFile(page.toString());
		}
		finally
		{
			System.clearProperty("mail.mime.charset");
		}
		assertEquals("<p>Café</p>", composer.getHtmlText());
	}

	@Test
	void bodyWithTwoAttachmentsIsMultipartAndBodyAloneStaysPlain()
	{
		Delivered out = new Delivered();
		MimeMessageSender sender = new MimeMessageSender(out, null);
		sender.setHeaderText("Subject: Report");
		// The text has non-ASCII letters and an equals sign, so both layouts show how they carry
		// them.
		sender.setPlainText("Grüße = 1");
		sender.send();
		// Sent alone, the body passes through unencoded, and the header text only gains a closing
		// CRLF.
		assertEquals("Subject: Report\r\n", out.stages[0]);
		assertEquals("Grüße = 1", out.stages[1]);

		sender.addTextAttachment("first");
		sender.addTextAttachment("second");
		// The body of this runnable runs on each data callback, and with two stages per send its
		// three checks yield six errors.
		out.duringSend = () -> {
			out.expectError(166, () -> sender.addTextAttachment("third"));
			out.expectError(166, sender::send);
			out.expectError(166, () -> sender.setPlainText("x"));
		};
		sender.send();
		assertTrue(out.stages[0].startsWith("Subject: Report\r\nMIME-Version: 1.0\r\nContent-Type: multipart/mixed;"));
		String boundary = out.stages[0].replaceAll("(?s).*boundary=\"([^\"]+)\".*", "$1");
		String body = out.stages[1];
		assertTrue(body.startsWith("\r\nThis is a message encoded in MIME format.\r\n\r\n--" + boundary + "\r\n"));
		// The split gives 5 pieces: the preamble, the text part, two attachments and the closing
		// dashes.
		assertEquals(5, body.split("--" + boundary).length);
		// ü and ß appear as their UTF-8 bytes in quoted-printable, and = appears as =3D.
		assertTrue(body.contains("charset=\"UTF-8\"\r\nContent-Transfer-Encoding: quoted-printable\r\n\r\nGr=C3=BC=C3=9Fe =3D 1\r\n"));
		// These are the Base64 forms of first and second.
		assertTrue(body.contains("Zmlyc3Q=") && body.contains("c2Vjb25k"));
		assertEquals(List.of(166, 166, 166, 166, 166, 166), out.errors);
		// Once the send completes, the sender is ready again, and resending produces a body of the
		// same length.
		assertTrue(sender.isReady());
		sender.send();
		assertEquals(body.length(), out.stages[1].length());
	}
}
