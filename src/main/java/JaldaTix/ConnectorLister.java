/*
 * Answers a listing request by emitting one output item per matching connector module, with values
 * read from the main attributes of the jar manifest at the module's path. execute stores the
 * connector and operation filters in fields that addConnectorInfo later reads, so addConnectorInfo
 * depends on execute running first in the same request. Without an assembly input, modules come
 * from a ModuleFinder loaded through the request's locator. Either every module is listed sorted
 * by name, or, when only an operation filter narrows the search, the module owning the first
 * matching operation. With an assembly input, its resolved path is listed under the name
 * "external".
 */
package JaldaTix;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

/** 
 Lists all available modules or reads modules information from a specified assembly. 
 */
public class ConnectorLister implements ConnectorOperation {
  /**
   * Both filters start as "*", but execute overwrites them with the raw request inputs, so they
   * hold per-request state shared with addConnectorInfo.
   */
  private String operationFilter = "*";
  private String connectorFilter = "*";
  
  
  public String getDescription() {
    return "<rsb:info desc='Lists all available modules or reads modules information from a specified assembly.' treatas='list'>"
         + "<ns prefix='rsb' name='http://www.vendor.example/ns?RsbOps/v2/'/>"
         + "<input name=connector desc='To select the connector to be listed based on name.' default='*'/>"
         + "<input name=operation desc='To select the modules based on an operation name.' default='*'/>"
         + "<input name=assembly desc='The assembly to read the module information from.'/>"
         + "<input name=listinfo desc='To optionally list the info of the connector.' def='false' values='false, true'/>"
         + "<output name=connector desc='The name of the module.'/>"
         + "<output name=library desc='The name of the library that contains the module.'/>"
         + "<output name=description desc='The description of the module.'/>"
         + "<output name=title desc='The title of the module.'/>"
         + "<output name=company desc='The company that authored the module.'/>"
         + "<output name=product desc='The name of the product.'/>"
         + "<output name=copyright desc='The copyright of the module.'/>"
         + "<output name=version desc='The version of the module.'/>"
         + "<output name=info desc='The info of the connector.'/>"
         + "<output name=date desc='The creation date of the module.'/>"
         + "<output name=keywords desc='Keywords that describe the utility of the connector.'/>"
         + "</rsb:info>";
  }


  public void execute(RequestContext ctx) throws ConnectorException {
    connectorFilter = ctx.getInput("connector");
    operationFilter = ctx.getInput("operation");
    String assemblyName = ctx.getInput("assembly");
    ValueUtils.toBoolean(ctx.getInput("listinfo"), false);
    ModuleLocator locator = ((ServerRequestContext) ctx).getLocator();

    try {
      if (assemblyName == null) { // Get connectors from installed Connector assemblies.
        ModuleFinder finder = new ModuleFinder();
        finder.load(locator, true);
        // Module listing runs when the operation filter is "*" or a connector filter is given. For
        // example, connector="*" with operation="*" lists every module, while connector="*" with
        // operation="Get*" takes the operation search below.
        if (operationFilter.equals("*") || (!connectorFilter.equals("*"))) {
          ModuleInfo[] modules = finder.getModules();
          Arrays.sort(modules, new ConnectorNameComparator());
          for (int z = 0; z < modules.length; z++) {
            // Each module still passes through the connector filter in addConnectorInfo, so this
            // loop can emit fewer items than there are modules.
            addConnectorInfo(ctx, modules[z].getName(), new File(modules[z].getPath()));
          }
        } else {
          OperationInfo[] opInfos = finder.getOperations();
          for (int z = 0; z < opInfos.length; z++) {
            OperationInfo inf = opInfos[z];
            // An operation matches by its plain name, by its qualified name, or by its qualified
            // name against the filter prefixed with "rssbus.".
            if (   NameMatcher.matches(inf.getName(), operationFilter) 
                || NameMatcher.matches(inf.getQualifiedName(), operationFilter) 
                || NameMatcher.matches(inf.getQualifiedName(), "rssbus." + operationFilter)) {
              ModuleInfo module = finder.findModule(inf.getModuleKey());
              if (module != null) {
                addConnectorInfo(ctx, module.getName(), new File(module.getPath()));
                // Only the first matching operation whose module is found gets listed; matches
                // whose module lookup yields null are passed over.
                return;
              }
            }
          }
        }
      } else {  // Get connectors from a specified assembly
        // The assembly is located through the locator, and addConnectorInfo checks the connector
        // filter against the fixed name "external".
        String path = ModuleFinder.resolvePath(locator, assemblyName);
        addConnectorInfo(ctx, "external", new File(path));
      }
    } catch (IOException ex) {
      // An IOException from loading modules or opening a jar is rethrown as a ConnectorException
      // carrying the original message.
      throw new ConnectorException("rsbListConnectors", "The operation could not be completed: " + ex.getMessage());
    }
  }


  private void addConnectorInfo(RequestContext ctx, String connector, File location) 
                              throws IOException, ConnectorException {
    // A connector passes if the wildcard filter matches it, or if it equals, ignoring case, the
    // filter prefixed with "rssbus.", with or without a trailing "ops". With filter "net",
    // "RSSBus.NetOps" passes.
    if (   !NameMatcher.matches(connector, connectorFilter)
        && !connector.toLowerCase().equals(("rssbus." + connectorFilter).toLowerCase())
        && !connector.toLowerCase().equals(("rssbus." + connectorFilter + "ops").toLowerCase())) { 
      return; // Skip connector since it does not match desired connector.
    }
    // Modules named "anonymous" are never emitted, even when the filter matches them.
    if (connector.equals("anonymous")) {
      return;
    }
    
    // Obtain the manifest of the connector.
    Manifest manifest;
    // try-with-resources closes the jar once the manifest is read, before any output is written.
    try (JarFile jar = new JarFile(location.getAbsolutePath())) {
      manifest = jar.getManifest();
    }
    // Output values come from the jar manifest's main attributes; a jar without a manifest has
    // none. Absent ones yield null from getValue, and only Keywords is replaced by "".
    Attributes atts = (manifest == null) ? new Attributes() : manifest.getMainAttributes();
    
    // Copy the info from the manifest to the response.
    ((ServerRequestContext) ctx).startItem("rsb");
    ctx.setOutput("library", location.getName());
    ctx.setOutput("connector", connector);
    ctx.setOutput("Company", atts.getValue("Company"));
    ctx.setOutput("Configuration", atts.getValue("Configuration"));
    ctx.setOutput("Copyright", atts.getValue("Copyright"));
    ctx.setOutput("Description", atts.getValue("Description"));
    ctx.setOutput("Product", atts.getValue("Product"));
    ctx.setOutput("Title", atts.getValue("Specification-Title"));
    ctx.setOutput("Version", atts.getValue("Implementation-Version"));
    String keywords = atts.getValue("Keywords");
    ctx.setOutput("keywords", (keywords == null) ? "" : keywords);
    // Registers an empty service entry keyed by "Module:" plus the connector name, after the
    // item's outputs are set.
    ctx.setService("Module:" + connector, "");
  }
  
  private boolean containsOperationClass(JarFile file) {
    final Class operationType = ConnectorOperation.class;
    try {
      for (Enumeration e = file.entries(); e.hasMoreElements();) {
        ZipEntry entry = (ZipEntry) e.nextElement();
        String entryClassName = entry.getName().replace('/', '.');
        if (entryClassName.endsWith(".class")) {
          Class entryClass = Class.forName(entryClassName.substring(0, (entryClassName.length() - 6)));
          if (operationType.isAssignableFrom(entryClass)) {
            return true;
          }
        }
      }
    } catch (java.lang.Throwable e) {
    }
    return false;
  }

  
  /**
   * Orders modules by name with String.compareTo, which is case-sensitive, so uppercase names sort
   * before lowercase ones.
   */
  class ConnectorNameComparator implements Comparator {
    public int compare(Object a, Object b) {
      ModuleInfo amod = (ModuleInfo) a;
      ModuleInfo bmod = (ModuleInfo) b;
      return amod.getName().compareTo(bmod.getName());
    }    
  }
  
}
