/*
 * Runs Start on real JPEG files and reads back the XMP each row wrote. It covers the plug-in with
 * an album folder, the standalone program writing beside the data file, a missing file-name
 * mapping, rows with missing cells, and files that fail. Each test makes its images and data file
 * in a fresh temporary folder, loads the file into a view, maps extra columns where needed, and
 * then checks the status text and the written metadata.
 */
package welderio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static welderio.Target.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.datadosen.milenix.MileNixContext;
import se.datadosen.milenix.PluginContext;

class StartTest {
    @TempDir
    Path dir;

    /**
     * Writes a plain 8x8 JPEG through ImageIO so that XmpManager has a real image to read and
     * rewrite.
     */
    private static File jpeg(Path folder, String name) throws Exception {
        Files.createDirectories(folder);
        File file = folder.resolve(name).toFile();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    /**
     * The data file is always named data.csv, so a second call in the same folder replaces the
     * first.
     */
    private File csv(Path folder, String content) throws Exception {
        Files.createDirectories(folder);
        return Files.writeString(folder.resolve("data.csv"), content).toFile();
    }

    /**
     * Reads one raw XMP property by namespace and name, for values that have no getter of their
     * own.
     */
    private static String xmp(File file, String ns, String name) throws Exception {
        return new XmpManager(file).getXMPMeta().getPropertyString(ns, name);
    }

    @Test
    void pluginWritesEveryTargetIntoTheAlbum() throws Exception {
        Path album = dir.resolve("album");
        File a = jpeg(album.resolve("Sub"), "a.jpg");
        File b = jpeg(album.resolve("Sub"), "B.JPG");
        View view = View.open(new PluginContext(new MileNixContext(album.toFile())));
        // The first cell names A.JPG under Photos\Sub in a different case from a.jpg, and the
        // second gives b without an extension. The title checks below show these rows reach a.jpg
        // and B.JPG.
        view.load(csv(dir.resolve("data"), "File name,Title,Keywords,Tags,Rating,Creator,Rights,Price,Photo credit,Flag\n"
                + "Photos\\Sub\\A.JPG,Apple,\"fruit,red\",\"red,food\",3,Ann,CC BY,9.99,Ann A.,Gr\u00fcn\n"
                + "b,Bush,plant,,1,Bob,,,Bob B.,\n"));
        // These headers aren't matched on load, so they are mapped by hand through the column
        // menus.
        view.map("Tags", KEYWORDS);
        view.map("Flag", FLAG);
        view.map("Rights", RIGHTS);
        view.map("Price", PRICE);
        view.map("Photo credit", USER_VARIABLE);

        assertEquals("Processed 2 files", view.start());
        assertEquals(1.0, view.<ProgressBar>node("progressBar").getProgress());

        XmpManager mgr = new XmpManager(a);
        assertEquals("Apple", mgr.getTitle());
        // The Keywords and Tags columns both feed KEYWORDS: "fruit,red" and "red,food" merge into
        // three keywords, with red kept once.
        assertEquals(Set.of("fruit", "red", "food"), mgr.getKeywordSet());
        assertEquals(3, mgr.getRating());
        // The Flag cell Grün is stored as the XMP Label Approved.
        assertEquals("Approved", xmp(a, XmpManager.xap_NS, "Label"));
        assertEquals("Ann", mgr.getCreator());
        assertEquals("CC BY", mgr.getRights());
        // Price goes into the milenix namespace as the cell's text, unchanged.
        assertEquals("9.99", xmp(a, XmpManager.milenix_NS, "Price"));
        // An empty Flag cell leaves the flag unset, but the row's other values are saved.
        assertEquals("Bush", new XmpManager(b).getTitle());
        assertNull(xmp(b, XmpManager.xap_NS, "Label"));

        // The USER_VARIABLE column lands in the image's album-object properties as the map
        // userVariables. The header Photo credit becomes the key photoCredit.
        Map<?, ?> userVariables = (Map<?, ?>) MileNixContext.getConsoleInstance().getAlbumObjectfactory()
                .createInstance(a).getProperties().get("userVariables", null);
        assertEquals("Ann A.", userVariables.get("photoCredit"));
    }

    @Test
    void standaloneWritesBesideTheDataFileAndRemembersTheMapping() throws Exception {
        File a = jpeg(dir, "a.jpg");
        File b = jpeg(dir, "b.jpg");
        View view = View.open(null);
        // The row "a" has no extension and "b.jpg" has one; both resolve to the images next to the
        // CSV.
        view.load(csv(dir, "Name,Heading,Keywords\na,Apple,fruit\nb.jpg,Bush,\"plant,green\"\n"));
        view.map("Heading", TITLE);

        assertEquals("Processed 2 files", view.start());
        // The result stays in sight after the fade-out of "Starting" would have ended.
        Thread.sleep(5500);
        assertEquals(1.0, View.onFx(() -> view.node("statusBar").getOpacity()));
        assertEquals("Apple", new XmpManager(a).getTitle());
        assertEquals(Set.of("plant", "green"), new XmpManager(b).getKeywordSet());

        ComboBox<String> preset = view.node("mappingPreset");
        // Clear followed by Last used restores the mapping saved by the run, including the
        // hand-made Heading mapping.
        View.onFx(() -> {
            preset.setValue("Clear");
            preset.setValue("Last used");
            return null;
        });
        assertEquals(Arrays.asList(ID, TITLE, KEYWORDS), view.targets());
    }

    @Test
    void startNeedsAFileNameMapping() throws Exception {
        File a = jpeg(dir, "a.jpg");
        byte[] before = Files.readAllBytes(a.toPath());
        View view = View.open(null);
        view.load(csv(dir, "Picture,Title\na.jpg,Apple\n"));

        assertEquals("No mapping set for file name", view.start());
        assertArrayEquals(before, Files.readAllBytes(a.toPath()));
    }

    @Test
    void rowsWithMissingCellsWriteWhatTheyHave() throws Exception {
        File a = jpeg(dir, "a.jpg");
        File b = jpeg(dir, "b.jpg");
        View view = View.open(null);
        // The second item has no Name, so no file name.
        view.load(Files.writeString(dir.resolve("data.xml"), "<items><item><Name>a</Name><Title>Apple</Title></item>"
                + "<item><Title>Orphan</Title></item><item><Name>b</Name><Title>Bush</Title></item></items>").toFile());
        // The middle item has no name and is skipped, so it is not counted in the two processed
        // files.
        assertEquals("Processed 2 files", view.start());
        assertEquals("Bush", new XmpManager(b).getTitle());

        // Records shorter than the header: one lacks its keywords, the last its file name.
        view.load(csv(dir, "Title,File name,Keywords\nAble,a\nBoat,b,ship\nCut\n"));
        // The last record, Cut, lacks a file name and is skipped; Able and Boat are written.
        assertEquals("Processed 2 files", view.start());
        assertEquals("Able", new XmpManager(a).getTitle());
        assertEquals(Set.of("ship"), new XmpManager(b).getKeywordSet());
    }

    @Test
    void filesThatFailAreListed() throws Exception {
        jpeg(dir, "a.jpg");
        Files.writeString(dir.resolve("broken.jpg"), "not a JPEG");
        // Cut inside the segment after its XMP packet: the packet reads, but the file can't be rewritten.
        File cut = jpeg(dir, "cut.jpg");
        // Saving a title first gives cut.jpg an XMP packet to find once the file is truncated.
        XmpManager mgr = new XmpManager(cut);
        mgr.setTitle("Old");
        mgr.save();
        byte[] bytes = Files.readAllBytes(cut.toPath());
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        // ISO-8859-1 maps each byte to one char, so string indexes are byte offsets. The file is
        // kept up to the "?>" after "<?xpacket end" plus 8 more bytes, 10 in all.
        Files.write(cut.toPath(), Arrays.copyOf(bytes, text.indexOf("?>", text.indexOf("<?xpacket end")) + 10));
        View view = View.open(null);
        view.load(csv(dir, "File name,Title\nbroken,Broken\na,Apple\ncut,Cut\n"));

        // Only a.jpg counts; broken.jpg and cut.jpg fail.
        assertEquals("Processed 1 files", view.start());
        // This finds the error dialog among the open windows, hides it so it doesn't stay open,
        // and returns the text of its expandable details.
        String listed = View.onFx(() -> {
            for (Window window : Window.getWindows()) {
                if (window instanceof Stage && "There were errors".equals(((Stage) window).getTitle())) {
                    DialogPane pane = (DialogPane) window.getScene().getRoot();
                    window.hide();
                    return ((TextArea) pane.getExpandableContent()).getText();
                }
            }
            return null;
        });
        // Failures are listed in row order, one per line, each starting with the file name.
        assertTrue(listed.startsWith("broken.jpg: ") && listed.contains("\ncut.jpg: "), listed);
    }
}
