/*
 * Holds the single folder that ModuleFinder searches for module jars.
 */
package JaldaTix;

import java.io.File;

/**
 * Locates the modules: the jars in one folder.
 */
public class ModuleLocator {
  private File folder;

  public ModuleLocator(File folder) {
    this.folder = folder;
  }

  public File getFolder() {
    return folder;
  }
}
