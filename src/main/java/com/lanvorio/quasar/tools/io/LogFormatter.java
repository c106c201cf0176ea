/*
 * Formats each log record as one line of the form [HH:MM:SS LEVEL] message, ended by the platform
 * line separator.
 */
package com.lanvorio.quasar.tools.io;

import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

final class LogFormatter extends Formatter {
  private static final String lineSeparator = System.getProperty("line.separator");
  @Override
  public final String format(LogRecord rec) {
    StringBuilder sb = new StringBuilder();
    // %tT takes the clock time when formatting runs, not the record's own timestamp.
    sb.append(String.format("[%tT %s] ", new Date(), String.valueOf(rec.getLevel())));
    sb.append(rec.getMessage()+lineSeparator);
    return sb.toString();
  }
}
