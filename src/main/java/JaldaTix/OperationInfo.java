/*
 * Immutable description of a discovered operation: its simple class name, its fully qualified name
 * for loading, and its jar path, which matches ModuleInfo.getPath.
 */
package JaldaTix;

/**
 * An operation class found in a module, with the key (path) of that module.
 */
public class OperationInfo {
  private String name;
  private String qualifiedName;
  private String moduleKey;

  public OperationInfo(String name, String qualifiedName, String moduleKey) {
    this.name = name;
    this.qualifiedName = qualifiedName;
    this.moduleKey = moduleKey;
  }

  public String getName() {
    return name;
  }

  public String getQualifiedName() {
    return qualifiedName;
  }

  public String getModuleKey() {
    return moduleKey;
  }
}
