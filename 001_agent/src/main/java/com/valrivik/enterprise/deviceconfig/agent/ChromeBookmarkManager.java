/*
 * Loads a Chrome bookmarks JSON document, either the bundled template or a caller's stream, and
 * picks the list under roots.bookmark_bar that new bookmarks go into. Callers then add URL
 * bookmarks and serialise the whole tree back as UTF-8. The constructor fixes bookmarksArray as a
 * live list inside root, so bookmarks added through addBookmark appear in what writeToStream
 * writes. Whether a folder is used, and whether an existing folder is reused or dropped, follow
 * the options.
 */
package com.valrivik.enterprise.deviceconfig.agent;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class ChromeBookmarkManager {
    private static final Log LOG = LogFactory.getLog(ChromeBookmarkManager.class);

    /**
     * root is the whole parsed document; bookmarksArray is the list object held inside it, not a
     * separate copy.
     */
    private JSONObject root;
    private JSONArray bookmarksArray;
    private final DeviceConfigurationAgentOptions options;

    public ChromeBookmarkManager(DeviceConfigurationAgentOptions options) throws IOException {
        this(ChromeBookmarkManager.class.getResourceAsStream("chrome_bookmarks_template.json"), options);
    }

    @SuppressWarnings("unchecked")
    public ChromeBookmarkManager(InputStream input, DeviceConfigurationAgentOptions options) throws IOException {
        super();
        this.options = options;

        JSONParser parser = new JSONParser();
        try {
            // Input is decoded as UTF-8. A parse failure becomes an IOException with a localized
            // message, and the stream is closed when the constructor exits, whether it succeeds or
            // fails.
            root = (JSONObject) parser.parse(new InputStreamReader(input, "UTF-8"));
            JSONObject roots = (JSONObject) root.get("roots");
            bookmarksArray = getBookmarksArray((JSONObject) roots.get("bookmark_bar"));

        } catch (ParseException e) {
            throw new IOException(Messages.getString("deviceconfig.windows.browsers.chrome.invalidfile"), e);
        } finally {
            input.close();
        }
    }

    @SuppressWarnings("unchecked")
    public void addBookmark(String name, String targetUrl) {
    	// Remove any existing bookmarks with the name
        Iterator iter = bookmarksArray.iterator();
        while (iter.hasNext()) {
        	Object next = iter.next();

        	if (next instanceof JSONObject) {
	        	JSONObject bm = (JSONObject)next;
	            if (name.equals(bm.get("name"))) {
	            	LOG.debug("Removing existing bookmark '"  +name +"'");
	                iter.remove();
	            }
        	}
        }

        LOG.debug("Adding bookmark '" + name + "' to " + targetUrl);
        JSONObject bookmark = new JSONObject();
        bookmark.put("name", name);
        bookmark.put("type", "url");
        bookmark.put("url", targetUrl);

        bookmarksArray.add(bookmark);
    }

    @SuppressWarnings("unchecked")
    private JSONArray getBookmarksArray(JSONObject bookmarkBar) {
        JSONArray bookmarkBarChildren = (JSONArray) bookmarkBar.get("children");

        if (options.isGroupShortcutsInFolder()) {
            String name = options.getShortcutFolderName();

            // Reuse an existing folder of the same name, or drop it when replacing
            Iterator iter = bookmarkBarChildren.iterator();
            while (iter.hasNext()) {
                JSONObject childObj = (JSONObject) iter.next();
                if ("folder".equals(childObj.get("type")) && name.equals(childObj.get("name"))) {
                    if (options.isReplaceExistingShortcuts()) {                        
                        iter.remove();
                    }
                    else {
                        return (JSONArray) childObj.get("children");
                    }
                }
            }

            JSONObject folder = new JSONObject();
            JSONArray childArray = new JSONArray();
            folder.put("name", name);
            folder.put("type", "folder");
            folder.put("children", childArray);
            bookmarkBarChildren.add(folder);
            return childArray;
        }
        else {
            return bookmarkBarChildren;
        }
    }

    /**
     * Serialises the entire root, not just the chosen list, and leaves the stream open for the
     * caller to close.
     */
    public void writeToStream(OutputStream out) throws IOException {
    	String json = root.toJSONString();
    	LOG.debug("Writing bookmarks file:\n" + json);
        out.write(json.getBytes("UTF-8"));
    }
}
