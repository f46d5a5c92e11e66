/*
 * The base for the readers and writers of each output format. fromContext picks a handler by the
 * request's format input, runs init and then binds the context. Subclasses then read or write, and
 * they can call checkContext to require that binding first.
 */
package JaldaTix;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * fromContext gives each call a new handler of the format, so a request's context and reading state
 * are its own.
 */
abstract class FormatHandler
{
  /**
   * These shared static instances are separate from the new handlers that fromContext creates for
   * each request.
   */
  public static FormatHandler xmlFormat = new XmlFormatHandler();
  public static FormatHandler jsonFormat = new JsonFormatHandler();
  public static FormatHandler atomFormat = new AtomFormatHandler();
  public static FormatHandler rssFormat = new RssFormatHandler();
  public static FormatHandler vcardFormat = new VCardFormatHandler();

  private RequestContext context = null;

  public static FormatHandler fromContext(RequestContext context)
    throws ConnectorException
  {
    if (context == null) {
      throw new ConnectorException("rsb:context", "The context cannot be null.");
    }
    // The value is upper-cased before matching, so format=json selects the JSON handler just as
    // JSON does.
    String formatting = context.getInput("format");
    FormatHandler handler = null;
    String formatName = formatting.toUpperCase();
    if (formatName.equals("XML"))
      handler = new XmlFormatHandler();
    else if (formatName.equals("JSON"))
      handler = new JsonFormatHandler();
    else if (formatName.equals("RSS"))
      handler = new RssFormatHandler();
    else if (formatName.equals("ATOM"))
      handler = new AtomFormatHandler();
    else if (formatName.equals("VCARD")) {
      handler = new VCardFormatHandler();
    }

    // Any format name other than the five listed above ends here.
    if (handler == null) {
      throw new ConnectorException("rsb:format", "Unable to read the item from the file. The format of the file is not supported.");
    }

    // init runs before setContext, so an init implementation cannot rely on getContext.
    handler.init();
    handler.setContext(context);
    return handler;
  }

  void setContext(RequestContext context)
  {
    this.context = context;
  }

  RequestContext getContext() {
    return this.context;
  }

  public abstract void read(InputStreamReader reader)
    throws ConnectorException;

  public abstract void write(OutputStreamWriter writer)
    throws ConnectorException;

  public abstract void init();

  /**
   * Lets a subclass fail with a clear error when it is used without a context bound through
   * fromContext or setContext.
   */
  protected void checkContext()
    throws ConnectorException
  {
    if (getContext() == null)
      throw new ConnectorException("rsb:context", "Cannot retrieve the execution context.");
  }
}
