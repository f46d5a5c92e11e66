/*
 * Creates mime*.tmp files in the given directory, or in the system default when none is given, and
 * marks each for deletion when the JVM exits. listFiles drops the files that are already gone and
 * returns the rest.
 */
package JaldaTix;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

/**
 * Creates the temporary files of the mail components, deleted at exit at the latest, and lists
 * those still there.
 */
class TempFileGuard
{
	private static Vector files = new Vector();

	static synchronized File createTempFile(String directory)
		throws MailException
	{
		try
		{
			File file = File.createTempFile("mime", ".tmp", ValueUtils.isEmpty(directory) ? null : new File(directory));
			file.deleteOnExit();
			files.add(file);
			return file;
		}
		catch (IOException e)
		{
			throw new MailException(e, 306, "Error creating temporary file.");
		}
	}

	static synchronized File[] listFiles()
	{
		// Files deleted elsewhere are dropped from the list here, so dead entries do not pile up.
		files.removeIf(f -> !((File)f).exists());
		return (File[])files.toArray(new File[0]);
	}
}
