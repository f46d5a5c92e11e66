/*
 * Immutable pair of a module's display name and jar path; the path is the key used to look it up.
 */
package JaldaTix;

/**
 * A module: a jar, named by its file name less ".jar". Its path is its key.
 */
public class ModuleInfo {
  private String name;
  private String path;

  public ModuleInfo(String name, String path) {
    this.name = name;
    this.path = path;
  }

  public String getName() {
    return name;
  }

  public String getPath() {
    return path;
  }
}
