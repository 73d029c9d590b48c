package CyroLor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Caches the output of a script, either in a cache file or under a key.
 * Cached output is written back as rows or to the output stream.
 */
public class FeedCache implements Cacheable {
  /**
   * The cache tag is recognised under any of these four prefixes.
   */
  static final Namespace cacheNamespace = new Namespace("cache", "rsb:cache", "api:cache", "arc:cache"); 

  /** Defines the full name of the tag we're processing */
  private String name = null;

  /** Our associated cache writer, if any */
  private CacheOutput cacheWriter = null;

  /** The cache priority.  Currently not supported in the Java backend. */
  private String priority = "default";

  /** The length of time in minutes for which the cache is valid, -1 when not set. */
  long durationMinutes = -1;
  
  /** The path to the cache file */
  private Expression fileExpression = null;

  /** The list of dependencies, in a comma-separated list, as file paths */
  private Expression dependencyExpression = null;

  /** When true, checks subdirectories as well as the provided dependency directory */
  private Expression recurseDepExpression = null;

  /** The expression that defines the unique key used to store the data. */
  private Expression keyExpression = null;

  /** When true, the cached content is not used and the cache is refreshed. */
  private Expression updateExpression = null;
  
  /** The path to the cache file, resolved as a real path based on the file input */
  private String cacheFilePath = null;

  /** The table name, if specified. */
  private String tableName = null;
  
  /** The cache key, if specified. */
  private String cacheKey = null;

  /** Indicates whether we use rows or an output stream for this operation. */
  public boolean useRows = true;
  
  /** The element being processed */
  private Element element;
  
  /** Keeps track of whether we've already written this cache to the output feed */
  private boolean contentWritten = false;

  /** Only Rss is supported. */
  private int format = 0;

  /** The source file on disk. */
  private String sourceFile = null;

  /**
   * Constructor instantiates a new cache definition.
   * @param e the element
   * @throws FeedConfigException
   */
  public FeedCache(Element e) throws FeedConfigException {
    element = e;
    name = cacheNamespace.resolve(element);
    sourceFile = element.location.path;

    // The parent is checked before its type is read, because the type test below dereferences it.
    Validation.check(element.parent());
    if (!ElementTypes.SCRIPT.isAllowed(element.parent().type()))
      throw new FeedConfigException(name, "Only results of a script can be cached, " + name + " cannot be a child of " + element.parent().name() +  ".", element);
    
    // Every attribute must be known. Any other attribute name stops configuration with an error.
    Enumeration attributes = element.attributes.elements();
    while (attributes.hasMoreElements()) {
      org.w3c.dom.Attr attr = (org.w3c.dom.Attr)attributes.nextElement();
      String     att = attr.getName();
      String     val = attr.getValue();
    
      if (att.equals("duration")) {
        try {
          // Whole minutes only. A value such as "1.5" or "ten" is rejected, as is any value that
          // does not fit in an int.
          durationMinutes = Integer.parseInt(val);
        }
        catch(Exception ex) {
          throw new FeedConfigException(name, "Duration is specifed as number of minutes a feed may be cached before it is refreshed, '" + val + "' does not represent minutes.", element);
        }
      }
      else if (att.equals("file"))
        fileExpression = new Expression(val, element);
      else if (att.equals("key"))
        keyExpression = new Expression(val, element);
      else if (att.equals("update"))
        updateExpression = new Expression(val, element);
      else if (att.equals("priority")) {
        val = val.toLowerCase();
        if (!(val.equals("low") || val.equals("belownormal") || val.equals("normal") || val.equals("abovenormal") || val.equals("high") || val.equals("notremoveable")))
          throw new FeedConfigException(name, "Cache priority must be one of the following: Low, BelowNormal, Normal, AboveNormal, High, NotRemovable.", element);
        priority = val;
        throw new FeedConfigException(name, "The Java version of the RSSBus engine does not support cache priority.", element);
      }
      else if (att.equals("dependency"))
        dependencyExpression = new Expression(val, element);
      else if (att.startsWith("recursedep"))
        recurseDepExpression = new Expression(val, element);
      else if (att.equals("format")) {
        if (!val.toLowerCase().equals("rss"))
          throw new FeedConfigException(name, "Format must be one of the following: Rss.", element);
        format = 0;
      }
      else if (att.equals("table"))
        tableName = val;
      else
        throw new FeedConfigException(name, "Unknown attribute " + att + ".", element);
    }
    
    // A file cache needs a way to expire: a duration, a dependency list, or both.
    if (durationMinutes == -1 && dependencyExpression == null && fileExpression != null)
      throw new FeedConfigException(getName(), "The 'duration' (in minutes) or dependency must be specified to use the file cache.", element);

    // At least one storage target is required. When both are given, process() uses only the key.
    if (fileExpression == null && keyExpression == null)
      throw new FeedConfigException(getName(), "Either a file or a key must be specified to cache contents.", element);
  }

  /*
   Writes the rows to the cache file, or to the file of the key, unless the
   output was already taken from the cache. Errors are ignored.
  */
  public void writeCachedRows(RequestContext ctx, Vector rows) { 
    if (contentWritten)
      return;
    
    if (cacheFilePath == null && cacheKey == null)
      return;

    try {
      // Failures are swallowed so that a cache error never changes the script's own result.
      if (cacheFilePath != null)
        CacheRowsWriter.writeRowsTo(ctx, rows, cacheFilePath);
      else
        CacheRowsWriter.writeRowsTo(ctx, rows, new CacheOptions(cacheKey, (int)durationMinutes, priority, null, false).path);
      } catch (Exception ex) { 
      }
  }

  private void prepareCacheWrite(RequestContext ctx) throws SfException {
    Object cacheData = null;
    if (cacheData != null) {
      if (useRows) {
        try {
          Vector cachedRows = (Vector)cacheData;
          if (cachedRows.size() > 0) {
            RecordMap firstRow = (RecordMap)cachedRows.elementAt(0);
            ctx.getRowWriter().writeRow(firstRow, false);
            for (int i = 1; i < cachedRows.size(); i++) {
              ctx.getRowWriter().writeText("*");
              ctx.getRowWriter().writeRow((RecordMap)cachedRows.elementAt(i), false);
              ctx.flushRow(ctx.getRowWriter());
            }
            contentWritten = true;
          }
        }
        catch(Exception ex) {
        }
      }
      else {
        try {
          byte[] cachedBytes = (byte[])cacheData;
          ctx.getStream().write(cachedBytes);
          contentWritten = true;
        }
        catch(Exception ex) {
        }
      }
    }
    else if (!useRows){
      try {
        String dep = null;
        if (dependencyExpression != null)
          dep = dependencyExpression.evaluate(ctx);
        
        // A missing or unparsable recursion flag counts as false.
        boolean recurseDep = recurseDepExpression != null && PlatformUtils.toBoolean(recurseDepExpression.evaluate(ctx), false);
        
        // durationMinutes is cast to int. The -1 "not set" value is passed through unchanged.
        CacheOptions options = new CacheOptions(cacheKey, (int)durationMinutes, priority, dep, recurseDep);
        
        cacheWriter = new CacheOutput(ctx.getStream(), options, ctx);
        ctx.attach(cacheWriter);
      }
      catch(Exception ex) {
        // Failure to attach the writer is logged. The script output then goes out uncached.
        ctx.logger.log("Could not open the cache file " + cacheFilePath + ".", ex);
      }
    }
  }
  
  /**
   * Saves output for the first request and returns cached output for subsequent requests
   * @throws SfException Thrown for configuration errors
   */
  @Override
  public void process(RequestContext ctx) throws SfException {
    // .rst and .aspx sources with an output stream are cached as raw bytes rather than rows.
    if (sourceFile != null && (sourceFile.endsWith(".rst") || sourceFile.endsWith(".aspx")) && ctx.getStream() != null)
      useRows = false;
    
    // A key takes precedence over a file. The file path and freshness checks are skipped entirely.
    if (keyExpression != null) {
      // Example: prefix "p" and key "orders" give the key "p_orders".
      cacheKey = "" + CacheUtil.keyPrefix() + "_" + keyExpression.evaluate(ctx);
      prepareCacheWrite(ctx);
      return;
    }
    
    String path = fileExpression.evaluate(ctx);
    cacheFilePath = CacheUtil.resolvePath(ctx, path);

    FileService svc = (FileService)ctx.getAttribute("file.service");
    
    long[] lastModifiedRef = new long[1];
    // lastModifiedRef receives the cache file's time, so the validity check can reuse it without a
    // second lookup.
    boolean fresh = isFresh(ctx, lastModifiedRef, svc);
    // A true result means the cache file may be reused. Its content is replayed, and
    // contentWritten stops the rows from being written again.
    if (fresh) {
      if (isCacheValid(ctx, path, lastModifiedRef[0])) {
        if (useRows)
          writeFileRows(ctx, svc);
        else
          writeFileContents(ctx, svc);
      }
      else
        contentWritten = true;
    }
    else {
      if (!useRows) {
        try {
          // The cache cannot be used, so the output is captured into the cache file.
          CacheOptions options = new CacheOptions(cacheFilePath, ctx);
          cacheWriter = new CacheOutput(ctx.getStream(), options, ctx);
          ctx.attach(cacheWriter);
        }
        catch(Exception ex) {
          ctx.logger.log("Could not open the cache file " + cacheFilePath + ".", ex);
        }
      }
    }
  }
  
  /**
   * Returns true only when the cache file exists, is newer than the source file, and is within its
   * duration or newer than all dependencies.
   */
  private boolean isFresh(RequestContext ctx, long[] lastModified, FileService svc) throws SfException {
    if (updateExpression != null) {
      String updFlag = updateExpression.evaluate(ctx);
      // update="true" forces a refresh whatever the file times are.
      if (updFlag.equalsIgnoreCase("true"))
        return false;
    }
    
    try {
      lastModified[0] = svc.lastModified(cacheFilePath);
    }
    catch(Exception ex) {
      // Last modified time not available, cache is stale
      return false;
    }
    
    // A source script edited at or after the cache time makes the cache unusable.
    if (new File(sourceFile).lastModified() >= lastModified[0])
      return false;

    // When dependencies are given, they replace the duration check entirely.
    if (dependencyExpression != null) {
      String dep = dependencyExpression.evaluate(ctx);
      // An expression that evaluates to empty is a runtime error, not "no dependencies".
      if (PlatformUtils.isEmpty(dep))
        throw new SfException(getName(), "The dependency list should not be empty.");

      boolean recurseDep = recurseDepExpression != null && PlatformUtils.toBoolean(recurseDepExpression.evaluate(ctx), false);
      return !dependenciesChanged(lastModified[0], dep, recurseDep, svc);
    }
    else if (!(lastModified[0] <= System.currentTimeMillis() && System.currentTimeMillis() - lastModified[0] < (durationMinutes * 60 * 1000)))
      return false;
    
    return true;
  }

  /**
   * Returns true as soon as any listed path is newer than cacheTime. Paths are separated by
   * commas.
   */
  private boolean dependenciesChanged(long cacheTime, String dep, boolean recurseDep, FileService svc) throws SfException {
    Vector dependencies = CacheUtil.split(dep, ",");
    for (int i = 0; i < dependencies.size(); i++) {
      String s = (String)dependencies.elementAt(i);
      
      try {
        // Only a remote file service can inspect directories. Other services compare each path's
        // own time.
        if (svc instanceof RemoteFileService) {
          RemoteFileService remoteSvc = (RemoteFileService)svc;
          if (remoteDependencyChanged(cacheTime, s, recurseDep, remoteSvc))
            return true;
        }
        else {
          if (recurseDep)
            throw new SfException(getName(), "File service does not support Recurse Dependency mode. " + svc.toString()); 

          if (svc.lastModified(s) > cacheTime)
            return true;
        }
      } catch(Exception ex) {
        // Every failure, including the recursion error just above, is rethrown with the dependency
        // path in the message.
        throw new SfException(getName(),"Could not check the last modified time for the dependency: " + s + ". The error was " + FtpException.getMessageOf(ex));
      }
    }
    return false;
  }
  
  /**
   * Checks the path itself, then the files directly inside it if it is a directory. Subdirectories
   * are entered only when recurseDep is set.
   */
  private boolean remoteDependencyChanged(long cacheTime, String dep, boolean recurseDep, RemoteFileService svc) throws IOException, SfException {
    if (svc.lastModified(dep) > cacheTime)
      return true;
    if (PlatformUtils.equalsIgnoreCase(svc.getType(dep, ""), "dir")) {
      FileEntry[] entries = svc.listFiles(dep, "*", "");
      for (int i = 0; entries != null && i < entries.length; i++) {
        String fullName = entries[i].name;
        if (PlatformUtils.equalsIgnoreCase(svc.getType(fullName, ""), "dir")) {
          if (recurseDep) {
            if (remoteDependencyChanged(cacheTime, fullName, recurseDep, svc))
              return true;
          }
        }
        else {
          if (svc.lastModified(fullName) > cacheTime)
            return true;
        }
      }
    }
    return false;
  }
  
  private void writeFileContents(RequestContext ctx, FileService svc) {
    InputStream in = null;
    try {
      // The buffer is 200 KB, and the file is copied straight to the output stream.
      byte[] buf = new byte[204800];
      in = svc.open(cacheFilePath, "r", false);
      int len = 0;
      while ((len = in.read(buf)) != -1)
        ctx.getStream().write(buf, 0, len);
      // Set only after the whole file has been copied. A read error leaves it false.
      contentWritten = true;
    }
    catch(Exception ex) {
    }
    finally {
      if (in != null) {
        try {
          in.close();
        }
        catch(Exception ex) {
        }
      }
    }
  }
  
  private void writeFileRows(RequestContext ctx, FileService svc) {
    InputStream in = null;
    RowCollector rows = new RowCollector(ctx);
    try {
      byte[] buf = new byte[204800];
      in = svc.open(cacheFilePath, "r", false);
      int len = 0;
      while ((len = in.read(buf)) != -1)
        rows.add(ByteUtil.slice(buf, 0, len));
      contentWritten = true;
    }
    catch(Exception ex) {
    }
    finally {
      if (in != null) {
        try {
          in.close();
        }
        catch(Exception ex) {
        }
      }      
    }
  }
  
  private boolean isCacheValid(RequestContext ctx, String path, long lastModified) {
    boolean valid = true;  // the cache is always treated as valid
    
    // When cache settings exist, the path is touched on every reuse.
    if (CacheSettings.instance() != null)
      CacheUtil.touch(ctx, path);
    
    return valid;
  }
  
  public boolean isContentWritten() {
    return contentWritten;
  }
  
  /**
   * The captured output is committed only when the script finished without an exception. Close
   * errors are logged, not thrown.
   */
  public void closeCache(RequestContext ctx, Exception ex) {
    try {
      if (cacheWriter != null) {
        if (ex == null)
          cacheWriter.close();
      }
    }
    catch(Exception cacheEx) {
      ctx.logger.log("Could not write to the cache.", cacheEx);
    }
  }

  /**
   * Returns the name of the feed cache.
   * @return Returns the name of the feed cache. 
   */
  public String getName() {
    return name;
  }

  /**
   * Sets the source file on disk.
   * @param value the value to set
   */
  public void setSourceFile(String value) {
    sourceFile = value;
  }

}
