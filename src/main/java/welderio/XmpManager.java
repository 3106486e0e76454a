/*
 * Loads the XMP packet of a JPEG file into an in-memory XMPMeta tree, offers getters and setters
 * for common Dublin Core, basic and rights properties, and writes the tree back into JPEG bytes.
 * The constructor reads the packet once. Setters only change the tree, so nothing reaches disk or
 * a stream until a save method serializes it and the Commons Imaging rewriter puts the new packet
 * into the image bytes. Some getters turn XMPException into null, while the others and all setters
 * pass it on.
 */
package welderio;

import com.adobe.internal.xmp.XMPException;
import com.adobe.internal.xmp.XMPMeta;
import com.adobe.internal.xmp.XMPMetaFactory;
import com.adobe.internal.xmp.XMPSchemaRegistry;
import com.adobe.internal.xmp.options.PropertyOptions;
import com.adobe.internal.xmp.properties.XMPProperty;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.formats.jpeg.xmp.JpegXmpRewriter;

import se.datadosen.milenix.Flag;
import se.datadosen.util.IO;

public class XmpManager {

    /**
     * Namespace URIs that address properties: dc_NS for title, description, creator, rights and
     * subject, xap_NS for rating and label, xapRights_NS for the web statement.
     */
    public static final String dc_NS = "http://purl.org/dc/elements/1.1/";
    public static final String rdf_NS = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
    public static final String xap_NS = "http://ns.adobe.com/xap/1.0/";
    public static final String xapRights_NS = "http://ns.adobe.com/xap/1.0/rights/";

    /**
     * Namespace for properties of this application, used here only for Price.
     */
    public static final String milenix_NS = "http://ns.milenix.net/1.0/";

    static {
        // Registering the prefix once per class load lets milenix_NS properties serialize with the
        // "milenix" prefix.
        XMPSchemaRegistry registry = XMPMetaFactory.getSchemaRegistry();
        try {
            registry.registerNamespace(milenix_NS, "milenix");
        } catch (XMPException ex) {
            Logger.getLogger(XmpManager.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * The working tree that every getter and setter reads or changes; it is replaced only by init.
     */
    private XMPMeta meta;
    private JpegXmpRewriter rewriter = new JpegXmpRewriter();
    /**
     * Modification time captured when the metadata was loaded.
     */
    private long lastModified;
    private File file;

    /**
     * Create a new XmpManager resolving metadata from a jpeg file.
     *
     * @param file The jpeg file from where metadata is to be read.
     *
     * @throws XMPException if metadata resolving fail.
     * @throws IOException if initialization fail.
     */
    public XmpManager(File file) throws XMPException, IOException {
        this.file = file;
        init();
    }

    private void init() throws XMPException, IOException {
        lastModified = file.lastModified();

        // A null result is taken to mean the JPEG has no XMP packet, and an empty tree is created
        // so setters can still add properties.
        String xml = Imaging.getXmpXml(file);

        if (xml != null) {
            meta = XMPMetaFactory.parseFromString(xml);
        } else {
            meta = XMPMetaFactory.create();
        }
    }

    public XMPMeta getXMPMeta() {
        return meta;
    }

    /**
     * Rewrites the source file in place from its current bytes and then restores its previous
     * modification time.
     */
    public void save() throws IOException {
        save(IO.readBytes(file), file, true);
    }

    /**
     * Writes the metadata into the given JPEG bytes and stores the result at dest, which keeps the
     * new modification time.
     */
    public void save(byte[] jpegBytes, File dest) throws IOException {
        save(jpegBytes, dest, false);
    }

    private void save(byte[] jpegBytes, File dest, boolean restoreLastModifiedDate) throws IOException {
        String newXml;
        try {
            newXml = XMPMetaFactory.serializeToString(meta, null);
        } catch (XMPException ex) {
            // TODO: Revise this generic exception catch
            throw new IOException(ex);
        }

        // Zero means no restore, so a dest whose lastModified is 0, such as a file that does not
        // exist yet, keeps its new time.
        long lastModified = 0;
        if (restoreLastModifiedDate) {
            // Must always preserve modification time of original file.
            lastModified = dest.lastModified();
        }

        // The new JPEG is built completely in memory, so dest is written only after the rewrite
        // has succeeded.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        BufferedOutputStream os = new BufferedOutputStream(baos);
        try {
            rewriter.updateXmpXml(jpegBytes, os, newXml);
            // Closing flushes the buffer into baos; without it toByteArray could miss the tail of
            // the image.
            os.close();

            IO.writeBytes(baos.toByteArray(), dest);
        } catch (IOException ex) {
            os.close();
            try {
                // On failure the original bytes are written back so dest is not left half-written.
                // The error is then rethrown, so callers know the metadata was not saved.
                IO.writeBytes(jpegBytes, dest);
            } catch (IOException e) {
                // Restoring the unmodified bytes is best effort only.
            }
            System.err.println("Error appending xmp metadata to " + dest.getName()
                    + ". Metadata skipped. Error was:");
            // TODO: Log the exception
            ex.printStackTrace(System.err);
            throw ex;
        } finally {
            // Runs after success and after failure, so even restored original bytes get their old
            // time back.
            if (lastModified != 0) {
                dest.setLastModified(lastModified);
            }
        }
    }

    /**
     * Writes the updated JPEG to a stream owned by the caller; no original bytes are restored and
     * no time is kept, and a rewrite failure comes back wrapped in another IOException.
     */
    public void save(byte[] bytes, OutputStream os) throws IOException {
        String newXml;
        try {
            newXml = XMPMetaFactory.serializeToString(meta, null);
        } catch (XMPException ex) {
            // TODO: Revise this generic exception catch
            throw new IOException(ex);
        }

        BufferedOutputStream bos = new BufferedOutputStream(os);
        try {
            rewriter.updateXmpXml(bytes, bos, newXml);
        } catch (IOException ex) {
            throw new IOException(ex);
        }
    }

    public String getDescription() {
        try {
            // Reads the x-default entry of the language alternative; the empty generic language
            // asks for no particular language.
            XMPProperty desc = meta.getLocalizedText(dc_NS, "dc:description", "", "x-default");
            String s = (desc == null || desc.getValue() == null) ? null : desc.getValue();
            if (s == null) {
                return s;
            } else {
                // The stock camera caption, ignoring surrounding spaces, is reported as empty,
                // e.g. "  OLYMPUS DIGITAL CAMERA " yields "".
                return "OLYMPUS DIGITAL CAMERA".equals(s.trim()) ? "" : s;
            }
        } catch (XMPException ex) {
            return null;
        }
    }

    public void setDescription(String description) throws XMPException {
        // Null deletes the whole dc:description property, including entries in other languages,
        // instead of storing an empty text.
        if (description != null) {
            meta.setLocalizedText(dc_NS, "dc:description", "", "x-default", description);
        } else {
            meta.deleteProperty(dc_NS, "dc:description");
        }
    }

    public Integer getRating() {
        try {
            // A missing Rating gives null from the toolkit, and a value that cannot be read as an
            // integer throws and is also reported as null.
            return meta.getPropertyInteger(xap_NS, "Rating");
        } catch (XMPException ex) {
            return null;
        }
    }

    public void setRating(Integer rating) throws XMPException {
        meta.setPropertyInteger(xap_NS, "Rating", rating);
    }

    /**
     * Stored as plain text under the namespace registered in the static block.
     */
    public void setPrice(String price) throws XMPException {
        meta.setProperty(milenix_NS, "Price", price);
    }

    public String getTitle() {
        try {
            XMPProperty title = meta.getLocalizedText(dc_NS, "dc:title", "", "x-default");
            return (title == null || title.getValue() == null) ? null : title.getValue();
        } catch (XMPException ex) {
            return null;
        }
    }

    public void setTitle(String title) throws XMPException {
        meta.setLocalizedText(dc_NS, "dc:title", "", "x-default", title);
    }

    public String getCreator() throws XMPException {
        // XMP arrays count from 1, so item 1 is the first creator and any later creators are
        // ignored.
        XMPProperty p = meta.getArrayItem(dc_NS, "dc:creator", 1);
        return (p == null || p.getValue() == null) ? null : p.getValue();
    }

    public void setCreator(String creator) throws XMPException {
        // Currently we don't bother with alternative xmp elements.
        // I.e., we always interpret the creator string as the
        // first ("default") entry.
        try {
            // When setting item 1 throws, e.g. because dc:creator does not exist yet, the catch
            // creates an ordered array holding only this creator.
            meta.setArrayItem(dc_NS, "dc:creator", 1, creator);
        } catch (XMPException ex) {
            meta.appendArrayItem(dc_NS, "dc:creator", new PropertyOptions(PropertyOptions.ARRAY_ORDERED), creator, null);
        }
    }

    public String getRights() throws XMPException {
        XMPProperty p;

        // Look up the default rights declaration
        p = meta.getLocalizedText(dc_NS, "dc:rights", "", "x-default");
        return (p == null || p.getValue() == null) ? null : p.getValue();
    }

    public void setRights(String rights) throws XMPException {
        meta.setLocalizedText(dc_NS, "dc:rights", "", "x-default", rights);
    }

    public String getRightsURL() throws XMPException {
        return meta.getPropertyString(xapRights_NS, "WebStatement");
    }

    public void setRightsURL(String rightsURL) throws XMPException {
        meta.setProperty(xapRights_NS, "WebStatement", rightsURL);
    }

    public Set<String> getKeywordSet() throws XMPException {
        Set<String> keywords = new LinkedHashSet<>();

        XMPProperty p;
        // Walks items 1, 2, and so on until getArrayItem returns null past the end; blank entries
        // are dropped and the LinkedHashSet removes duplicates while keeping first-seen order.
        for (int i = 1; (p = meta.getArrayItem(dc_NS, "dc:subject", i)) != null; i++) {
            String keyword = p.getValue().trim();
            if (keyword.length() > 0) {
                keywords.add(keyword);
            }
        }
        return keywords;
    }

    public String getKeywords() throws XMPException {
        // Null tells a missing property apart from an existing empty array, which yields "".
        if (!meta.doesPropertyExist(dc_NS, "dc:subject")) {
            return null;
        }
        StringBuilder buf = new StringBuilder();
        XMPProperty p;
        // Items are joined with ", " and repeated ones are kept, so this can differ from
        // getKeywordSet, e.g. items "a" and " b" give "a, b".
        for (int i = 1; (p = meta.getArrayItem(dc_NS, "dc:subject", i)) != null; i++) {
            if (buf.length() > 0) {
                buf.append(", ");
            }
            buf.append(p.getValue().trim());
        }
        return buf.toString();
    }

    public void setKeywords(String keywords) throws XMPException {
        // Commas, semicolons and tabs all separate keywords, e.g. "sea; sky,sand" gives sea, sky
        // and sand after trimming.
        String[] keyArray = keywords.split(",|;|\t");
        int count = meta.countArrayItems(dc_NS, "dc:subject");
        // Items are deleted from the last index down, so the indices still to delete stay valid
        // while the array shrinks.
        for (int i = count; i >= 1; --i) {
            meta.deleteArrayItem(dc_NS, "dc:subject", i);
        }
        // New items form an unordered bag; blanks after trimming are skipped, while repeated
        // keywords in the text are each appended.
        PropertyOptions arrayOptions = new PropertyOptions(PropertyOptions.ARRAY);
        for (String keyword : keyArray) {
            keyword = keyword.trim();
            if (keyword.length() > 0) {
                meta.appendArrayItem(dc_NS, "dc:subject", arrayOptions, keyword, null);
            }
        }
    }

    /**
     * Same replacement as the string variant, taking keywords that are already split.
     */
    public void setKeywords(Set<String> keywords) throws XMPException {
        int count = meta.countArrayItems(dc_NS, "dc:subject");
        for (int i = count; i >= 1; --i) {
            meta.deleteArrayItem(dc_NS, "dc:subject", i);
        }
        PropertyOptions arrayOptions = new PropertyOptions(PropertyOptions.ARRAY);
        for (String keyword : keywords) {
            keyword = keyword.trim();
            if (keyword.length() > 0) {
                meta.appendArrayItem(dc_NS, "dc:subject", arrayOptions, keyword, null);
            }
        }
    }

    public void setFlag(Flag flag) throws XMPException {
        // NoFlag removes Label; any other flag is stored under its enum constant name.
        if (flag == Flag.NoFlag) {
            meta.deleteProperty(xap_NS, "Label");
        } else {
            meta.setProperty(xap_NS, "Label", flag.name());
        }
    }

}
