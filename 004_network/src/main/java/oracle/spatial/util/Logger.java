package oracle.spatial.util;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

/**
 * The one logger of the spatial services. Each class gets a named logger; all loggers write to
 * the global output streams (System.err until one is set) the messages at or above the global
 * level, optionally prefixed with the time and the thread name.
 */
public class Logger
{
  private static final String[] LEVEL_NAMES =
    {"FATAL", "ERROR", "WARN", "INFO", "DEBUG", "FINEST"};
  private static final int FATAL = 0, ERROR = 1, WARN = 2, INFO = 3, DEBUG = 4, FINEST = 5;

  private static final List<PrintStream> outputStreams = new ArrayList<PrintStream>();
  private static int level = INFO;
  private static boolean logTime = true;
  private static boolean logThreadName = false;

  static
  {
    outputStreams.add(System.err);
  }

  private final String name;

  private Logger(String name)
  {
    this.name = name;
  }

  public static Logger getLogger(String name)
  {
    return new Logger(name);
  }

  /** Replaces all output streams with this one. */
  public static synchronized void setGlobalOutputStream(PrintStream ps)
  {
    outputStreams.clear();
    outputStreams.add(ps);
  }

  /** Adds a stream that receives every message beside the ones already set. */
  public static synchronized void addGlobalOutputStream(PrintStream ps)
  {
    outputStreams.add(ps);
  }

  /**
   * Reads log_level (fatal, error, warn, info, debug or finest), log_time and log_thread_name
   * (true or false). A missing or empty value leaves the setting as it is.
   */
  public static synchronized void readGlobalConfig(Properties prop)
  {
    String value = prop.getProperty("log_level");
    if (value != null && value.length() > 0)
    {
      for (int i = 0; i < LEVEL_NAMES.length; i++)
        if (LEVEL_NAMES[i].equalsIgnoreCase(value.trim()))
          level = i;
    }
    value = prop.getProperty("log_time");
    if (value != null && value.length() > 0)
      logTime = Boolean.valueOf(value.trim()).booleanValue();
    value = prop.getProperty("log_thread_name");
    if (value != null && value.length() > 0)
      logThreadName = Boolean.valueOf(value.trim()).booleanValue();
  }

  public void fatal(Object message)  { log(FATAL, message); }
  public void error(Object message)  { log(ERROR, message); }
  public void warn(Object message)   { log(WARN, message); }
  public void info(Object message)   { log(INFO, message); }
  public void debug(Object message)  { log(DEBUG, message); }
  public void finest(Object message) { log(FINEST, message); }

  /** Writes one line per message; a Throwable is followed by its stack trace. */
  private void log(int msgLevel, Object message)
  {
    synchronized (Logger.class)
    {
      if (msgLevel > level)
        return;
      StringBuilder line = new StringBuilder();
      if (logTime)
        line.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date())).append(' ');
      if (logThreadName)
        line.append('[').append(Thread.currentThread().getName()).append("] ");
      line.append(LEVEL_NAMES[msgLevel]).append(' ').append(name).append(": ").append(message);
      for (PrintStream ps : outputStreams)
      {
        ps.println(line);
        if (message instanceof Throwable)
          ((Throwable) message).printStackTrace(ps);
        ps.flush();
      }
    }
  }
}
