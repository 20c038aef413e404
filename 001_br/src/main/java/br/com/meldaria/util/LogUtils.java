/*
 * Creates java.util.logging loggers whose level comes from a system property, and logs warnings
 * only once per thread for a repeated message.
 */
package br.com.meldaria.util;

import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LogUtils
{
  private LogUtils()
  {
  }

  /**
   * Deduplicates per thread by message alone: an exception whose message equals the stored one,
   * both null included, is not logged, while a different message is logged and becomes the new
   * reference.
   */
  public static void logIfNew(ThreadLocal<Throwable> lastException, Exception e, Logger logger)
  {
    Throwable storedException = lastException.get();
    if ((storedException == null) || (!Objects.equals(storedException.getMessage(), e.getMessage())))
    {
      lastException.set(e);
      logger.log(Level.WARNING, e.getMessage(), e);
    }
  }

  public static Logger getLogger(String enableParam, String name) {
    // A non-null enableParam picks the property suffix while the logger keeps name; each call
    // resets the level on the shared logger for that name.
    if (enableParam != null)
      return getLogger(getLevel(enableParam), name);
    return getLogger(getLevel(name), name);
  }

  public static Logger getLogger(String name)
  {
    return getLogger(getLevel(name), name);
  }

  /**
   * Reads the system property "meldaria.log.level." followed by the name. If it is absent or
   * unparseable, the level defaults to WARNING.
   */
  private static Level getLevel(String name) {
    Level level = Level.WARNING;
    String param = "meldaria.log.level." + name;
    try
    {
      String property = System.getProperty(param);
      if (property != null)
        level = Level.parse(property);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return level;
  }

  private static Logger getLogger(Level level, String name) {
    Logger logger = Logger.getLogger(name);
    logger.setLevel(level);
    return logger;
  }
}
