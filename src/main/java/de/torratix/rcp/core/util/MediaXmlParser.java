/*
 * Turns XML text into the program's media objects and writes media items back out as DIDL
 * elements. Renderer event XML is walked into an ItemDetails, and any track metadata embedded in
 * it is parsed again as DIDL through parseItemList and parseDidlItems. The same DIDL walker fills
 * playlists read from files, while buildDidlItem produces the matching elements for saving.
 * Breadcrumb bookmark files are loaded into the shared BookmarkStore, and a remote newsfeed is
 * read into VersionInfo entries. Every reader gets a fresh parser from createParser, so calls
 * share no parser state.
 */
package de.torratix.rcp.core.util;

import de.torratix.rcp.core.upnp.objects.AudioInfo;
import de.torratix.rcp.core.upnp.objects.BookmarkGroup;
import de.torratix.rcp.core.upnp.objects.CDContainer;
import de.torratix.rcp.core.upnp.objects.CDItem;
import de.torratix.rcp.core.upnp.objects.BookmarkStore;
import de.torratix.rcp.core.upnp.objects.MediaSource;
import de.torratix.rcp.core.upnp.objects.Playlist;
import de.torratix.rcp.core.upnp.objects.ItemDetails;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.cybergarage.xml.Attribute;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public final class MediaXmlParser {
    
    /**
     * Holds the most recently constructed parser, whether it came from getInstance or from a
     * direct constructor call.
     */
    private static MediaXmlParser instance;
    
    /**
     * Each construction overwrites the shared instance, so getInstance afterwards returns this
     * object rather than an earlier one.
     */
    public MediaXmlParser() {
        instance = this;
    }
    
    /**
     * Creates an instance lazily on first use and returns the same one after that, unless the
     * public constructor is called again.
     */
    public static MediaXmlParser getInstance() {
        
        if ( instance == null ) {
            instance = new MediaXmlParser();
        }
        
        return instance;
    }
    
    /**
     * Builds a new pull parser per call, so each public method works on its own parser and input.
     */
    private static XmlPullParser createParser() throws XmlPullParserException {
        XmlPullParserFactory factory;
        factory = XmlPullParserFactory.newInstance();
        // Without namespace processing, getName returns prefixed names such as "dc:title", and
        // attributes such as "dlna:profileID" are looked up by their full prefixed name with a
        // null namespace. The tag comparisons below depend on this.
        factory.setNamespaceAware(false);
        XmlPullParser parser;
        parser = factory.newPullParser();
        return parser;
    }
    
    /**
     * Walks the whole event document to its end and copies the "val" attribute of each known state
     * tag into details. Tags it does not know are passed over. A parse or read error stops the
     * walk, and details keeps only the values set up to that point.
     */
    private void applyEvent(XmlPullParser parser, ItemDetails details) {
        try {
            int eventType = parser.getEventType();
            String name;
            String val;
            
            while ( eventType != XmlPullParser.END_DOCUMENT ) {
                
                switch ( eventType ) {
                
                case XmlPullParser.START_TAG:
                    name = parser.getName();
                    
                    if ( name.equals("TransportState") ) {
                        val = parser.getAttributeValue(null, "val");
                        details.setTransportState(val);
                        
                    } else if ( name.equals("TransportStatus") ) {
                        val = parser.getAttributeValue(null, "val");
                        details.setTransportStatus(val);
                        
                    } else if ( name.equals("AVTransportURI") ) {
                        val = parser.getAttributeValue(null, "val");
                        details.setTransportUri(val);
                        
                    } else if ( name.equals("NextAVTransportURI") ) {
                        val = parser.getAttributeValue(null, "val");
                        details.setNextUri(val);
                        
                    } else if ( name.equals("CurrentTrackURI") ) {
                        val = parser.getAttributeValue(null, "val");
                        
                    } else if ( name.equals("CurrentTrackMetaData") ) {
                        // The "val" of this tag holds a complete DIDL document as text, so it is
                        // parsed again by a second parser into a temporary MediaSource.
                        val = parser.getAttributeValue(null, "val");
                        MediaSource container = new MediaSource();
                        parseItemList(container, val);
                        
                        // Only the first parsed entry becomes the current item, and when the
                        // metadata yields nothing the item in details stays unset.
                        if ( container.getItems().size() != 0 ) {
                            CDItem item = (CDItem) container.getItems().get(0);
                            details.setItem(item);
                        }
                        
                    } else if ( name.equals("Volume") ) {
                    	val = parser.getAttributeValue(null, "val");
                    	parser.getAttributeValue(null, "channel");
                    	details.setVolume(val);
                    	
                    } else if ( name.equals("Mute") ) {
                    	val = parser.getAttributeValue(null, "val");
                    	parser.getAttributeValue(null, "channel");
                    	details.setMute(val);
                    	
                    }
                    break;
                    
                default:
                    break;
                }
                
                // Advancing after every event, handled or not, is what moves the loop toward
                // END_DOCUMENT.
                eventType = parser.next();
            }
        } catch ( XmlPullParserException e ) {
            // The error is only printed, so the caller still receives the partly filled details.
            e.printStackTrace();
        } catch ( IOException e ) {
        	e.printStackTrace();
        }
        
    }
    
    /**
     * Parses a renderer event XML into details for the subscription with the given id.
     *
     * @param event
     * @param sid
     * @return the details, or null if parsing fails
     */
    public final ItemDetails parseRendererEvent(String event, String sid) {
        // The subscription id is stored before parsing, so even an event with no known tags
        // returns details that carry the id.
        ItemDetails details = new ItemDetails(sid);
        try {
            XmlPullParser parser = createParser();
            parser.setInput(new StringReader(event));
            applyEvent(parser, details);
        } catch ( Exception e ) {
        	// Exceptions from parser setup, or runtime exceptions that escape applyEvent, lead to
        	// null. Errors that applyEvent catches itself never reach this point.
        	e.printStackTrace();
        	return null;
        }
        
        return details;
    }
    
    /**
     * Parses every DIDL "container" and "item" of the given XML into the
     * given container.
     * 
     * @param container
     * @param xml
     * @return false if the parser could not be set up
     */
    public final boolean parseItemList(MediaSource container, String xml) {
        try {
            XmlPullParser parser = createParser();
            parser.setInput(new StringReader(xml));
            
            // Read errors inside parseDidlItems are caught there, so in that case this method
            // still returns true with the entries read so far.
            parseDidlItems(parser, container);
            
        } catch ( XmlPullParserException e ) {
            // False is returned only when the parser cannot be created or given its input.
            e.printStackTrace();
            return false;
        }
        
        return true;
    }
    
    /**
     * @param parser
     * @param container optional, can be null
     */
    private MediaSource parseDidlItems(XmlPullParser parser, MediaSource container) {
        // The outer loop runs to the end of the document. Each "container" or "item" start tag
        // begins an inner loop that reads child tags until that element's end tag, and the outer
        // loop then moves on. When container is null, the entries are parsed and then dropped, and
        // null is returned.
        int eventType;
        
        try {
            eventType = parser.getEventType();
            String name;
            
            while ( (eventType != XmlPullParser.END_DOCUMENT) ) {
                
                switch ( eventType ) {
                
                case XmlPullParser.START_TAG:
                    
                    name = parser.getName();
                    
                    // Only the id and parentID attributes are read from the opening tag;
                    // everything else comes from child elements.
                    if ( name.equals("container") ) {
                        CDContainer item = new CDContainer();
                        item.setId(parser.getAttributeValue(null, "id"));
                        item.setParentId(parser.getAttributeValue(null, "parentID"));
                        
                        // Steps past the opening tag so that the inner loop sees it only as a
                        // start tag, not as its own end.
                        eventType = parser.next();
                        
                        while ( true ) {
                            
                            if ( eventType == XmlPullParser.START_TAG ) {
                                
                                name = parser.getName();
                                
                                if ( name.equals("dc:title") ) {
                                    // nextText leaves the parser on the child's end tag, and the
                                    // next call at the bottom of the inner loop continues after
                                    // it.
                                    item.setTitle(parser.nextText());
                                } else if ( name.equals("dc:creator") ) {
                                    item.setCreator(parser.nextText());
                                } else if ( name.equals("upnp:class") ) {
                                    item.setUpnpClass(parser.nextText());
                                } else if ( name.equals("upnp:genre") ) {
                                    item.setGenre(parser.nextText());
                                } else if ( name.equals("upnp:artist") ) {
                                    item.setArtist(parser.nextText());
                                } else if ( name.equals("upnp:albumArtURI") ) {
                                    // The profile attribute has to be read before nextText moves
                                    // the parser off this start tag.
                                    item.setAlbumArtProfileId(parser.getAttributeValue(null, "dlna:profileID"));
                                    item.setAlbumArtUri(parser.nextText());
                                }
                                
                            } else if ( eventType == XmlPullParser.END_TAG ) {
                                
                                name = parser.getName();
                                
                                // Only the end of the container element ends the inner loop. End
                                // tags of its children, such as "dc:title", are skipped.
                                if ( name.equals("container") ) {
                                    item.updateIcon();
                                    
                                    if ( container != null ) {
                                        container.addContainer(item);
                                        // The source's icon flag follows the visibility of each
                                        // container as it is added, so the last container decides
                                        // the final setting.
                                        container.showIcon(item.isIconVisible());
                                    }
                                    
                                    // This break leaves the inner while loop. The break after the
                                    // if chain then leaves the switch.
                                    break;
                                }
                                
                            }
                            eventType = parser.next();
                        }
                        
                    } else if ( name.equals("item") ) {
                        CDItem item = new CDItem();
                        
                        item.setId(parser.getAttributeValue(null, "id"));
                        item.setParentId(parser.getAttributeValue(null, "parentID"));
                        
                        // Like the container branch, this steps off the "item" start tag before
                        // reading its children.
                        eventType = parser.next();
                        
                        while ( true ) {
                            
                            if ( eventType == XmlPullParser.START_TAG ) {
                                
                                name = parser.getName();
                                
                                if ( name.equals("dc:title") ) {
                                    item.setTitle(parser.nextText());
                                } else if ( name.equals("dc:creator") ) {
                                    item.setCreator(parser.nextText());
                                } else if ( name.equals("dc:date") ) {
                                    item.setDate(parser.nextText());
                                } else if ( name.equals("upnp:class") ) {
                                    item.setUpnpClass(parser.nextText());
                                } else if ( name.equals("upnp:artist") ) {
                                    // The role decides which list the artist text goes to. An
                                    // artist tag with no role counts as a performer.
                                    String role = parser.getAttributeValue(null, "role");
                                    
                                    if ( role != null ) {
                                        
                                        // Only the exact spelling "Performer" matches here, while
                                        // the other roles are compared ignoring case. A role that
                                        // matches none of them leaves the text unread, and the
                                        // loop skips past it.
                                        if ( role.equals("Performer") ) {
                                            item.addPerformer(parser.nextText());
                                        } else if ( role.equalsIgnoreCase("Conductor") ) {
                                            item.setConductor(parser.nextText());
                                        } else if ( role.equalsIgnoreCase("AlbumArtist") ) {
                                            item.setAlbumArtist(parser.nextText());
                                        } else if ( role.equalsIgnoreCase("Composer") ) {
                                            item.addComposer(parser.nextText());
                                        } else if ( role.equalsIgnoreCase("trackartist") ) {
                                            item.addPerformer(parser.nextText());
                                        } else if ( role.equalsIgnoreCase("artist") ) {
                                            item.addPerformer(parser.nextText());
                                        }
                                        
                                    } else {
                                        item.addPerformer(parser.nextText());
                                    }
                                    
                                } else if ( name.equals("upnp:author") ) {
                                    // role="Composer"
                                    String role = parser.getAttributeValue(null, "role");
                                    
                                    // An author is kept only with the exact role "Composer".
                                    // Authors with any other role, or with none, are ignored.
                                    if ( role != null ) {
                                        if ( role.equals("Composer") ) {
                                            item.addComposer(parser.nextText());
                                        }
                                    }
                                    
                                } else if ( name.equals("upnp:albumArtURI") ) {
                                    item.setAlbumArtProfileId(parser.getAttributeValue(null, "dlna:profileID"));
                                    item.setAlbumArtUri(parser.nextText());
                                } else if ( name.equals("upnp:album") ) {
                                    item.setAlbum(parser.nextText());
                                } else if ( name.equals("upnp:genre") ) {
                                    item.setGenre(parser.nextText());
                                } else if ( name.equals("upnp:originalTrackNumber") ) {
                                    item.setOriginalTrackNumber(parser.nextText());
                                } else if ( name.equals("vtuner_location") ) {
                                   item.setLocation(parser.nextText()); 
                                } else if ( name.equals("vtuner_description") ) {
                                   item.setShowDesc(parser.nextText());
                                } else if ( name.equals("vtuner_bookmark") ) {
                                    item.setVTunerBookmark(parser.nextText());
                                } else if ( name.equals("res") ) {
                                    
                                    // A resource is built from the attributes of its res tag, with
                                    // the tag's text as the URI. Each res tag adds one more
                                    // resource to the item, so an item can carry several.
                                    AudioInfo res = new AudioInfo();
                                    res.setBitrate(parser.getAttributeValue(null, "bitrate"));
                                    res.setBitsPerSample(parser.getAttributeValue(null, "bitsPerSample"));
                                    res.setDuration(parser.getAttributeValue(null, "duration"));
                                    // The protocolInfo attribute goes to the mime type, and
                                    // nrAudioChannels goes to the resolution. buildDidlItem writes
                                    // them back to the same attribute names.
                                    res.setMimeType(parser.getAttributeValue(null, "protocolInfo"));
                                    res.setResolution(parser.getAttributeValue(null, "nrAudioChannels"));
                                    res.setSampleRate(parser.getAttributeValue(null, "sampleFrequency"));
                                    res.setSize(parser.getAttributeValue(null, "size"));
                                    res.setResourceUri(parser.nextText());
                                    
                                    item.addResource(res);
                                }
                                
                            } else if ( eventType == XmlPullParser.END_TAG ) {
                                name = parser.getName();
                                
                                if ( name.equals("item") ) {
                                    
                                    // The icon URL is updated and the item stored only when there
                                    // is a target source. The source's icon is always switched on
                                    // for items.
                                    if ( container != null ) {
                                        item.updateLabelIconUrl();
                                        container.showIcon(true);
                                        container.addItem(item);
                                    }
                                    
                                    break;
                                }
                            }
                            
                            eventType = parser.next();
                        }
                        
                    }
                    
                    break;
                default:
                    break;
                }
                // After an element's inner loop ends on its end tag, this call moves past it
                // before the next event is inspected.
                eventType = parser.next();
            }
            
        } catch ( XmlPullParserException e ) {
            e.printStackTrace();
        } catch ( IOException e ) {
        	e.printStackTrace();
        }
        
        // The same object the caller passed in is returned, now holding the added entries, or null
        // if none was given.
        return container;
    }
    
    /**
     * Reads a playlist file as UTF-8. The result is null when parsing cannot start, when the file
     * cannot be opened, or when no items are found. The stream is closed in every case.
     */
    public final Playlist loadPlaylist(File playlistFile, boolean loadData, boolean shuffle) {
        InputStream input = null;
        Playlist playlist = null;
        
        try {
            XmlPullParser parser = createParser();
            input = new FileInputStream(playlistFile);
            parser.setInput(input, "UTF-8");
            
            playlist = parsePlaylist(parser, playlistFile.getName(), loadData, shuffle);
        } catch ( XmlPullParserException e ) {
            e.printStackTrace();
            // Returns null before the finally block runs, and the finally block still closes any
            // stream that was opened.
            return null;
            
        } catch ( FileNotFoundException e ) {
            // A missing file is printed and the method falls through, returning the still-null
            // playlist.
            e.printStackTrace();
            
        } finally {
            
            try {
                
                if ( input != null ) {
                    input.close();
                }
                
            } catch ( IOException e ) {
            	e.printStackTrace();
            }
        }
        
        return playlist;
    }
    
    /**
     * Builds the playlist name and settings from the "Torratix-Playlist" tag, and collects the
     * DIDL items into a temporary source. These are then appended to the list, either in file
     * order or reshuffled.
     */
    private Playlist parsePlaylist(XmlPullParser parser, String name, boolean loadData, boolean shuffle) {
        Playlist list = new Playlist();
        MediaSource container = new MediaSource();
        
        try {
            int eventType = parser.getEventType();
            String tag;
            
            while ( eventType != XmlPullParser.END_DOCUMENT ) {
                
                switch ( eventType ) {
                case XmlPullParser.START_TAG:
                    tag = parser.getName();
                    
                    // parseDidlItems runs on to the end of the document, so this call for the
                    // first item reads every remaining item. Attributes of the Torratix-Playlist
                    // tag are applied only if that tag comes before the first item.
                    if ( tag.equals("item") ) {
                        parseDidlItems(parser, container);
                    } else if ( tag.equals("Torratix-Playlist") ) {
                        
                        String playlistname = parser.getAttributeValue(null, "playlistname");
                        
                        if ( playlistname != null ) {
                            list.setName(playlistname);
                        } else {
                            // Without a playlistname attribute, the last four characters of the
                            // file name are removed, so "Rock.xml" becomes "Rock".
                            list.setName(name.substring(0, name.length() - 4));
                        }
                        
                        // The shuffle and repeat attributes are applied only when loadData is set.
                        // The name is taken in either case.
                        if ( loadData ) {
                            
                            playlistname = parser.getAttributeValue(null, "shuffle");
                            if ( playlistname != null ) {
                                list.setShuffleEnabled(Boolean.parseBoolean(playlistname));
                            }
                            
                            playlistname = parser.getAttributeValue(null, "repeat");
                            
                            if ( playlistname != null ) {
                                int repeatMode = 0;
                                
                                // Both boolean and numeric repeat values are accepted: "true"
                                // gives 1, "false" gives 0, and "2" gives 2. The result is used as
                                // an index into RepeatMode's values.
                                if ( playlistname.equals("true") || playlistname.equals("false")) {
                                    repeatMode = (Boolean.parseBoolean(playlistname)) ? 1 : 0;
                                } else {
                                    try {
                                        // Text that is not a number leaves repeatMode at 0, the
                                        // first RepeatMode constant.
                                        repeatMode = Integer.parseInt(playlistname);
                                    } catch ( NumberFormatException e ) {
                                    }
                                }
                                
                                list.setRepeatMode(Playlist.RepeatMode.values()[repeatMode]);
                            }
                        }
                    }
                    
                    break;
                default:
                    break;
                }
                eventType = parser.next();
            }
            
        } catch ( XmlPullParserException e ) {
            e.printStackTrace();
        } catch ( IOException e ) {
        	e.printStackTrace();
        }
        
        // A file that yields no items gives null, even if a playlist name and settings were read.
        if ( container.getItemCount() == 0 ) {
            return null;
        }
        
        // Items are appended to the list only after parsing has finished, so a shuffled list is
        // shuffled over every item at once.
        if ( shuffle ) {
            list.appendItemsReshuffled(container.getItems());
        } else {
            list.appendItems(container.getItems());
        }
        
        return list;
    }
    
    /**
     * Builds one DIDL "item" element. In playlist mode the element holds only its res children and
     * no id, which is enough for parsePlaylist to read it back. Otherwise the id is order plus
     * one, so order 0 gives id "1", and the element also carries the metadata tags.
     */
    public static Element buildDidlItem(Document doc, CDItem item, int order, boolean playlist) {
        Element itemEl = doc.createElement("item");
        // This one list is reused for every attributed child. appendElement clears it after each
        // call, so the attributes added just before a call belong only to that call's element.
        ArrayList<Attribute> attrs = new ArrayList<Attribute>();
        
        if ( !playlist ) {
            itemEl.setAttribute("id", String.valueOf(order + 1));
            appendTextElement(doc, itemEl, "dc:title", item.getTitle());
            appendTextElement(doc, itemEl, "dc:creator", item.getCreator());
            appendTextElement(doc, itemEl, "dc:date", item.getDate());
            
            // Each role attribute is added right before its own appendElement call. A null value
            // adds no element, but the list is still cleared.
            attrs.add(new Attribute("role", "Performer"));
            appendElement(doc, itemEl, "upnp:artist", item.getPerformer(), attrs);
            attrs.add(new Attribute("role", "AlbumArtist"));
            appendElement(doc, itemEl, "upnp:artist", item.getAlbumArtist(), attrs);
            attrs.add(new Attribute("role", "Composer"));
            appendElement(doc, itemEl, "upnp:author", item.getComposer(), attrs);
            attrs.add(new Attribute("role", "Conductor"));
            appendElement(doc, itemEl, "upnp:artist", item.getConductor(), attrs);
            appendTextElement(doc, itemEl, "upnp:album", item.getAlbum());
            appendTextElement(doc, itemEl, "upnp:genre", item.getGenre());
            appendTextElement(doc, itemEl, "upnp:originalTrackNumber", item.getOriginalTrackNumber());
            
            // A null profile id is dropped by appendElement, so the albumArtURI element is then
            // written without that attribute.
            attrs.add(new Attribute("dlna:profileID", item.getAlbumArtProfileId()));
            appendElement(doc, itemEl, "upnp:albumArtURI", item.getAlbumArtUri(), attrs);
            
        }
        
        ArrayList<AudioInfo> resList = item.getResources();
        
        // All seven attributes are queued per resource and cleared by appendElement, so two
        // resources produce two res elements, each with its own attributes only.
        for ( AudioInfo res : resList ) {
            attrs.add(new Attribute("duration", res.getDuration()));
            attrs.add(new Attribute("size", res.getSize()));
            attrs.add(new Attribute("bitrate", res.getBitrate()));
            attrs.add(new Attribute("sampleFrequency", res.getSampleRateRaw()));
            attrs.add(new Attribute("bitsPerSample", res.getBitsPerSample()));
            attrs.add(new Attribute("nrAudioChannels", res.getResolution()));
            attrs.add(new Attribute("protocolInfo", res.getMimeType()));

            // In playlist mode this list is empty when the loop starts, because nothing was added
            // above.
            appendElement(doc, itemEl, "res", res.getResourceUri(), attrs);
        }
        
        if ( !playlist ) {
            appendTextElement(doc, itemEl, "upnp:class", item.getUpnpClass());
            
            // The three broadcast tags are written only for broadcast items, which matches the
            // tags parseDidlItems reads for them.
            if ( item.isBroadcast() ) {
               appendTextElement(doc, itemEl, "vtuner_location", item.getLocation());
               appendTextElement(doc, itemEl, "vtuner_description", item.getShowDesc());
               appendTextElement(doc, itemEl, "vtuner_bookmark", item.getVTunerBookmark());
            }
        }
        
        return itemEl;
    }
    
    // attributes with a null value are skipped; the list is cleared afterwards
    private static void appendElement(Document doc, Element root, String name, String value, List<Attribute> attrs) {
        // A null value writes no element at all, whatever attributes are queued.
        Element el = null;
        
        if ( value != null ) {
            el = doc.createElement(name);
            
            for ( Attribute attr : attrs ) {
                
                if ( attr.getValue() != null ) {
                    el.setAttribute(attr.getName(), attr.getValue());
                }
                
            }
            
            el.setTextContent(value);
            root.appendChild(el);
        }
        
        // Clearing happens whether or not an element was written. This keeps leftover attributes
        // from reaching the next element.
        attrs.clear();
    }
    
    /**
     * Adds a child with text only when the value is non-null, so getters that return null leave no
     * empty tags behind.
     */
    private static void appendTextElement(Document doc, Element root, String name, String value) {
        if ( value != null ) {
            Element el = doc.createElement(name);
            el.setTextContent(value);
            root.appendChild(el);
        }
    }
    
    /**
     * Set Breadcrumbs from given file.
     * 
     * @param xmlFile
     * @return
     */
    public final boolean loadBreadcrumbs(File xmlFile) {
        // Replaces the contents of the shared BookmarkStore with the groups read from the file.
        // The store is emptied before the file is opened, so a failure leaves it empty or partly
        // filled. The result is true when the loop finishes without an exception.
        BookmarkStore store = BookmarkStore.getInstance();
        store.clear();
        BookmarkGroup section = new BookmarkGroup();
        InputStream input = null;
        
        try {
            XmlPullParser parser = createParser();
            
            input = new FileInputStream(xmlFile);
            parser.setInput(input, "UTF-8");
            
            int eventType = parser.getEventType();
            String attr;
            String name;
            String startUp;
            String id;
            String title;
            
            loop: while ( eventType != XmlPullParser.END_DOCUMENT ) {
                
                switch ( eventType ) {
                case XmlPullParser.START_TAG:
                    name = parser.getName();
                    
                    // Each Bookmark tag starts a new group. BreadcrumbItem tags that follow add
                    // their entries to it until the closing Breadcrumb tag stores it.
                    if ( (name.equals("Bookmark")) ) {
                        // new bookmark section is starting
                        section = new BookmarkGroup();
                        
                        attr = parser.getAttributeValue(null, "title");
                        section.setName(attr);
                        attr = parser.getAttributeValue(null, "albumArtURI");
                        section.setPath(attr);

                        // The startup attribute only has to be present; any value, including an
                        // empty one, marks the group as selected.
                        startUp = parser.getAttributeValue(null, "startup");
                        
                        if ( startUp != null ) {
                            section.markSelected(true);
                        }
                        
                    } else if ( name.equals("Breadcrumb") ) {
                        ; // nothing to read from <Breadcrumb> itself
                    } else if ( (name.equals("BreadcrumbItem")) ) {
                        
                        // breadcrumbs for current <Bookmark>
                        id = parser.getAttributeValue(null, "id");
                        title = parser.getAttributeValue(null, "title");
                        attr = parser.getAttributeValue(null, "search_criteria");
                        
                        // Entries without an id or a title are skipped. The search criteria are
                        // optional and may be null.
                        if ( id != null && title != null ) {
                            section.addEntry(title, id, attr);
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    name = parser.getName();
                    
                    // An item end tag ends reading early. A group whose Breadcrumb end tag has not
                    // yet been seen at that point is not added to the store.
                    if ( name.equals("item") ) {
                        break loop;
                    } else if ( name.equals("Breadcrumb") ) {
                        
                        // section is complete, add it to the store
                        store.addEntry(section);
                    }
                    
                    break;
                
                default:
                    break;
                
                }
                
                eventType = parser.next();
            }
            
        } catch ( XmlPullParserException e ) {
            e.printStackTrace();
            return false;
            
        } catch ( FileNotFoundException e ) {
            e.printStackTrace();
            return false;
            
        } catch ( IOException e ) {
            e.printStackTrace();
            return false;
            
        } finally {
            
            try {
                
                if ( input != null ) {
                    input.close();
                }
                
            } catch ( IOException e ) {
            	e.printStackTrace();
            }
        }
        
        return true;
    }
    
    /**
     * Downloads the release newsfeed and returns one entry per item element. Errors end the read,
     * and the entries collected so far are still returned, so the list can be partial or empty.
     */
    public final List<VersionInfo> fetchNewsfeed() {
        String url = "http://www.vendor.example/newsfeed/newsfeed.xml";
        URL feed;
        URLConnection connection = null;
        InputStream input = null;

        List<VersionInfo> list = new ArrayList<VersionInfo>();
        // A placeholder receives any date or default values that appear before the first item tag.
        // It is added to the list only when an item end tag follows.
        VersionInfo release = new VersionInfo();
        
        try {
            feed = new URL(url);
            connection = feed.openConnection();
            // Both connecting and reading are limited to 5000 ms each, so an unreachable server
            // ends with an IOException rather than a wait with no limit.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            input = connection.getInputStream();
            
            XmlPullParser parser = createParser();
            parser.setInput(input, "UTF-8");

            int eventType = parser.getEventType();
            String name;
            
            while ( eventType != XmlPullParser.END_DOCUMENT ) {
                
                switch ( eventType ) {
                case XmlPullParser.START_TAG:
                    name = parser.getName();
                    
                    // Each item tag replaces the current entry, so its date and default values
                    // belong only to that item.
                    if ( name.equals("item") ) {
                        release = new VersionInfo();
                    } else if ( name.equals("date") ) {
                        release.setDate(parser.nextText());
                    } else if ( name.equals("default" ) ) {
                        release.setVersion(parser.nextText());
                    } else if ( name.equals("mobile") ) {
                        // The mobile text is read and thrown away, which leaves the parser on the
                        // tag's end.
                        parser.nextText();
                    }
                    
                    break;
                case XmlPullParser.END_TAG:
                    name = parser.getName();
                    
                    // An entry is added on the item end tag, so an item cut short by a read error
                    // is not added.
                    if ( name.equals("item") ) {
                        list.add(release);
                    }
                    
                    break;
                }
                
                eventType = parser.next();
            }
            
        } catch ( XmlPullParserException e ) {
            e.printStackTrace();
        } catch ( IOException e ) {
            // no server, no newsfeed: nothing to show
            java.util.logging.Logger.getLogger(MediaXmlParser.class.getName()).fine("Newsfeed not reachable: " + e);
        } finally {
            
            try {
                
                if ( input != null ) {
                    input.close();
                }
            } catch ( IOException e ) {
            	e.printStackTrace();
            }
        }
        
        return list;
    }
    
}
