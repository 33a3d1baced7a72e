/*
 * Collects platform helpers around an operating system detected once at class load: most methods
 * branch on it to pick launch commands, a key string and the per-user settings and log folders. A
 * second static block parses the running Java version into javaVersion. Folder helpers move and
 * delete trees, and getRcpDir combines them to migrate an old folder into a new one. The remaining
 * methods hand URLs and files to the desktop, write WAV audio, and pad or wrap text.
 */
package de.torratix.tools;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public class SystemTools {
	/**
	 * Initialized during class loading, so all later calls branch on the same value.
	 */
	private static OS_LIST				osType	= detectOsType();
	private static String				userHome	= System.getProperty( "user.home" );

	public static enum OS_LIST {
		WINDOWS,
		MAC,
		LINUX,
		SOLARIS
	};

	/**
	 * Checks the lower-cased os.name for substrings in this order; anything not matched as
	 * Windows, Mac or SunOS is treated as LINUX.
	 */
	public static OS_LIST detectOsType() {
		String os = System.getProperty( "os.name" ).toLowerCase();
		if ( os.indexOf( "windows" ) != -1 ) {
			return OS_LIST.WINDOWS;
		} else if ( os.indexOf( "mac" ) != -1 ) {
			return OS_LIST.MAC;
		} else if ( os.indexOf( "sunos" ) != -1 ) {
			return OS_LIST.SOLARIS;
		} else {
			return OS_LIST.LINUX;
		}
	}

	/**
	 * The OS detected once when the class loads.
	 */
	public static OS_LIST getOperatingSystem() {
		return osType;
	}

	/**
	 * Outside Mac, "." resolves to a path like /home/u/app/. and dropping its last character gives
	 * /home/u/app/, so both branches end with a separator.
	 */
	public static String getWorkingDirectory() {
		if ( osType == OS_LIST.MAC ) {
			String path = System.getProperty( "user.dir" );
			return path + File.separator;
		} else {
			File currentDir = new File( "." );
			String path = currentDir.getAbsolutePath();
			return path.substring( 0, path.length() - 1 );
		}
	}

	private static String getCurrentDirPath() {
		File currentDir = new File( "." );
		String path = currentDir.getAbsolutePath();
		return path.substring( 0, path.length() - 1 );
	}

	/**
	 * Mac starts a new instance through open with -n and -a; Windows runs the executable from the
	 * current directory; every other system runs the jar with java and a 1024 MB heap limit.
	 */
	public static List getLaunchCommand() {
		ArrayList<String> command = new ArrayList();
		if ( osType == OS_LIST.MAC ) {
			command.add( "open" );
			command.add( "-na" );
			command.add( "Torratix-CARMA.app" );
		} else if ( osType == OS_LIST.WINDOWS ) {
			command.add( getCurrentDirPath() + "Torratix-CARMA.exe" );
		} else {
			if ( OS_LIST.LINUX == osType ) {
				command.add( "java" );
			} else {
				command.add( "java" );
			}
			command.add( "-Xmx1024M" );
			command.add( "-jar" );
			command.add( getCurrentDirPath() + "Torratix-CARMA.jar" );
		}
		return command;
	}

	public static String getShowInExplorerKey() {
		if ( osType == OS_LIST.MAC ) {
			return "SHOW_IN_EXPLORER_MAC";
		} else if ( osType == OS_LIST.WINDOWS ) {
			return "SHOW_IN_EXPLORER_WINDOWS";
		} else {
			return "SHOW_IN_EXPLORER";
		}
	}

	/**
	 * Returns true only once browse returned without error; missing desktop or browse support
	 * leaves false, and a bad URI or IOException is printed and also yields false.
	 */
	public static boolean openUrl( String url ) {
		boolean ret = false;
		try {
			if ( java.awt.Desktop.isDesktopSupported() ) {
				java.awt.Desktop desktop = java.awt.Desktop.getDesktop();
				if ( desktop.isSupported( java.awt.Desktop.Action.BROWSE ) ) {
					java.net.URI uri = new java.net.URI( url );
					desktop.browse( uri );
					ret = true;
				}
			}
		} catch ( IOException e ) {
			e.printStackTrace();
		} catch ( URISyntaxException e ) {
			e.printStackTrace();
		}
		return ret;
	}

	public static boolean openFile( File file ) {
		boolean ret = false;
		try {
			if ( java.awt.Desktop.isDesktopSupported() ) {
				java.awt.Desktop desktop = java.awt.Desktop.getDesktop();
				desktop.open( file );
				ret = true;
			}
		} catch ( IOException e ) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Deletes depth-first, then dir itself. Only that last delete decides the result, but a
	 * directory still holding an undeleted child cannot be removed, so failures below also surface
	 * as false.
	 */
	public static boolean deleteRecursive(
			File dir, boolean first ) {
		if ( dir.exists() ) {
			File[] files = dir.listFiles();
			for ( int i = 0; i < files.length; i++ ) {
				if ( files[ i ].isDirectory() ) {
					deleteRecursive( files[ i ], true );
				} else {
					files[ i ].delete();
				}
			}
		}
		return ( dir.delete() );
	}


	/**
	 * Files are moved with renameTo, not copied, so they leave currentDir. Returns false if any
	 * file could not be moved.
	 */
	private static boolean moveContents(
			File currentDir, File outputDir ) {
		if ( currentDir.exists() ) {
			boolean ok = true;
			File[] files = currentDir.listFiles();
			for ( int i = 0; i < files.length; i++ ) {
				if ( files[ i ].isDirectory() ) {
					File newDir = new File( outputDir, files[ i ].getName() );
					// directories missing in the target are created before being descended into
					if ( !newDir.exists() ) {
						newDir.mkdirs();
					}
					// Source directories are emptied but left in place, so callers delete the tree
					// afterwards, as getRcpDir does.
					ok &= moveContents( files[ i ], newDir );
				} else {
					File newFile = new File( outputDir, files[ i ].getName() );
					// A file that renameTo cannot move stays put and turns ok false, while the
					// loop goes on with the rest.
					ok &= files[ i ].renameTo( newFile );
				}
			}
			return ok;
		} else {
			return true;
		}
	}

	public static File getCarmaDir() {
		return getTorratixDir( "CARMA", true );
	}

	/**
	 * Moves the content of a legacy "RPC" folder into "RCP" before returning it.
	 */
	public static File getRcpDir() {
		File dir = getTorratixDir( "RPC", true );
		if ( dir.exists() ) {
			// The old folder is deleted only when every file moved. Since it was requested with
			// create set, an absent old folder is first created, then found empty and deleted.
			if ( moveContents( dir, getTorratixDir( "RCP", true ) ) ) {
				deleteRecursive( dir, true );
			}
		}
		return getTorratixDir( "RCP", true );
	}

	/**
	 * With create set, missing folders are made; the File is returned either way, so callers
	 * cannot assume it exists.
	 */
	public static File getTorratixDir( String subdir, boolean create ) {
		String path = "";
		if ( osType == OS_LIST.MAC ) {
			path = userHome + "/Library/Preferences/Torratix";
		} else if ( osType == OS_LIST.WINDOWS ) {
			String appData = System.getenv( "APPDATA" );
			path = appData + "/Torratix";
		} else {
			// LINUX
			path = userHome + "/Torratix";
		}
		if ( subdir != null ) {
			path += "/" + subdir;
		}
		File dir = new File( path );
		if ( create && !dir.exists() ) {
			dir.mkdirs();
		}
		return dir;
	}

	/**
	 * Never creates the folder; outside Mac it is log under the working directory.
	 */
	public static File getLogDir() {
		File dir = null;
		if ( osType == OS_LIST.MAC ) {
			String path = userHome + "/Library/Logs/Torratix";
			dir = new File( path );
		} else {
			dir = new File( getWorkingDirectory(), "log" );
		}
		return dir;
	}

	public static boolean writeWav( AudioInputStream audioStream, File file ) {

		boolean ret = true;
		AudioFileFormat.Type fileType = AudioFileFormat.Type.WAVE;
		try {
			AudioSystem.write( audioStream, fileType, file );
		} catch ( IOException e ) {
			ret = false;
			e.printStackTrace();
		}
		return ret;
	}

	public static void main( String[ ] args ) {
	}

	public static double  	javaVersion;

	static {
		String java = System.getProperty("java.version");

		// keep major.minor, e.g. "1.7" of "1.7.1"
		int n = 0;
		int i;
		for ( i = 0; i < java.length() && n < 2; i++) {
			if ( java.charAt(i) == '.' ) {
				n++;
			}
		}
	
		// Stopping at the second dot leaves i one past it, so i - 1 cuts just before it: for
		// "1.7.1", i is 4. With fewer dots the whole string is kept, so "11" parses as 11.0.
		javaVersion = Double.parseDouble( java.substring( 0, n < 2 ? i : i - 1 ) );
	}
	
	public static String padRight(String s, int n) {
	     return String.format("%1$-" + n + "s", s);  
	}

	/**
	 * Prepends n - s.length() spaces: padLeft("42", 5) gives "   42"; if s is n characters or
	 * longer, s comes back unchanged.
	 */
	public static String padLeft(String s, int n) {
	    StringBuffer sb = new StringBuffer();
	    n -= s.length();
	    for (int i=0; i<n; i++)
	    	sb.append(" ");
	    String ret = sb.append(s).toString();

	    return ret;
	}
	
	/**
	 * Splitting on \\s+ collapses whitespace runs; a break inserts the line separator and
	 * linePrefix, and the first line gets no prefix.
	 */
	public static String wrapText(String s, int width, String linePrefix)
	{
		int col = 0;
		StringBuffer sb = new StringBuffer();

		String[] words = s.split("\\s+");
		String lineSeperator = System.getProperty("line.separator");		
		for (int i=0; i<words.length; i++)
		{
			String word = words[i];
			// Only word lengths are counted, not the spaces between them. With 10-character words
			// and a width of 60, the sixth word reaches 60 and starts a new line.
			col += word.length();
			if      (col < width)
			{
				sb.append(word).append(" ");
			}				
			else
			{
				// linePrefix prefixes each continuation line. Every word keeps a
				// trailing space, including the last one.
				sb.append(lineSeperator).append(linePrefix);
				sb.append(word).append(" ");
				// Restarts at zero, so the word just moved does not count toward its new line.
				col = 0;
			}
		}
		return sb.toString();
	}
	
}
