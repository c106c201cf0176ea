package com.lanvorio.quasar.tools.io;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

/** Csv reading functions
 * 
 *
 */
public final class CSVReader {

  /** Reads a file and returns a string with its contents
   * 
   * @param filename filename
   * @return string consisting of file
   */
  public static String fileToString(String filename) {
    StringBuilder sb = new StringBuilder();
    FileInputStream fstream;
    try {
      fstream = new FileInputStream(filename);
      BufferedReader br = new BufferedReader(new InputStreamReader(fstream));
      String strLine;
      while ((strLine = br.readLine()) != null) {
        sb.append(strLine).append("\n");
      }
      br.close();
      fstream.close();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return sb.toString();
  }

  /** Reads whole CsV as a matrix
   * @param csv filename
   * @param separator column separator
   * @param rowskip how many rows to be skipped from the top
   * @return matrix read from the csv file
   */
  public static double[][] readMatrix(String csv, String separator, int rowskip) {
    List<double[]> matrix = new LinkedList<double[]>();
    try {
      FileInputStream fstream = new FileInputStream(csv);
      BufferedReader br;
      br = new BufferedReader(new InputStreamReader(fstream));
      String strLine;
      int i = 0;
      while (i++ < rowskip) br.readLine();
      while ((strLine = br.readLine()) != null) {
        String[] cells = strLine.split(separator, -1);
        double[] values = new double[cells.length];
        for (int col = 0; col < cells.length; col++) {
          try {
            values[col] = Double.parseDouble(cells[col]);
          } catch (NumberFormatException e) {
            values[col] = Double.NaN;
          }
        }
        matrix.add(values);
      }
      br.close();
      fstream.close();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return matrix.toArray(new double[0][]);
  }

  /** Reads whole CsV as a matrix
   * @param csv filename
   * @param separator column separator
   * @param rowskip how many rows to be skipped from the top
   * @param colskip how many columns to be skipped from the left
   * @return matrix read from the csv file
   */
  public static double[][] readMatrix(String csv, String separator, int rowskip, int colskip) {
    List<double[]> matrix = new LinkedList<double[]>();
    try {
      FileInputStream fstream = new FileInputStream(csv);
      BufferedReader br;
      br = new BufferedReader(new InputStreamReader(fstream));
      String strLine;
      int i = 0;
      while (i++ < rowskip) br.readLine();
      while ((strLine = br.readLine()) != null) {
        String[] row = strLine.split(separator, -1);
        double[] values = new double[row.length-colskip];
        for (int col = 0; col < row.length-colskip; col++) {
          String s = row[col+colskip];
          if (!s.isEmpty()) {
            values[col] = Double.parseDouble(s);
          }
          else {
            values[col] = Double.NaN;
          }
        }
        matrix.add(values);
      }
      br.close();
      fstream.close();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return matrix.toArray(new double[0][]);
  }

  /** Reads whole CsV as a matrix
   * @param csv filename
   * @param separator column separator
   * @param rowskip how many rows to be skipped from the top
   * @param fromcol from which column to start storing
   * @param tocol column before which to stop storing
   * @return matrix read from the csv file
   */
  public static double[][] readMatrix(String csv, String separator, int rowskip, int fromcol, int tocol) {
    List<double[]> matrix = new LinkedList<double[]>();
    try {
      FileInputStream fstream = new FileInputStream(csv);
      BufferedReader br;
      br = new BufferedReader(new InputStreamReader(fstream));
      String strLine;
      int i = 0;
      while (i++ < rowskip) br.readLine();
      while ((strLine = br.readLine()) != null) {
        String[] cells = strLine.split(separator, -1);
        int rowtocol = Math.min(tocol, cells.length);
        double[] values = new double[rowtocol-fromcol];
        for (int col = fromcol; col < rowtocol; col++) {
          String s = cells[col];
          if (!s.isEmpty()) {
            values[col-fromcol] = Double.parseDouble(s);
          } else {
            values[col-fromcol] = Double.NaN;
          }
        }
        matrix.add(values);
      }
      br.close();
      fstream.close();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return matrix.toArray(new double[0][]);
  }

  /** Reads only its header and returns it as a String vector
   * @param csv filename
   * @param separator column separator
   * @return vector read from the csv file
   */
  public static String[] readHeader(String csv, String separator) {
    String[] header = null;
    try {
      FileInputStream fstream = new FileInputStream(csv);
      BufferedReader br;
      br = new BufferedReader(new InputStreamReader(fstream));
      header = br.readLine().split(separator);
      br.close();
      fstream.close();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return header;
  }

  /** Reads only its header and returns it as a String vector with range
   * @param csv filename
   * @param separator column separator
   * @param fromcol from which column to start storing
   * @param tocol column before which to stop storing
   * @return vector read from the csv file
   */
  public static String[] readHeader(String csv, String separator, int fromcol, int tocol) {
    return Arrays.copyOfRange(readHeader(csv, separator), fromcol, tocol);
  }

  /** Reads only its header and returns it as a String vector with range
   * @param csv filename
   * @param separator column separator
   * @param colskip how many columns to be skipped from the left
   * @return vector read from the csv file
   */
  public static String[] readHeader(String csv, String separator, int colskip) {
    String[] header=readHeader(csv, separator);
    return Arrays.copyOfRange(header, colskip, header.length);
  }

  /** Reads only a single row and returns it as a vector
   * @param csv filename
   * @param separator column separator
   * @param rowskip how many rows to be skipped from the top
   * @return vector read from thefile
   */
  public static double[] readRow(String csv, String separator, int rowskip) {
    double[] row = null;
    try {
      FileInputStream fstream = new FileInputStream(csv);
      BufferedReader br;
      br = new BufferedReader(new InputStreamReader(fstream));
      String strLine;
      int i = 0;
      while (i++ < rowskip) br.readLine();
      strLine = br.readLine();
      String[] rowstrs = strLine.split(separator, -1);
      row = new double[rowstrs.length];
      for (int col = 0; col < rowstrs.length; col++) {
        row[col] = rowstrs[col].isEmpty() ? Double.NaN : Double.parseDouble(rowstrs[col]);
      }
      br.close();
      fstream.close();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return row;
  }

  /** Reads only a single column and returns it as a vector
   * @param csv filename
   * @param separator column separator
   * @param rowskip how many rows to be skipped from the top
   * @param colindex the column which we would like to read
   * @return vector read from the csv file
   */
  public static double[] readColumn(String csv, String separator, int rowskip,
                                    int colindex) {
    List<Double> column = new LinkedList<Double>();
    try {
      FileInputStream fstream = new FileInputStream(csv);
      BufferedReader br;
      br = new BufferedReader(new InputStreamReader(fstream));
      String strLine;
      int i=0;
      while (i++ < rowskip) br.readLine();
      while ((strLine = br.readLine()) != null) {
        String[] cells = strLine.split(separator, -1);
        if (!cells[colindex].isEmpty()) column.add(Double.parseDouble(cells[colindex]));
        else column.add(Double.NaN);
      }
      br.close();
      fstream.close();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return ArrayUtils.toPrimitive(column.toArray(new Double[0]));
  }


}
