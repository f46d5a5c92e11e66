package JaldaTix;

/**
 * An entry of a folder listing of a FileAccess.
 */
class FileEntry
{
}
