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
 * Reads calibration files with either parseAll or loadCalPoints. Both append to the same point and
 * comment lists.
 */
public final class CalFileParser {
	/** Pfad zur Kalibrierungsdatei. */
	private File file;

	/** Gesammelte Kommentare der Datei. */
	private StringBuffer comments;

	/**
	 * Definiert, ob für den gesamten Scan der Standardzeichensatz statt 
	 * ISO-8859-1 verwendet werden soll (festgelegt in {@link #readHead(int)}).
	 */
	private boolean useDefaultCharset = false; 

	/**
	 * Array mit Kalibrierungspunkten.
	 */
	private List calPoints = new ArrayList();

	/**
	 * Gebietsschema, mit dem die Zahlenwerte eingelesen werden.
	 */
	private Locale locale;

	/**
	 * Global definiertes Trennzeichen.
	 */
	private String delimiter = "";

	//Definiert, ob der Einlesevorgang abgebrochen worden ist
	private boolean canceled = false;

	private String lineSeparator;
	
	
	private float offset = 0F;


	public CalFileParser(File file, Locale locale){
		this.file = file;
		this.locale = locale;
		comments = new StringBuffer();
		lineSeparator = System.getProperty("line.separator");
	}


	/**
	 * Liest den Kopf der Datei (höchstens 50 Zeilen) aus und gibt ihn als String zurück.
	 * Liefert ISO-8859-1 keine Zeile, wird mit dem Standardzeichensatz erneut gelesen.
	 * 
	 * @param lines	wird nicht ausgewertet
	 * @return		String mit Daten des Kopfes
	 */
	public String readHead(int lines){
		StringBuffer sb = new StringBuffer();
		Scanner scan;
		try {
			int count = 0;
			scan = new Scanner(file, "ISO-8859-1");
			while(scan.hasNextLine() && count < 50){
				sb.append(scan.nextLine()+lineSeparator);
				count++;
			}
			// With zero lines read as ISO-8859-1, the same file is read again with the platform
			// charset, and parseAll then does the same.
			if(count == 0){
				useDefaultCharset = true;
				scan.close();
				scan = new Scanner(file);
				while(scan.hasNextLine() && count < 50){
					sb.append(scan.nextLine()+lineSeparator);
					count++;
				}
			}
			sb.append("...");
			scan.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return sb.toString();
	}


	public void parseAll(){
		Scanner scan;
		try {
			if(useDefaultCharset){
				scan = new Scanner(file);
			}
			else{
				scan = new Scanner(file, "ISO-8859-1");
			}
			while(scan.hasNextLine()){
				parseLine(scan.nextLine());
			}
			scan.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Erstellt Kalibrierungspunkte aus der zugrundeliegenden Kalibrierungsdatei.
	 */
	public void loadCalPoints(){
		try {
			// FileReader uses the platform charset and ignores useDefaultCharset.
			BufferedReader reader = new BufferedReader(new FileReader(file));
			String line;
			while((line = reader.readLine()) != null){
				String trimmed = line.trim();
				// Collapsing runs of spaces lets a single space delimiter split "100   -3.5" into
				// two fields.
				trimmed = trimmed.replaceAll("[ ]+", " "); // Mehrere Leerzeichen zusammenfassen
				// The delimiter is used as a regular expression here.
				String[] split = trimmed.split(delimiter.equals("") ? "\\s+" : delimiter);
				try{
					CarmaCalPoint calPoint = null;
					// Only 2 or 3 fields make a point, and only the level gets the offset, as in
					// parseLine. Any other count, or a field that is not a number, turns the line
					// into a comment.
					switch(split.length){
						case 3:
							calPoint = new CarmaCalPoint(
									Float.parseFloat(split[0]), 
									Float.parseFloat(split[1]) + offset, 
									Float.parseFloat(split[2]));
							break;
						case 2:
							calPoint = new CarmaCalPoint(
									Float.parseFloat(split[0]), 
									Float.parseFloat(split[1]) + offset);
							break;
					}

					/* Wenn kein Punkt kreiert wurde, liegen die Daten wahrscheinlich in fremdem 
					 * Format vor und enthalten Kommentare, die nicht mit * markiert sind:
					 */
					if (calPoint != null)
						calPoints.add(calPoint);
					else
						addComment(line);
				} catch(NumberFormatException e){
					addComment(line);
				} 
			}
			reader.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Liest einen Kommentar ein und speichert ihn in der Instanzenvariablen 
	 * {@link #comments}.
	 * 
	 * @param line	Zeile aus der Kalibrierungsdatei, die einen Kalibrierungspunkt enthalten könnte
	 */
	private void addComment(String line) {
		// Text nach dem ersten Stern, ohne Stern ab Zeilenanfang; leere Zeilen ergeben -1
		int index = Math.min(line.length()-1, line.indexOf('*')+1);
		if(index != -1){
			// Ein Leerzeichen nach dem Stern überspringen
			if(line.startsWith(" ", index)){
				index = Math.min(line.length()-1, index+1);
			}
			String comment = line.substring(index);
			comments.append(comment+lineSeparator);
		}
	}


	/**
	 * Verarbeitet eine Zeile aus der Kalibrierungsdatei, wandelt sie in einen Kalibrierungspunkt um 
	 * und fügt diesen dem Array {@link #calPoints} hinzu. Falls die Zeile '*' oder '#' 
	 * enthält, wird der Kommentar der Instanzvariablen {@link #comments} hinzugefügt.
	 * 
	 * @params line	Zeile aus der Kalibrierungsdatei, die einen Kalibrierungspunkt enthalten könnte
	 */
	private void parseLine(String line) {
		Scanner scan_line = new Scanner(line);
		
		if(!delimiter.equals(""))
			scan_line.useDelimiter(delimiter);
		
		// Kommentarzeile (enthält * oder #)
		if(scan_line.findInLine("\\*")!=null || scan_line.findInLine("\\#")!=null){
			// Kommentar kann mit Stern, mit anderen Stern oder keinem Stern beginnen
			int index = Math.min(line.length()-1, line.indexOf('*')+1); 
			if(index != -1){
				// Ein Leerzeichen nach dem Stern überspringen
				if(line.startsWith(" ", index)){
					index = Math.min(line.length()-1, index+1);
				}
				String comment = line.substring(index);
				comments.append(comment+lineSeparator);
			}
		} 
		// Verarbeitung der Kalibrierungspunkte: 
		else{
			// The locale is applied only to the value branch, so that "1,5" reads as 1.5 under a
			// German locale.
			scan_line.useLocale(locale);
			List calList = new ArrayList(); // Hält einen Kalibrierungspunkt, d.h. Frequenz/Nivweau
			while(scan_line.hasNextDouble())
				calList.add((float)scan_line.nextDouble());
			if(calList.size()<3){
				// Nicht zwingend, aber es werden max. 3 Messwerte pro Kalibrierungspunkt erwartet
				while(scan_line.hasNext()){
					String value_string = scan_line.next();
					if (!value_string.equals("")) {
						try{
							float value = Float.parseFloat(value_string);
							calList.add(Math.round(value*100F)/100F);
						} catch (NumberFormatException nfe){
							break;
						}
					}
				}
			}
			// A single value makes no point, and the line is then dropped without being kept as a
			// comment.
			if (calList.size() > 1){
				CarmaCalPoint calPoint = new CarmaCalPoint(calList, offset);
				calPoints.add(calPoint);
			}
		}
		scan_line.close();
	}


	public String getComment(){
		return comments.toString();
	}


	public List getCalPoints() {
		return calPoints;
	}


	public void setLocale(Locale locale){
		this.locale = locale;
	}


	public void setDelimiter(String delimiter) {
		// The localized labels for tab and space map to the real characters. Any other text is
		// used as given, as a regex delimiter.
		if(delimiter.equals(Localizer.getValue("DELIMITER_TAB"))){
			this.delimiter = "\t";
		} else if(delimiter.equals(Localizer.getValue("DELIMITER_SPACE"))){
			this.delimiter = " ";
		} else{
			this.delimiter = delimiter;
		}
	}


	public boolean isCanceled() {
		return canceled;
	}


	public void cancel(boolean cancel) {
		this.canceled = cancel;
	}
	
	
	public void setOffset(double offset){
		this.offset = (float) offset;
	}
}
