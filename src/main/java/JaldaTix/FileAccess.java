/*
 * Declares path-based file operations on a storage. Every method except openRead and
 * getParentDirName names the connection it acts through, and every method except openRead may also
 * raise ConnectorException as well as IOException.
 */
package JaldaTix;

import java.io.IOException;
import java.io.InputStream;

/**
 * The file operations of a storage reached through a connection.
 */
interface FileAccess
{
    InputStream openRead(String path, String format, boolean lockRead) throws IOException;

    void move(String source, String destination, String connection) throws IOException, ConnectorException;

    void delete(String path, String connection) throws IOException, ConnectorException;

    void createDir(String path, String connection) throws IOException, ConnectorException;

    /**
     * The options text is passed through as given, and the entries come back as FileEntry objects.
     */
    FileEntry[] listDir(String path, String connection, String options) throws IOException, ConnectorException;

    boolean exists(String path, String connection) throws IOException, ConnectorException;

    String getFileOrDir(String path, String connection) throws IOException, ConnectorException;

    String getParentDirName(String path) throws IOException, ConnectorException;
}
