package com.lanvorio.quasar.tools.io;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import org.apache.commons.lang3.exception.ExceptionUtils;

/** Support class for functions that abstracts the write operations for Quasar.
 * 
 *
 */
public class Log {
  private static String osName = System.getProperty("os.name").toLowerCase();

  static {
    try {
      com.google.ortools.Loader.loadNativeLibraries();
    } catch (Throwable e) {
        System.err.println("Log: OR-tools native libraries could not be loaded: " + e);
    }
  }

  private static final Logger logger = Logger.getLogger(Log.class.getName());
  private static Handler consoleHandler;
  private static Handler fileHandler;
  private static int maxLogSize;

  static {
    maxLogSize = 50*1024*1024;
    LogManager.getLogManager().reset();
    consoleHandler = new ConsoleHandler();
    consoleHandler.setFormatter(new LogFormatter());
    consoleHandler.setLevel(Level.INFO);
    logger.addHandler(consoleHandler);
    logger.setLevel(Level.FINE);
    Thread.setDefaultUncaughtExceptionHandler( new Thread.UncaughtExceptionHandler() {
      @Override
      public final void uncaughtException(Thread t, Throwable e) {
        logger.severe(ExceptionUtils.getStackTrace(e));
      }
    });

  }

  /**
   * @return quasars logger
   */
  public static Logger getLogger() {
    return logger;
  }

  /**
   * Explicitly sets the location where log files will be saved.
   * @param destinationPath  Path and/or filename where log files will be saved.
   */
  public static void writeLog(String destinationPath) {
    fileHandler = null;
    try {
      fileHandler = new FileHandler(destinationPath, maxLogSize, 1, false); // limit the number of log files
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    Runtime.getRuntime().addShutdownHook(new Thread()
    {
      @Override
      public final void run()
      {
         fileHandler.close();
      }
    });

    fileHandler.setFormatter(new LogFormatter());
    fileHandler.setLevel(logger.getLevel());
    logger.addHandler(fileHandler);

  }

  /**
   * Writes the log file and sets the logger to the FINER log level
   * @param destinationPath  Path and/or filename where log files will be saved.
   */
  public static void writeLogDebug(String destinationPath) {
    logger.setLevel(Level.FINER);
    Log.writeLog(destinationPath);
  }
  /**
   * Disables log messages on Console
   */
  public static void consoleOff() { consoleHandler.setLevel(Level.OFF); }
  /**
   * Enables default (INFO) log level for messages on Console
   */
  public static void consoleInfo() { consoleHandler.setLevel(Level.INFO); }
  /**
   * Enables the FINE log level for messages on Console
   */
  public static void consoleFine() { consoleHandler.setLevel(Level.FINE); }

  /** Is current operating system Windows?
   * @return result of test
   */
  public static boolean isWindows() {
    if (osName.indexOf("win") >= 0) return true;
    else return false;
  }

  /** Is current operating system MAC?
   * @return result of test
   */
  public static boolean isMac() {
    if (osName.indexOf("mac") >= 0) return true;
    else return false;
  }

  /** Is current operating system Linux?
   * @return result of test
   */
  public static boolean isLinux() {
    if (osName.indexOf("nux") >= 0) return true;
    else return false;
  }
}
