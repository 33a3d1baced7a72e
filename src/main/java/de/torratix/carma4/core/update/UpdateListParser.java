/*
 * Downloads an XML update list from a URL and builds a name-sorted map from device name to
 * UpdateDevice. A StAX event loop tracks the current device and file: a device start tag creates a
 * device, and a file start tag creates a file from its attributes. Filename, date and comment tags
 * fill that file, a file end tag adds it to the device, and a device end tag stores the device. On
 * a malformed URL, I/O or stream error, the map built so far is returned.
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

public final class UpdateListParser {

	public static TreeMap parseDevices(String url) {
		UpdateDevice device = null;
		UpdateFile file = null;

		TreeMap devices = new TreeMap();
		try {
			XMLInputFactory inFactory = XMLInputFactory.newInstance();
			// the update list comes from the network: no DTDs or external entities
			inFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
			inFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			URL li = new URL(url);

			InputStream in = li.openStream();

			try {
			XMLEventReader eventReader = inFactory.createXMLEventReader(in);

			try {
				while (eventReader.hasNext()) {
					XMLEvent event = eventReader.nextEvent();
					if (event.isStartElement()) {
						StartElement element = event.asStartElement();
						// Only the name attribute of a device is read, and any others are ignored.
						if (element.getName().getLocalPart() == "device") {
							device = new UpdateDevice();
							Iterator it = element.getAttributes();
							while (it.hasNext()) {
								Attribute attr = (Attribute) it.next();
								if (attr.getName().toString().equals("name")) {
									device.setName(attr.getValue());
								}
							}
						}
						if (element.getName().getLocalPart() == "file") {
							file = new UpdateFile();
							Iterator it = element.getAttributes();
							while (it.hasNext()) {
								Attribute attr = (Attribute) it.next();
								if (attr.getName().toString().equals("type")) {
									file.setType(attr.getValue());
								}
								if (attr.getName().toString().equals("version")) {
									file.setVersion(attr.getValue());
								}
								if (attr.getName().toString().equals("mac")) {
									file.setMac(attr.getValue());
								}
							}
						}

						// The text is taken from the event right after the start tag, so it must
						// arrive as one character event; continue skips the end-tag checks for
						// that event.
						if (event.isStartElement()) {
							if (event.asStartElement().getName()
									.getLocalPart().equals("filename")) {
								event = eventReader.nextEvent();
								file.setFilename(event.asCharacters()
										.getData());
								continue;
							}
						}

						if (event.asStartElement().getName().getLocalPart()
								.equals("date")) {
							event = eventReader.nextEvent();
							file.setDate(event.asCharacters().getData());
							continue;
						}

						if (event.asStartElement().getName().getLocalPart()
								.equals("comment")) {
							event = eventReader.nextEvent();
							file.setComment(event.asCharacters().getData());
							continue;
						}
					}

					// A file attaches to whichever device was opened last, so file elements must
					// sit inside a device element.
					if (event.isEndElement()) {
						EndElement endElement = event.asEndElement();
						if (endElement.getName().getLocalPart() == "file") {
							device.getName();
							device.addFile(file);
						}
					}

					if (event.isEndElement()) {
						EndElement endElement = event.asEndElement();
						if (endElement.getName().getLocalPart() == "device") {
							// A later device with the same name replaces the earlier one in the
							// map.
							devices.put(device.getName(), device);
						}
					}
				}
			} catch (XMLStreamException e) {

			} finally {
				// Closes the reader before the stream; the outer finally still closes the stream
				// if creating the reader fails.
				eventReader.close();
			}
			} finally {
				in.close();
			}
		} catch (MalformedURLException e1) {
		} catch (IOException e1) {

		} catch (XMLStreamException e) {
			e.printStackTrace();
		}
		return devices;
	}
}
