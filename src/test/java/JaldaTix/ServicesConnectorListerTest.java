/*
 * These tests write three small jars into a temporary folder, each holding one compiled class of
 * this build plus chosen manifest attributes. They then run ConnectorLister through a
 * ServerRequestContext whose ModuleLocator scans that folder, and check the records it yields. The
 * tests cover which manifest fields each module reports, filtering by connector-name pattern and
 * by operation, and listing one named assembly. Because dir is a static @TempDir, the jars are
 * built once, on the first call to list, and reused by every test.
 */
package JaldaTix;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ServicesConnectorListerTest {
  @TempDir
  static Path dir;
  /**
   * Holds the context of the latest list call so that a test can query services registered during
   * the run.
   */
  static ServerRequestContext context;

  /** A jar holding one class of this build and the given manifest attributes. */
  private static void jar(String name, Class<?> content, String... attributes) throws Exception {
    Manifest manifest = new Manifest();
    manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    // attributes holds name/value pairs, so an odd count runs past the end of the array.
    for (int i = 0; i < attributes.length; i += 2) {
      manifest.getMainAttributes().putValue(attributes[i], attributes[i + 1]);
    }
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(new File(dir.toFile(), name)), manifest)) {
      // The entry path mirrors the class's package, for example JaldaTix/ValueUtils.class.
      out.putNextEntry(new JarEntry(content.getName().replace('.', '/') + ".class"));
      // getResourceAsStream with the simple name resolves relative to the class's own package, so
      // the bytes come from this build's output.
      out.write(content.getResourceAsStream(content.getSimpleName() + ".class").readAllBytes());
    }
  }

  private static Record[] list(String... inputs) throws Exception {
    // alpha.jar is written last, so finding it means all three jars already exist.
    if (!new File(dir.toFile(), "alpha.jar").exists()) {
      jar("beta.jar", ValueUtils.class, "Company", "Beta Co");
      jar("alpha.jar", ConnectorLister.class, "Company", "Alpha Co", "Configuration", "cfg", "Copyright", "(c) A",
          "Description", "Lists", "Product", "Alpha", "Specification-Title", "Alpha Ops",
          "Implementation-Version", "1.2", "Keywords", "list,modules");
      // This jar has no attributes beyond the manifest version, and the expected results show it
      // is never listed.
      jar("anonymous.jar", ValueUtils.class);
    }
    Record args = new Record();
    for (int i = 0; i < inputs.length; i += 2) {
      args.set(inputs[i], inputs[i + 1]);
    }
    // A new context per call keeps services registered by one listing out of the next.
    context = new ServerRequestContext(new ModuleLocator(dir.toFile()), new Record());
    return context.invokeForRecords(new ConnectorLister(), args);
  }

  private static String connectors(Record[] items) {
    StringBuilder sb = new StringBuilder();
    for (Record r : items) {
      // A record without a connector appends "null". For an empty result the trimmed builder gives
      // "".
      sb.append(r.get("connector")).append(' ');
    }
    return sb.toString().trim();
  }

  @Test
  public void listsTheModulesWithTheirManifests() throws Exception {
    Record[] items = list();
    // Only alpha and beta are listed, in that order, named after their jar files without ".jar".
    assertEquals("alpha beta", connectors(items));
    Record alpha = items[0];
    assertEquals("rsb", alpha.getElementName());
    // Manifest names map to lower-case keys: Specification-Title becomes title,
    // Implementation-Version becomes version, and library is the jar's file name.
    String[] expected = { "library", "alpha.jar", "company", "Alpha Co", "configuration", "cfg", "copyright", "(c) A",
        "description", "Lists", "product", "Alpha", "title", "Alpha Ops", "version", "1.2", "keywords", "list,modules" };
    for (int i = 0; i < expected.length; i += 2) {
      assertEquals(expected[i + 1], alpha.get(expected[i]), expected[i]);
    }
    // Without a Keywords attribute the field is still present and empty, but version is absent
    // altogether.
    assertEquals("", items[1].get("keywords"));
    assertNull(items[1].get("version"));
    // Listing registers a Module:<name> service for each module; beta's holds "".
    assertEquals("", context.getService("Module:beta"));
  }

  @Test
  public void filtersByConnectorAndOperation() throws Exception {
    // Connector patterns accept * and ? and ignore case, so "B*" matches beta.
    assertEquals("beta", connectors(list("connector", "B*")));
    assertEquals("alpha", connectors(list("connector", "?lph?")));
    // Only alpha.jar holds ConnectorLister. The operation filter matches its lower-cased simple
    // name, and also a qualified pattern whose package case differs from JaldaTix.
    assertEquals("alpha", connectors(list("operation", "connectorlister")));
    assertEquals("alpha", connectors(list("operation", "jaldatix.Connector*")));
    assertEquals("", connectors(list("operation", "nosuch")));
    // A connector filter lists by connector alone, whatever the operation filter.
    assertEquals("beta", connectors(list("operation", "connectorlister", "connector", "beta")));
  }

  @Test
  public void readsANamedAssembly() throws Exception {
    // A named assembly is found without its extension, and its record's connector is "external".
    Record[] items = list("assembly", "beta");
    assertEquals("external", connectors(items));
    assertEquals("beta.jar", items[0].get("library"));
    // A connector filter that does not match the named assembly gives an empty list, not an error.
    assertEquals("", connectors(list("assembly", "beta.jar", "connector", "alpha")));
    // An assembly that cannot be found fails with code rsbListConnectors.
    assertEquals("rsbListConnectors", assertThrows(ConnectorException.class, () -> list("assembly", "missing")).getCode());
  }
}
