/*
 * Keeps one lazily created dispatcher whose listeners are held in registration order; dispatch and
 * log call them one by one on the caller's thread, so a slow listener delays the ones after it.
 * dispatchDevice ignores its device and behaves like dispatch. logXml builds a fresh transformer
 * per call and passes its output, or the raw input, to log. A listener added or removed from
 * inside a callback makes the running iterator throw ConcurrentModificationException.
 */
package de.torratix.rcp.core;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.XMLConstants;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import de.torratix.rcp.core.remote.devices.DevicePlaceholder;

/**
 * The message bus of the remote code: passes each CoreMessage to all listeners (onCoreMessage)
 * and each log text to their onLogMessage.
 */
public final class MessageDispatcher {
	private static MessageDispatcher instance = null;
	private ArrayList listeners = new ArrayList();

	public static MessageDispatcher getInstance() {
		if (instance == null) {
			instance = new MessageDispatcher();
		}
		return instance;
	}

	/**
	 * Duplicates are kept, so a listener added twice receives every message twice; removeListener
	 * drops only the first occurrence.
	 */
	public final void addListener(MessageListener listener) {
		listeners.add(listener);
	}

	public final void removeListener(MessageListener listener) {
		listeners.remove(listener);
	}

	public final void dispatch(CoreMessage message) {
		for (final Iterator it = listeners.iterator(); it.hasNext();) {
			((MessageListener) it.next()).onCoreMessage(message);
		}
	}

	public final void dispatchDevice(CoreMessage message, DevicePlaceholder device) {
		dispatch(message);
	}

	public final void log(String text) {
		for (final Iterator it = listeners.iterator(); it.hasNext();) {
			((MessageListener) it.next()).onLogMessage(text);
		}
	}

	/**
	 * Indents the XML before logging it; text that does not parse is logged as it is.
	 */
	public final void logXml(String xml) {
		String text = xml;
		try {
			TransformerFactory factory = TransformerFactory.newInstance();
			factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
			// Created without a stylesheet, this is an identity transform: it copies the document
			// unchanged and only re-indents it.
			Transformer transformer = factory.newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			StringWriter writer = new StringWriter();
			transformer.transform(new StreamSource(new StringReader(xml)), new StreamResult(writer));
			text = writer.toString();
		} catch (Exception e) {
		}
		log(text);
	}
}
