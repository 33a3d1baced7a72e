package de.torratix.carma4.core.util;

import de.torratix.carma4.core.data.CarmaCalPoint;
import de.torratix.carma4.core.util.localization.Localizer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

/**
 * Reads a delimited calibration file with the columns frequency, level and, optionally, phase.
 * Lines containing "*" or "#" are treated as comments and collected instead of being parsed
 * as data. Numbers are parsed with the locale set for this reader.
 * <br><br>
 * The comments are returned by {@link #getComments()}. A default delimiter is set, however this
 * can also be set with the setDelimiter() method which takes the delimiter as a string argument.
 * <br><br>
 * The values are retrieved by {@link #getCalPoints()} as a List of {@link CarmaCalPoint} objects.
 */
public class CalibrationFileReader {
    private File file; // the file-path to the calibration file in the system's local filesystem
    private Locale locale; // the locale used to parse the numbers
    private String delimiter = ""; // the string which serves as delimiter between the values in the cal file
    private boolean commentsFound = false; // flag for whether there are commented out lines or not
    private StringBuffer comments; // container for holding the comments and then later returned
    private String lineSeparator; // for printing each new line
    private boolean useDefaultCharset = false; // set when reading with ISO-8859-1 yielded no lines
    private List calPoints = new ArrayList();
    private List pendingPoints = new ArrayList();
    private float calOffset = 0.0f;
    
    /**
     * Until setDelimiter is called, delimiter holds a tab character.
     */
    public CalibrationFileReader(File file_path, Locale locale_) {
        file = file_path;
        locale = locale_;
        comments = new StringBuffer();
        lineSeparator = System.getProperty("line.separator");
        delimiter = "\t";
    }
    
    /**
     * Reads at most 50 lines whatever maxLines is, and appends "..." after them. A missing file
     * gives an empty string and a printed stack trace.
     */
    public final String getPreview(int maxLines) {
        
        StringBuffer sb = new StringBuffer();
        Scanner scanner;
        int count = 0;
        try {
            scanner = new Scanner(file, "ISO-8859-1");
            String line = null;
            while(scanner.hasNextLine() && count < 50) {
                line = scanner.nextLine();
                sb.append(line + lineSeparator);
                count++;
            }
            // No line was read as ISO-8859-1, so the file is reread with the platform charset. The
            // flag makes readCalibrationFile use that same charset.
            if(count == 0) { 
                // try again with standard 
                useDefaultCharset = true;
                scanner.close();
                scanner = new Scanner(file);
                while(scanner.hasNextLine() && count < 50) {
                    line = scanner.nextLine();
                    sb.append(line + lineSeparator);
                    count++;
                }
            }
            sb.append("...");
            scanner.close();            
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }
    
    public final void readCalibrationFile() {
        Scanner scanner;
        try {
            // The charset follows a preceding getPreview call; without one, ISO-8859-1 is used.
            if(useDefaultCharset) {
                scanner = new Scanner(file);
            } else {
                scanner = new Scanner(file, "ISO-8859-1");
            }
            
            while(scanner.hasNextLine()) {
                String line = scanner.nextLine();
                Scanner lineScanner = new Scanner(line);
                // An empty delimiter keeps Scanner's whitespace default; any other value acts as a
                // regular expression.
                if(!delimiter.equals("")) {
                    lineScanner.useDelimiter(delimiter);
                }
                // A "*" or "#" anywhere in the line makes the whole line a comment.
                if((lineScanner.findInLine("\\*") != null) || (lineScanner.findInLine("\\#") != null)) {
                    // then interpret this line as a comment/info line
                        int indexOfStar = Math.min(line.length()-1, line.indexOf('*')+1);
                        if (indexOfStar != -1) {
                            if(line.startsWith(" ", indexOfStar)) {
                                indexOfStar = Math.min(line.length() - 1, indexOfStar + 1);
                            }
                            String stripped_line = line.substring(indexOfStar);
                            comments.append(stripped_line + lineSeparator);
                        }
                } else { // then treat it as encoded data
                    // The locale applies only to hasNextDouble/nextDouble; with a German locale,
                    // for example, "1,5" is read as 1.5.
                    lineScanner.useLocale(locale);
                    List row = new ArrayList();
                    while(lineScanner.hasNextDouble()) {
                        row.add((float) lineScanner.nextDouble());
                    }
                    // If locale parsing stopped before three values, the remaining tokens are
                    // parsed with a dot decimal and rounded to two places (1.23456 becomes 1.23).
                    // Empty tokens are skipped, and the first token that cannot be parsed ends the
                    // row.
                    if(row.size() < 3) {
                        String s = "";
                        while(lineScanner.hasNext()) {
                            s = lineScanner.next();
                            if(! s.equals("")) {
                                try {
                                    float f = Float.parseFloat(s);
                                    row.add(Math.round(f * 100f)/100f);
                                } catch (NumberFormatException e) {
                                    break;
                                }
                            }
                        }
                    }
                    // A line with fewer than two numbers is dropped without adding a comment.
                    if(row.size() > 1) { // can be either 2 or more (3) numbers
                        CarmaCalPoint p = new CarmaCalPoint(row, calOffset);
                        calPoints.add(p);
                    }
                }
                lineScanner.close();
            }
            scanner.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * This reader uses the platform charset and ignores the locale: numbers need a dot decimal.
     */
    public final void readPlainFile() {
        BufferedReader fileReader = null;
        boolean firstLine = true;
        try {
            fileReader = new BufferedReader(new FileReader(file));
            String line = null;
            while((line = fileReader.readLine()) != null) {
                String trimmed = line.trim();
                // until the first data line, letters other than an exponent 'e' mark a header line
                if(trimmed.length() == 0 || (firstLine && trimmed.matches(".*[a-df-zA-DF-Z]+.*"))) {
                    appendComment(line);
                } else {
                    // A tab was chosen, but the first data line has none, so the rest of the file
                    // is split on spaces.
                    if(firstLine && delimiter.equals("\t") && (!trimmed.contains("\t"))) {
                        delimiter = " ";
                    }
                    CarmaCalPoint point = null;
                    // Runs of spaces collapse to one, e.g. "20   -1.5" splits into "20" and
                    // "-1.5".
                    String[] values = trimmed.replaceAll("[ ]+", " ").split(delimiter);
                    try {
                        // The offset is added to the level column only. Rows with other column
                        // counts are skipped and not kept as comments.
                        if (values.length == 2) {
                            point = new CarmaCalPoint(Float.parseFloat(values[0]),
                                    Float.parseFloat(values[1]) + calOffset);
                        } else if (values.length == 3){
                            point = new CarmaCalPoint(Float.parseFloat(values[0]),
                                    Float.parseFloat(values[1]) + calOffset,
                                    Float.parseFloat(values[2]));
                        }
                        if(point != null) {
                            calPoints.add(point);
                        }
                    } catch (NumberFormatException e) {
                        // firstLine stays true here, so later header lines still count as
                        // comments.
                        appendComment(line);
                        continue;
                    }
                    firstLine = false;
                }
            }
            fileReader.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();                
        }
    }
    
    /**
     * An empty line gives index -1 and is not added.
     */
    private void appendComment(String line) {
        int indexOfStar = Math.min(line.length()-1, line.indexOf('*')+1);
        if (indexOfStar != -1) {
            if(line.startsWith(" ", indexOfStar)) {
                indexOfStar = Math.min(line.length() - 1, indexOfStar + 1);
            }
            String stripped_line = line.substring(indexOfStar);
            comments.append(stripped_line + lineSeparator);
        }
    }
   
    public final String getComments() {
        return comments.toString();
    }
    
    /**
     * This is the live list, not a copy. Points from repeated reads accumulate in it.
     */
    public final List getCalPoints() {
        return calPoints;
    }
    
    public final void setLocale(Locale l) {
        locale = l;
    }
    
    /**
     * The translated tab and space labels map to the characters. Any other text is used as given,
     * as a regular expression, by both readers.
     */
    public final void setDelimiter(String delim) {
        
        if(delim.equals(Localizer.translate("DELIMITER_TAB"))) {
            delimiter = "\t";
        } else if(delim.equals(Localizer.translate("DELIMITER_SPACE"))) {
            delimiter = " ";
        } else {
            delimiter = delim;
        }
    }
    
    /**
     * Reading a file never sets this flag; only setCommentsFound changes it.
     */
    public final boolean hasComments() {
        return commentsFound;
    }
    
    public final void setCommentsFound(boolean tf) {
        commentsFound = tf;
    }
    
    /**
     * The value is narrowed to float and applies only to points read afterwards.
     */
    public final void setCalOffset(double d) {
    	calOffset = (float) d;
    }
}
