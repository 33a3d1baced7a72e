/*
 * Reads the update XML from a URL with a StAX event reader and builds a map from device name to
 * DeviceUpdate, each holding its FileUpdate entries. A device start tag opens a new DeviceUpdate
 * and a file start tag a new FileUpdate; the text of filename, date and comment children fills the
 * current FileUpdate, the file end tag adds it to the current device, and the device end tag
 * stores the device. The current device and file live only in local variables, so a file must come
 * after its device. Read or parse errors end the loop and return what was collected.
 */
package de.torratix.carma4.core.update;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.TreeMap;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/**
 * Liest die XML-Datei im Netz
 * 
 */
public final class UpdateXmlParser {

    /**
     * Holt die Liste der Geraete mit aktuellen Update-Verzeichnissen
     * 
     * @param url Link zur Datei
     * @return Liste mit Geraetenamen und Update-Verzeichnissen
     */
    public static TreeMap fetchDevices(final String url) {

        XMLEvent event = null;
        DeviceUpdate curDevice = null;
        FileUpdate curFile = null;
        // TreeMap keeps device names sorted; a later device with the same name replaces an earlier
        // one.
        TreeMap devices = new TreeMap();

        try {
            XMLInputFactory factory = XMLInputFactory.newInstance();
            // Keine externen Entities aufloesen
            factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);

            // Open the stream of the URL
            InputStream is = new URL(url).openStream();
            // The nested try blocks close the reader first and then the stream, even when parsing
            // stops early.
            try {
            String string;
            XMLEventReader eventReader = factory.createXMLEventReader(is);

            try {
                while (eventReader.hasNext()) {
                    // Event is reassigned again below when a child's text is read.
                    event = eventReader.nextEvent();
                    if (event.isStartElement()) {
                        StartElement element = event.asStartElement();

                        if (element.getName().getLocalPart() == ("device")) {
                            curDevice = new DeviceUpdate();
                            Iterator attributes = element.getAttributes();
                            while (attributes.hasNext()) {
                                Attribute attribute = (Attribute) attributes.next();
                                // The name is compared through the QName's string form, which also
                                // carries any namespace URI.
                                if (attribute.getName().toString().equals("name")) {
                                    curDevice.setName(attribute.getValue());
                                }
                            }
                        }

                        if (element.getName().getLocalPart() == ("file")) {
                            curFile = new FileUpdate();
                            Iterator attributes = element.getAttributes();
                            while (attributes.hasNext()) {
                                Attribute attribute = (Attribute) attributes.next();
                                if (attribute.getName().toString().equals("type")) {
                                    curFile.setType(attribute.getValue());
                                }
                                if (attribute.getName().toString().equals("version")) {
                                    curFile.setVersion(attribute.getValue());
                                }
                                if (attribute.getName().toString().equals("mac")) {
                                    curFile.setMac(attribute.getValue());
                                }
                            }
                        }

                        // Always true at this point, because this block sits inside the
                        // start-element branch.
                        if (event.isStartElement()) {
                            string = event.asStartElement().getName().getLocalPart();
                            if (string.equals("filename")) {
                                // The event after the start tag is read as character data, so the
                                // element must contain text or asCharacters throws; curFile must
                                // already be set by an earlier file tag.
                                event = eventReader.nextEvent();
                                string = event.asCharacters().getData();
                                curFile.setFileName(string);
                                // Continue skips the end-element checks, since event now holds the
                                // text and not a tag.
                                continue;
                            } else if (event.asStartElement().getName().getLocalPart().equals("date")) {
                                event = eventReader.nextEvent();
                                string = event.asCharacters().getData();
                                curFile.setDate(string);
                                continue;
                            } else if (event.asStartElement().getName().getLocalPart().equals("comment")) {
                                event = eventReader.nextEvent();
                                string = event.asCharacters().getData();
                                curFile.setComment(string);
                                continue;
                            }
                        }
                    }

                    if (event.isEndElement()) {
                        EndElement element = event.asEndElement();
                        // Adds the finished FileUpdate to the device opened most recently.
                        if (element.getName().getLocalPart() == ("file")) {
                            curDevice.getName();
                            curDevice.addFile(curFile);
                        }
                    }
                    if (event.isEndElement()) {
                        EndElement element = event.asEndElement();
                        if (element.getName().getLocalPart() == ("device")) {
                            // The device is stored under its name attribute only once its closing
                            // tag is reached.
                            devices.put(curDevice.getName(), curDevice);
                        }
                    }
                }
            } catch (XMLStreamException e) {

            } finally {
                // A stream error thrown by the loop is caught before this point, so the devices
                // read so far are kept.
                eventReader.close();
            }

            } finally {
                is.close();
            }
        } catch (MalformedURLException e) {

        } catch (IOException e) {

        } catch (XMLStreamException e) {
            e.printStackTrace();
        }

        // Empty when the URL is malformed or cannot be opened; otherwise every device completed
        // before any parse error.
        return devices;
    }
}
