/*
 * Loads CSV, tab-separated, XML and JSON files into a standalone view and checks the resulting
 * table. The checks cover the column ids, the target each column is mapped to (its user data), the
 * header texts and the row cells. Mapping presets are also checked, both applying a mapping and
 * clearing it.
 */
package welderio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static welderio.Target.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoadingTest {
    @TempDir
    Path dir;

    /**
     * A null context opens the standalone program. The file then goes through the same load path
     * as a file picked with Select file....
     */
    private View load(String name, String content) throws Exception {
        View view = View.open(null);
        view.load(write(name, content));
        return view;
    }

    private File write(String name, String content) throws IOException {
        return Files.writeString(dir.resolve(name), content).toFile();
    }

    private static List<String[]> rows(View view) {
        return view.<TableView<String[]>>node("table").getItems();
    }

    @Test
    void csvHeaderNamesAndMapsTheColumns() throws Exception {
        // The quoted cell "a, b" stays one cell even though it contains the comma separator.
        View view = load("data.csv", "File name,Title,Notes\nIMG_1.jpg,Red,\"a, b\"\n");

        assertEquals(List.of("File name", "Title", "Notes"), view.columnIds());
        // Only the file-name and title headers are matched to targets. Notes is left unmapped, so
        // its user data is null.
        assertEquals(Arrays.asList(ID, TITLE, null), view.targets());
        // A mapped header joins the column id, an arrow and the target's text.
        assertEquals("File name \u2794 File name", view.columns().get(0).getText());
        assertArrayEquals(new String[] {"IMG_1.jpg", "Red", "a, b"}, rows(view).get(0));
    }

    @Test
    void csvWithoutHeaderNamesColumnsByLetter() throws Exception {
        View view = View.open(null);
        // The checkbox is cleared on the JavaFX thread before loading, so the first line is read
        // as data rather than as names.
        View.onFx(() -> {
            view.<CheckBox>node("hasColumnNames").setSelected(false);
            return null;
        });
        view.load(write("data.csv", "IMG_1.jpg,Red,4\nIMG_2.jpg,Blue,5\n"));

        // Without names, columns are lettered in order, as in a spreadsheet, and both lines become
        // rows.
        assertEquals(List.of("A", "B", "C"), view.columnIds());
        assertEquals(2, rows(view).size());
    }

    @Test
    void tabSeparatedFileIsSplitIntoColumns() throws Exception {
        // The .csv name doesn't decide the separator: tabs in the content still split the cells.
        View view = load("data.csv", "File name\tTitle\nIMG_1.jpg\tRed\n");

        assertEquals(List.of("File name", "Title"), view.columnIds());
        assertArrayEquals(new String[] {"IMG_1.jpg", "Red"}, rows(view).get(0));
    }

    @Test
    void xmlRowsGiveAttributesAndChildElements() throws Exception {
        View view = load("data.xml", "<photos>\n"
                + "  <photo name=\"IMG_1.jpg\">\n    <title>Red</title>\n  </photo>\n"
                + "  <photo name=\"IMG_2.jpg\">\n    <Rating>5</Rating>\n  </photo>\n"
                + "</photos>\n");

        // Columns come in first-seen order: the name attribute, then the title child, then Rating,
        // which only the second photo has.
        assertEquals(List.of("name", "title", "Rating"), view.columnIds());
        // Only Rating gets a target; the lowercase title stays unmapped, unlike the CSV's Title.
        assertEquals(Arrays.asList(null, null, RATING), view.targets());
        // A record without a column's element gets null in that cell.
        assertArrayEquals(new String[] {"IMG_1.jpg", "Red", null}, rows(view).get(0));
        assertArrayEquals(new String[] {"IMG_2.jpg", null, "5"}, rows(view).get(1));
    }

    @Test
    void jsonRecordsAreFlattened() throws Exception {
        View view = load("data.json", "{\"count\": 2, \"photos\": ["
                + "{\"Name\": \"IMG_1.jpg\", \"meta\": {\"title\": \"Red\"}, \"tags\": [\"a\", \"b\"]},"
                + "{\"Name\": \"IMG_2.jpg\", \"extra\": null}]}");

        // A JSON object keeps no key order, so the columns are read by name.
        List<String> ids = view.columnIds();
        // Nested keys are joined in camel case ("meta" + "title" gives "metaTitle"), and array
        // items are numbered. The count outside the photos array is not a column.
        assertEquals(Set.of("Name", "metaTitle", "tags0", "tags1", "extra"), new HashSet<>(ids));
        assertEquals(ID, view.targets().get(ids.indexOf("Name")));
        assertEquals("Red", rows(view).get(0)[ids.indexOf("metaTitle")]);
        assertEquals("b", rows(view).get(0)[ids.indexOf("tags1")]);
        // Unlike XML, a JSON record's missing or null value becomes an empty string.
        assertEquals("", rows(view).get(1)[ids.indexOf("metaTitle")]);
        assertEquals("", rows(view).get(1)[ids.indexOf("extra")]);
    }

    @Test
    void presetsMapAndClearTheColumns() throws Exception {
        // The header has seven columns but the data row only six cells, so Title has no cell.
        View view = load("data.csv", "Image filename,Short Description,Full Description,Price,Tag,Section Text,Title\n"
                + "IMG_1.jpg,Red,A red one,10,a|b,c\n");
        ComboBox<String> preset = view.node("mappingPreset");

        View.onFx(() -> {
            preset.setValue("Sellerdeck");
            return null;
        });
        // Sellerdeck maps by position: ID, TITLE, DESCRIPTION and PRICE, then KEYWORDS twice, and
        // leaves the last column, Title, unmapped.
        assertEquals(Arrays.asList(ID, TITLE, DESCRIPTION, PRICE, KEYWORDS, KEYWORDS, null), view.targets());
        // The preset also sets the keyword separator to the regex \|, a literal pipe as in the
        // cell a|b.
        assertEquals("\\|", view.<TextField>node("separatorPattern").getText());

        View.onFx(() -> {
            preset.setValue("Clear");
            return null;
        });
        // Clear unmaps all seven columns, and each header falls back to the bare column id.
        assertEquals(Collections.nCopies(7, null), view.targets());
        assertEquals("Title", view.columns().get(6).getText());
    }
}
