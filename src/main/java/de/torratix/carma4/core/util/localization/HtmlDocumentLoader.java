/*
 * Looks up a document name through this class's resources, relative to its package.
 */
package de.torratix.carma4.core.util.localization;

import java.net.URL;

public class HtmlDocumentLoader {
    
    public URL getDocumentsURL(String docName){
        return getClass().getResource(docName);
    }
}
