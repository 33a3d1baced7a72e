/*
 * Filters files for a Swing file chooser by filename ending. The constructors store a description
 * and a lower-cased copy of the extensions, and accept compares them against the lower-cased
 * absolute path. A filter made with the no-argument constructor has no description and no
 * extensions, so accept lets every file through and getFirstExtension returns null.
 */
package de.torratix.tools.gui;

import java.io.File;

import javax.swing.filechooser.FileFilter;

 public final class ExtensionFileFilter extends FileFilter {
    // ----------------------------------------------------------------------
    // Private instance variables
    // ----------------------------------------------------------------------

    private String description;

    private String[] extensions;

    // ----------------------------------------------------------------------
    // Constructors
    // ----------------------------------------------------------------------

    public ExtensionFileFilter() {
    }

    public ExtensionFileFilter(String description, String extension) {

        // Wraps the single extension in a one-element array so both constructors share the copying
        // and lower-casing.
        this(description, new String[] { extension });
    }

    /**
      * Ohne Beschreibung wird die erste Endung als Beschreibung verwendet.
      * Die Endungen werden kleingeschrieben in einer Kopie abgelegt.
      */

    public ExtensionFileFilter(String description, String[] extensions) {

        if(description == null)
            description = extensions[0];
        
        this.description = description;

        // The clone keeps later changes to the caller's array out of the filter, and the loop
        // below lower-cases only this copy.
        this.extensions = extensions.clone();

        for(int i = this.extensions.length -1; i >= 0; --i)
            this.extensions[i] = this.extensions[i].toLowerCase();
    }

    // ----------------------------------------------------------------------
    // Public instance methods
    // ----------------------------------------------------------------------

    public final String getDescription() { return description; }

    public final String getFirstExtension() { if(extensions != null) return extensions[0]; else return null; }

    /**
      * Verzeichnisse werden immer akzeptiert, ebenso alle Dateien, wenn keine
      * Beschreibung gesetzt ist.
      */

    public final boolean accept(File f) {
        if(f.isDirectory())
            return true;

        // Only the no-argument constructor leaves the description null, because the other
        // constructors replace null with the first extension; a null description means every file
        // is accepted.
        if(description == null)
            return true;

        String fn = f.getAbsolutePath().toLowerCase();

        for(int i = extensions.length -1; i >= 0; --i) {
            String ext = extensions[i];

            // A dot must sit directly before the match, so with extension "txt" the path
            // "/a/b.txt" passes but "/a/btxt" does not; extensions are therefore given without
            // their dot.
            if(fn.endsWith(ext) && fn.charAt(fn.length() - ext.length() -1) == '.')
                return true;
        }

        return false;
    }
}
