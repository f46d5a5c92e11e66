/*
 * Scans one folder for jar files, records each as a module, and can load every class in each jar
 * to find concrete implementations of ConnectorOperation. Results accumulate across load calls in
 * sorted file order, and getModules and getOperations return them as new arrays. findModule and
 * OperationInfo both use the jar path as a module's key. resolvePath turns a given assembly name
 * into such a path.
 */
package JaldaTix;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Finds the modules (the jars in a locator's folder) and the operations in them: the classes that
 * implement ConnectorOperation.
 */
public class ModuleFinder {
  private Vector<ModuleInfo> modules = new Vector<ModuleInfo>();
  private Vector<OperationInfo> operations = new Vector<OperationInfo>();

  public void load(ModuleLocator locator, boolean withOperations) throws IOException {
    // The extension test ignores case, so "A.JAR" is included. A null result means the folder is
    // missing or cannot be read.
    File[] jars = locator.getFolder().listFiles((dir, name) -> name.toLowerCase().endsWith(".jar"));
    if (jars == null) {
      throw new FileNotFoundException("The module folder " + locator.getFolder() + " cannot be read.");
    }
    // Sorting gives a stable module and operation order that does not depend on the file system's
    // listing order.
    Arrays.sort(jars);
    for (File jar : jars) {
      // The last four characters are the ".jar" suffix the filter guaranteed.
      ModuleInfo module = new ModuleInfo(jar.getName().substring(0, jar.getName().length() - 4), jar.getPath());
      modules.add(module);
      if (withOperations) {
        addOperations(module);
      }
    }
  }

  private void addOperations(ModuleInfo module) throws IOException {
    // The loader's parent is ConnectorOperation's own loader, so isAssignableFrom compares against
    // the same class object. The jar and the loader are both closed after the scan, leaving only
    // names and paths in OperationInfo.
    try (JarFile jar = new JarFile(module.getPath());
         URLClassLoader loader = new URLClassLoader(new URL[] { new File(module.getPath()).toURI().toURL() },
                                                    ConnectorOperation.class.getClassLoader())) {
      for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
        String entry = e.nextElement().getName();
        if (entry.endsWith(".class")) {
          try {
            // The entry "a/b/C.class" becomes the class name "a.b.C". Classes are loaded without
            // initialization, so no static initializers run during the scan.
            Class<?> c = Class.forName(entry.substring(0, entry.length() - 6).replace('/', '.'), false, loader);
            // Interfaces and abstract classes both report as abstract and are skipped.
            if (ConnectorOperation.class.isAssignableFrom(c) && !Modifier.isAbstract(c.getModifiers())) {
              operations.add(new OperationInfo(c.getSimpleName(), c.getName(), module.getPath()));
            }
          } catch (ClassNotFoundException | LinkageError ex) {
            // A class that does not load is no operation.
          }
        }
      }
    }
  }

  public ModuleInfo[] getModules() {
    return modules.toArray(new ModuleInfo[0]);
  }

  public OperationInfo[] getOperations() {
    return operations.toArray(new OperationInfo[0]);
  }

  public ModuleInfo findModule(String key) {
    for (ModuleInfo module : modules) {
      // Exact path match; null when no loaded module has that path.
      if (module.getPath().equals(key)) {
        return module;
      }
    }
    return null;
  }

  /**
   * The path of a named assembly: a jar path, or a jar name (with or without ".jar") in the
   * locator's folder.
   */
  public static String resolvePath(ModuleLocator locator, String assembly) throws IOException {
    File file = new File(assembly);
    // Relative names resolve against the module folder, not the working directory. "Foo" is tried
    // as given and then as "Foo.jar".
    if (!file.isAbsolute()) {
      file = new File(locator.getFolder(), assembly);
    }
    if (!file.isFile()) {
      file = new File(file.getPath() + ".jar");
    }
    if (!file.isFile()) {
      throw new FileNotFoundException("The assembly " + assembly + " cannot be found.");
    }
    return file.getPath();
  }
}
