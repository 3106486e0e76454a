/*
 * Loads a table of records from a CSV, XML or JSON file, lets the user map each column to a
 * metadata target, and writes the mapped values into matching JPEG files on a background task.
 * loadFile picks a parser by extension. Each loader rebuilds the table's columns, and the original
 * header text becomes the column id; autoMap then applies a default header-to-target mapping. The
 * target chosen for a column is kept in that column's user data, and the start action reads it
 * together with the table rows. Each row's ID cell is looked up in a map of album objects keyed by
 * lower-cased file name and base name. Any pass that saves a file also stores the mapping in user
 * preferences, where the "Last used" preset can find it. setStage must come before postInit, which
 * adds drag and drop to the stage's scene.
 */
package welderio;

import static se.datadosen.milenix.Flag.*;
import static welderio.Target.*;

import com.adobe.internal.xmp.XMPException;
import com.github.cliftonlabs.json_simple.JsonArray;
import com.github.cliftonlabs.json_simple.JsonException;
import com.github.cliftonlabs.json_simple.JsonObject;
import com.github.cliftonlabs.json_simple.Jsoner;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.DragEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.text.Text;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;
import javafx.stage.Stage;
import javafx.util.Duration;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.milenix.io.AutoDetectingFileReader;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import se.datadosen.milenix.AlbumObject;
import se.datadosen.milenix.AlbumObjectProperties;
import se.datadosen.milenix.Flag;
import se.datadosen.milenix.MileNixContext;
import se.datadosen.milenix.PluginContext;
import se.datadosen.util.IO;

public class WeldeRioController implements Initializable {
    @FXML private Button selectFileButton;
    @FXML private TextField selectedFileField;
    @FXML private ComboBox<String> mappingPreset;
    @FXML private TableView<String[]> table;
    @FXML private CheckBox hasColumnNames;
    @FXML private TextField separatorPattern;
    @FXML private Button startButton;
    @FXML private ProgressBar progressBar;
    private Stage stage;
    /**
     * The file currently shown in the table, set by the chooser or by a drop. It becomes null
     * after a cancelled chooser.
     */
    private File selectedFile;
    @FXML private Label statusBar;
    /**
     * The status bar's running animation, kept so playStatusTimeline can stop it before starting
     * another.
     */
    private Timeline statusTimeline;
    /**
     * Null until the first start. While it is not done, the start button works as a stop button.
     */
    Task<Void> worker;
    /**
     * Gathers one line per file that failed during a run. It is reset to null at each start and
     * stays null when nothing failed, which is how call() decides whether to show the error
     * dialog.
     */
    StringBuilder errorMessage;
    private PluginContext context;
    /**
     * Shared across selections, so the filters added in postInit apply every time.
     */
    private FileChooser chooser = new FileChooser();
    /**
     * Stores one entry per mapped column: the column id, which is its original header text, as key
     * and the Target constant's name as value.
     */
    private final Preferences targetMappingPrefs = Preferences.userNodeForPackage(getClass()).node("targetMapping");

    
    /**
     * Reopens the chooser at the folder and name of the previous file. Cancelling sets
     * selectedFile to null and clears the field but leaves the table as it was.
     */
    @FXML
    private void handleSelectFileAction(ActionEvent event) {
        if (selectedFile != null) {
            chooser.setInitialDirectory(selectedFile.getParentFile());
            chooser.setInitialFileName(selectedFile.getName());
        }
        selectedFile = chooser.showOpenDialog(stage);
        if (selectedFile != null) {
            selectedFileField.setText(selectedFile.getAbsolutePath());
            loadFile(selectedFile);
        }
        else selectedFileField.setText("");
    }
    
    /**
     * Works as a toggle: a running worker is cancelled. Otherwise a run needs a column mapped to
     * ID, because that column's cell is what matches each row to a file.
     */
    @FXML
    private void handleStartAction(ActionEvent event) {

        if (worker != null && !worker.isDone()) {
            worker.cancel(true);
            showMessage("Work cancelled");
            return;
        }
        
        final int idIndex = findIdIndex();
        
        if (idIndex == -1) {
            showMessage("No mapping set for file name");
            return;
        }
        
        showMessage("Starting");
        errorMessage = null;
        // rowIndex and nProcessed belong to the task and span the whole run, so rows saved in the
        // first pass count when choosing whether to run the second.
        worker = new Task<>() {
            
            int rowIndex = 0;
            int nProcessed = 0;

            @Override
            protected Void call() throws Exception {
                
                // The album root is tried first, when there is a plugin context. If it yields no
                // files, the folder holding the data file is used instead.
                Map<String, AlbumObject> aoMap = context != null ? getAOMap(context.getRootFolder()) : new HashMap<>();
                // Use the parent folder if this does not produce any results.
                if (aoMap.isEmpty() && selectedFile != null) aoMap = getAOMap(selectedFile.getParentFile());
                // Progress restarts from zero for the first pass over the rows.
                rowIndex = 0;
                // Process the files of the current album directory.
                processFiles(aoMap);
                // If the previous step did not process any files, use the data from the parent
                // folder instead
                if (nProcessed == 0 && selectedFile != null) {
                    aoMap = getAOMap(selectedFile.getParentFile());
                    processFiles(aoMap);
                }

                // The text goes through the task's message property, whose listener, added below,
                // shows it on the status bar.
                updateMessage("Processed " + nProcessed + " files");

                // Refreshes the album explorer, and only when running with a plugin context.
                if (context != null) context.getMileNixContext().getExplorer().refreshAction.actionPerformed(null);
               
                if (errorMessage != null) {
                    // The dialog is built on the FX application thread because call() runs on the
                    // worker's own thread.
                    Platform.runLater(() -> {

                            Alert alert = new Alert(Alert.AlertType.ERROR);
                            alert.setTitle("There were errors");
                            alert.setHeaderText("The following files could not be processed:");

                            TextArea textArea = new TextArea(errorMessage.toString());
                            textArea.setEditable(false);
                            textArea.setWrapText(true);
                            textArea.setMaxWidth(Double.MAX_VALUE);
                            textArea.setMaxHeight(Double.MAX_VALUE);

                            alert.getDialogPane().setExpandableContent(textArea);
                            alert.getDialogPane().setExpanded(true);

                            alert.showAndWait();

                    });
                }
                return null;
            }
            
            // Runs when call() throws. The message stays on the status bar, and only unchecked
            // exceptions also print a stack trace.
            @Override
            protected void failed() {
                showPersistentMessage(getException().getMessage());
                if (getException() instanceof RuntimeException) getException().printStackTrace(System.err);
            }
            
            // Walks the folder tree depth first and adds each file twice: under its lower-cased
            // name and under that name minus its last extension. So "IMG_1.JPG" is found by
            // "img_1.jpg" or "img_1". When two files share a key, the one visited later replaces
            // the earlier.
            private Map<String, AlbumObject> getAOMap(AlbumObject folder, Map<String, AlbumObject> aoMap) {
                for (AlbumObject ao: folder.getChildren()) {
                    if (ao.isFolder()) getAOMap(ao, aoMap);
                    else {
                        aoMap.put(ao.getFile().getName().toLowerCase(), ao);
                        aoMap.put(baseName(ao.getFile().getName().toLowerCase()), ao);
                    }
                }
                return aoMap;
            }
            
            private Map<String, AlbumObject> getAOMap(File dir) {
                // Creates an album object for a plain directory through the console instance's
                // factory, so the same walk works without a plugin context.
                return getAOMap(MileNixContext.getConsoleInstance().getAlbumObjectfactory().createInstance(dir));
            }
            
            private Map<String, AlbumObject> getAOMap(AlbumObject folder) {
                return getAOMap(folder, new HashMap<>());
            }

            // Looks up the whole key in lower case first, then tries each segment split on
            // backslash or slash, also in lower case, and returns the first hit. For
            // "photos/2020/IMG_1.jpg" the lookups are "photos/2020/img_1.jpg", then "photos",
            // "2020" and "img_1.jpg".
            private AlbumObject findMatchingObject(Map<String, AlbumObject> aoMap, String key) {
                AlbumObject match = aoMap.get(key.toLowerCase());
                if (match == null) {
                    for (String elem : key.split("\\\\|/")) {// Try each part of the path
                        match = aoMap.get(elem.toLowerCase());
                        if (match != null) return match;
                    }
                }
                return match;
            }

            private boolean isJPEGImage(File f) {
                String name = f.getName().toLowerCase();
                return name.endsWith(".jpg") || name.endsWith(".jpeg");
            }
            
            
            // Reads the table rows and column targets on the worker thread. A row adds to
            // nProcessed only when at least one target changed it and its file was saved. Rows
            // with no match, a non-JPEG file or no mapped data still advance progress.
            private void processFiles(Map<String, AlbumObject> aoMap) throws IOException {
                for (String[] row : table.getItems()) {
                    // A row may lack the ID cell: an XML row without that element, or a short CSV
                    // record. Such a row matches no file.
                    String id = idIndex < row.length ? row[idIndex] : null;
                    AlbumObject ao = id != null ? findMatchingObject(aoMap, id) : null;
                    try {
                        // Only JPEG files are handled, judged by their file extension.
                        if (ao != null && isJPEGImage(ao.getFile())) {
                            // Keywords from every KEYWORDS column of the row are merged here, in
                            // first-seen order and without duplicates. They are passed in a single
                            // setKeywords call after the column loop.
                            Set<String> keywords = new LinkedHashSet<>();
                            XmpManager mgr = new XmpManager(ao.getFile());
                            int colIndex = 0;
                            boolean changed = false;
                            // colIndex counts columns in the order the loaders added them, which
                            // is also each cell's position in the row arrays.
                            for (TableColumn tc: table.getColumns()) {
                                Target target = (Target) tc.getUserData();
                                // Cells past the end of a short CSV record are missing, like null ones.
                                String data = colIndex < row.length ? row[colIndex] : null;
                                // Empty strings pass this check. A JSON record lacking a field,
                                // which loadJsonFile fills with "", therefore writes an empty
                                // value for that target.
                                if (target != null && data != null) {
                                    switch (target) {
                                        case TITLE:
                                            mgr.setTitle(data);
                                            changed = true;
                                            break;
                                        case DESCRIPTION:
                                            mgr.setDescription(data);
                                            changed = true;
                                            break;
                                        case KEYWORDS: {
                                            // The separator field holds a regular expression, not
                                            // literal text. With "\\|", the cell "a|b|a" adds a
                                            // and b.
                                            keywords.addAll(Arrays.asList(data.split(separatorPattern.getText())));
                                            changed = true;
                                            break;
                                        }
                                        case RATING:
                                            // Integer.valueOf throws NumberFormatException for
                                            // text such as "4.5" or " 4". The catch below does not
                                            // cover it, so it ends the task through failed().
                                            mgr.setRating(Integer.valueOf(data));
                                            changed = true;
                                            break;
                                        case FLAG: {
                                            // Values not recognised by mapFlag give NoFlag and
                                            // leave the flag, and the row's changes, as they were.
                                            Flag flag = mapFlag(data);
                                            if (flag != NoFlag) {
                                                mgr.setFlag(flag);
                                                changed = true;
                                            }
                                            break;
                                        }
                                        case CREATOR:
                                            mgr.setCreator(data);
                                            changed = true;
                                            break;
                                        case RIGHTS:
                                            mgr.setRights(data);
                                            changed = true;
                                            break;

                                        case PRICE:
                                            mgr.setPrice(data);
                                            changed = true;
                                            break;

                                        // User variables go into the album object's properties
                                        // rather than the XMP data, and only under a plugin
                                        // context. The key is the column id in camel case, so a
                                        // "Shoot Location" column writes "shootLocation". The
                                        // properties are saved for each such cell.
                                        case USER_VARIABLE:
                                            if (context != null) {
                                                AlbumObjectProperties props = ao.getProperties();
                                                Map userVars = (Map) props.get("userVariables", new HashMap<>());
                                                userVars.put(toCamelCase(tc.getId()), data);
                                                props.put("userVariables", userVars);
                                                props.save(true);
                                                changed = true;
                                            }
                                            break;
                                    }
                                }
                                colIndex++;
                            }
                            if (!keywords.isEmpty()) mgr.setKeywords(keywords);
                            if (changed) {
                                mgr.save();
                                nProcessed++;
                            }
                        }
                        // Cancellation is checked after each row, so the current file is finished
                        // before the loop stops. The cancelled row does not advance progress.
                        if (!isCancelled()) {
                            rowIndex++;
                            updateProgress(rowIndex, table.getItems().size());
                        }
                        else break;
                    }
                    catch (IOException | XMPException ex) {
                        String msg = ao.getName() + ": " + ex.getMessage();
                        if (errorMessage == null) errorMessage = new StringBuilder();
                        errorMessage.append(msg).append('\n');
                    }
                }
                if (nProcessed > 0) saveTargetMapping();  // Remember the mapping that produced results
            }

            // Matches a status or colour word in several languages, ignoring case. For example,
            // "GELB" lowers to "gelb" and gives Second. Any other text, including an empty string,
            // gives NoFlag.
            private Flag mapFlag(String data) {
                switch (data.toLowerCase()) {
                    case "select":
                    case "red":
                    case "rot":
                    case "rouge":
                    case "rood":
                        return Select;
                    case "second":
                    case "yellow":
                    case "gelb":
                    case "jaune":
                    case "geel":
                        return Second;
                    case "review":
                    case "blue":
                    case "blau":
                    case "bleu":
                    case "blauw":
                        return Review;
                    case "approved":
                    case "green":
                    case "gr\u00fcn":
                    case "vert":
                    case "groen":
                        return Approved;
                    default:
                        return NoFlag;
                }
            }
        };

        // A Task updates runningProperty on the FX thread, so the button label can be set here
        // directly.
        worker.runningProperty().addListener((observable) -> {
            if (worker.isRunning()) startButton.setText("Stop");
            else startButton.setText("Start");
        });
        
        // Drops the binding to the previous run's task before binding to this one.
        progressBar.progressProperty().unbind();
        
        progressBar.progressProperty().bind(worker.progressProperty());
        worker.messageProperty().addListener((observable, oldValue, newValue) -> {
            showPersistentMessage(newValue);
        });
        // A daemon thread does not keep the JVM running if the window is closed mid-run.
        Thread t = new Thread(worker);
        t.setDaemon(true);
        t.start();
    }

    /**
     * Removes only the last extension: "a.b.jpg" gives "a.b", a name with no dot is returned
     * unchanged, and ".hidden" gives an empty string.
     */
    public static String baseName(String fullName) {
        int dotIndex = fullName.lastIndexOf('.');
        return (dotIndex != -1) ? fullName.substring(0, dotIndex) : fullName;
    }

    /**
     * Returns the first column whose user data is ID, so with two ID columns only the leftmost is
     * used. Returns -1 when there is none.
     */
    private int findIdIndex() {
        for (int i = 0; i < table.getColumns().size(); i++) {
            TableColumn tc = table.getColumns().get(i);
            if (tc.getUserData() == Target.ID) return i;
        }
        return -1;
    }
    
    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        statusBar.setVisible(false);
        hasColumnNames.setSelected(true);

        // Toggling the header checkbox reparses the file. That rebuilds the columns and reruns
        // autoMap, so manual mappings are lost.
        hasColumnNames.setOnAction(event -> {
            if (selectedFile != null) loadFile(selectedFile);
        });
        
        // A preset replaces the whole mapping: columns whose id is not in the chosen map lose
        // their target. "Clear" and unknown names give an empty map and so unmap every column.
        mappingPreset.setOnAction(event -> {
            Map<String,Target> mapping = new HashMap<>();
            if (mappingPreset.getValue() != null) {
                switch (mappingPreset.getValue()) {
                    case "Last used": {
                        // Restores the entries saved by saveTargetMapping after the last run that
                        // saved a file.
                        loadTargetMapping(mapping);
                        break;
                    }
                    case "PhotoSheetPano": {
                        mapping.put("Picture ID", ID);
                        mapping.put("Tag", KEYWORDS);
                        mapping.put("Title", DESCRIPTION);
                        break;
                    }
                    case "Sellerdeck": {
                        mapping.put("Image filename", ID);
                        mapping.put("Full Description", DESCRIPTION);
                        mapping.put("Short Description", TITLE);
                        mapping.put("Price", PRICE);
                        mapping.put("Tag", KEYWORDS);
                        // Both headers map to KEYWORDS; processFiles merges their values into one
                        // keyword set per row.
                        mapping.put("Section Text", KEYWORDS);
                        // The pipe is escaped because the field is a regular expression. The
                        // preset leaves the field changed for later runs.
                        separatorPattern.setText("\\|");
                        break;
                    }
                    case "Clear": // Intentional fall-through
                    default:
                        break;
                }
                setTargetMapping(mapping);
            }
        });
    }
    
    /**
     * Keys must equal a column id exactly, including case, so "title" or "Title " stays unmapped.
     * CSV columns named by letters never match. Since loadFile calls this after every load, any
     * manual mapping is reset.
     */
    void autoMap() {
        Map<String,Target> mapping = new HashMap<>();
        mapping.put("Picture ID", ID);
        mapping.put("File name", ID);
        mapping.put("Name", ID);

        mapping.put("Tag", KEYWORDS);
        mapping.put("Keywords", KEYWORDS);

        mapping.put("Title", TITLE);

        mapping.put("Description", DESCRIPTION);
        mapping.put("Comment", DESCRIPTION);
        mapping.put("Caption", DESCRIPTION);

        mapping.put("Author", CREATOR);
        mapping.put("Creator", CREATOR);

        mapping.put("Rating", RATING);

        setTargetMapping(mapping);
    }

    /**
     * Must be called before postInit, which reads this stage's scene.
     */
    void setStage(Stage stage) {
        this.stage = stage;
    }

    /**
     * Captures the header text when the menu is built. That happens right after the column is
     * created, so it is the plain header, which also becomes the id used by setTargetMapping and
     * the preferences. The arrow shows the chosen target in the header.
     */
    private MenuItem menuItem(TableColumn tc, Target target) {
        String id = tc.getText();
        tc.setId(id);
        MenuItem item = new MenuItem("\u2794 " + target);
        item.setOnAction(event -> {
            tc.setText(id + " \u2794 " + target);
            tc.setUserData(target);
        });
        return item;
    }

    /**
     * Restores the plain header and clears the target, so processFiles skips the column and
     * saveTargetMapping leaves it out.
     */
    private MenuItem noMappingMenuItem(TableColumn tc) {
        String id = tc.getText();
        MenuItem item = new MenuItem("No mapping");
        item.setOnAction(event -> {
            tc.setText(id);
            tc.setUserData(null);
        });
        return item;
    }
    
    /**
     * Lists every Target value in declaration order, then a separator and an entry that removes
     * the mapping.
     */
    private void setContextMenu(TableColumn tc) {
        tc.setId(tc.getText());
        ContextMenu menu = new ContextMenu();
        for (Target target: Target.values()) {
            menu.getItems().add(menuItem(tc, target));
        }
        menu.getItems().addAll(
                new SeparatorMenuItem(),
                noMappingMenuItem(tc)
        );
        tc.setContextMenu(menu);
    }

    /**
     * Copies the record's values in order. Records may differ in length, so a row can be shorter
     * or longer than the header.
     */
    private String[] toRow(CSVRecord record) {
        List<String> list = new ArrayList<>();

        record.forEach((s) -> {
            list.add(s);
        });
        
        return list.toArray(new String[list.size()]);
    }
    
    /**
     * Puts each attribute and each child element's text at the position of its name in colNames.
     * Columns the element lacks stay null, which processFiles treats as no data. A repeated child
     * name keeps the text of the last occurrence.
     */
    private String[] toRow(Node row, List<String> colNames) {
        String[] result = new String[colNames.size()];
        NamedNodeMap attrs = row.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Node attr = attrs.item(i);
            result[colNames.indexOf(attr.getNodeName())] = attr.getNodeValue();
        }
        for (Node col = getFirstChild(row); col != null; col = getNextSibling(col)) {
            result[colNames.indexOf(col.getNodeName())] = col.getTextContent();
        }
        return result;
    }
    
    /**
     * Keeps the text fully visible for four seconds, then fades it out over the next second.
     */
    private void showMessage(String message) {
        statusBar.setText(message);
        statusBar.setVisible(true);
        
        Timeline timeline = new Timeline(
            new KeyFrame(Duration.ZERO, new KeyValue(statusBar.opacityProperty(), 1)),
            new KeyFrame(Duration.millis(4000), new KeyValue(statusBar.opacityProperty(), 1)),
            new KeyFrame(Duration.millis(5000), new KeyValue(statusBar.opacityProperty(), 0))
        );
        playStatusTimeline(timeline);

    }
    
    /**
     * Stops the status bar's earlier animation first, so the fade-out of an earlier message cannot
     * hide a later one.
     */
    private void playStatusTimeline(Timeline timeline) {
        if (statusTimeline != null) statusTimeline.stop();
        statusTimeline = timeline;
        timeline.play();
    }

    /**
     * Keeps the text visible with no fade-out, until the next message replaces it.
     */
    private void showPersistentMessage(String message) {
        statusBar.setText(message);
        statusBar.setVisible(true);
        
        Timeline timeline = new Timeline(
            new KeyFrame(Duration.ZERO, new KeyValue(statusBar.opacityProperty(), 1)),
            new KeyFrame(Duration.millis(4000), new KeyValue(statusBar.opacityProperty(), 1))
        );
        playStatusTimeline(timeline);

    }


    /**
     * The extension string from IO.extensionOf picks the parser, so a .txt file is read as XML.
     * Other extensions leave the current table in place, but autoMap still runs over its columns.
     */
    private void loadFile(File selectedFile) {
        switch (IO.extensionOf(selectedFile)) {
            case "csv":
                loadCSVFile(selectedFile);
                break;
            case "xml":
            case "rss":
            case "txt":
                loadXMLFile(selectedFile);
                break;
            case "json":
                loadJsonFile(selectedFile);
                break;
            default:
                // Do nothing
        }
        autoMap();
    }

    /**
     * Reparses with RFC4180 and then MYSQL while fewer than two columns result. The last attempt's
     * table is kept even if it still has a single column.
     */
    private void loadCSVFile(File f) {
        loadCSVFile(f, CSVFormat.DEFAULT);
        if (table.getColumns().size() < 2) loadCSVFile(f, CSVFormat.RFC4180);
        if (table.getColumns().size() < 2) loadCSVFile(f, CSVFormat.MYSQL);
    }

    /**
     * With the header box ticked, the first record names the columns. Otherwise the columns get
     * letters, counted from the first data row.
     */
    private void loadCSVFile(File f, CSVFormat format) {
        ObservableList<String[]> csvData = FXCollections.observableArrayList();
        // The columns are cleared before parsing, so an IOException leaves the table with no
        // columns.
        table.getColumns().clear();
        if (f == null) {
            table.setItems(csvData);
            return;
        }
        Reader in = null;
        try {
            String[] firstRow = null;
            in = new AutoDetectingFileReader(f);
            Iterable<CSVRecord> records = format.parse(in);
            for (CSVRecord record: records) {
                if (hasColumnNames.isSelected() && firstRow == null) {
                    firstRow = toRow(record);
                }
                else csvData.add(toRow(record));
            }
            if (firstRow == null && csvData.size() > 0) {
                firstRow = new String[csvData.get(0).length];
                // Names come from counting a char up from 'A', so a 27th column gets the character
                // after 'Z'.
                for (char c = 'A', i = 0; i < firstRow.length; i++, c++) {
                    firstRow[i] = String.valueOf(c);
                }
            }
            // A file with no records clears the columns but keeps the previous items.
            if (firstRow != null) {
                for (int i = 0; i < firstRow.length; i++) {
                    TableColumn tc = new TableColumn(firstRow[i]);
                    tc.setCellValueFactory(new ArrayValueFactory<>(i));
                    tc.setSortable(false);
                    setContextMenu(tc);
                    table.getColumns().add(tc);
                }
                table.setItems(csvData);
            }
        } catch (IOException ex) {
            Logger.getLogger(WeldeRioController.class.getName()).log(Level.SEVERE, null, ex);
        }
        finally {
            try {
                if (in != null) in.close();
            } catch (IOException ex) {
                Logger.getLogger(WeldeRioController.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
    
    /**
     * Skips one non-element node, such as the whitespace text between indented elements, and
     * returns the node after it without checking that node's type.
     */
    private Node getNextSibling(Node n) {
        n = n.getNextSibling();
        if (n != null && n.getNodeType() != Node.ELEMENT_NODE) return n.getNextSibling();
        else return n;
    }

    private Node getFirstChild(Node n) {
        n = n.getFirstChild();
        if (n != null && n.getNodeType() != Node.ELEMENT_NODE) return n.getNextSibling();
        else return n;
    }
    
    /**
     * Takes the first element whose next sibling has the same name as the first data row. It
     * searches the later siblings before descending into children. In rss > channel > title, item,
     * item, the first item is returned. A file with a single record element has no such pair and
     * yields null.
     */
    private Node findFirstRow(Node n) {
        if (n == null) return null;
        Node next = getNextSibling(n);
        if (next != null) {
            if (next.getNodeName().equals(n.getNodeName())) return n;
            Node firstRow = findFirstRow(next);
            if (firstRow != null) return firstRow;
        }
        Node child = getFirstChild(n);
        return findFirstRow(child);
    }
    
    /**
     * Rows are the first row and every later sibling. getColumnNames scans them all, so a field
     * present only in later rows still gets a column.
     */
    private void loadXMLFile(File f) {
        try {
            ObservableList<String[]> data = FXCollections.observableArrayList();
            table.getColumns().clear();
            if (f == null) {
                table.setItems(data);
                return;
            }
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            docFactory.setValidating(false);
            // External DTDs and external entities are switched off, so parsing reads only this
            // file.
            docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            Document doc = docBuilder.parse(new InputSource(new AutoDetectingFileReader(f)));
            // Merges adjacent text nodes, so the gap between two elements is one text node, which
            // is what getNextSibling skips.
            doc.getDocumentElement().normalize();
            Node row = findFirstRow(doc.getFirstChild());
            if (row != null) {
                List<String> colNames = getColumnNames(row);
                String[] names = colNames.toArray(new String[colNames.size()]);
                for (int i = 0; i < names.length; i++) {
                    TableColumn tc = new TableColumn(names[i]);
                    tc.setCellValueFactory(new ArrayValueFactory<>(i));
                    tc.setSortable(false);
                    setContextMenu(tc);
                    table.getColumns().add(tc);
                }
                // Every later sibling element is taken as a row, whatever its name.
                while (row != null) {
                    data.add(toRow(row, colNames));
                    row = getNextSibling(row);
                }
                table.setItems(data);
            }
        } catch (IOException | ParserConfigurationException | SAXException ex) {
            Logger.getLogger(WeldeRioController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    
     /**
     * Loads a JSON file into the UI.
     * Finds the first JSON array within the JSON structure (even if nested inside an object),
     * flattens any nested JSON objects, and inserts each record as a row into the table.
     * @param jsonFile The JSON file to load.
     */
    public void loadJsonFile(File jsonFile) {

        ObservableList<String[]> data = FXCollections.observableArrayList(); 

        try (FileReader reader = new FileReader(jsonFile)) {

            Object root = Jsoner.deserialize(reader); // root may be JsonArray or JsonObject

            // Find the first JsonArray inside the root (recursively if needed)
            JsonArray array = findFirstJsonArray(root); 
            // The exception is caught below and only printed. The columns have not been cleared
            // yet, so the previous table stays as it was.
            if (array == null || array.isEmpty()) {
                throw new IllegalArgumentException("No suitable array of records found in the JSON file."); 
            }

            // Prepare all records as flat maps to collect all possible columns
            List<Map<String, String>> flatRows = new ArrayList<>(); 
            // Column order is first appearance across records, so a key that appears only in a
            // later record gets a column after the earlier keys.
            Set<String> columnSet = new LinkedHashSet<>(); 

            // Array elements that are not objects, such as bare strings or numbers, are skipped.
            for (Object item : array) {
                if (item instanceof JsonObject) {
                    Map<String, String> flat = new LinkedHashMap<>();
                    flattenJson((JsonObject) item, "", flat); // Recursively flatten nested objects
                    flatRows.add(flat); 
                    columnSet.addAll(flat.keySet()); 
                }
            }
            String[] names = columnSet.toArray(new String[0]); 

            // Clear previous table columns
            table.getColumns().clear(); 
            for (int i = 0; i < names.length; i++) {
                TableColumn tc = new TableColumn(names[i]); 
                tc.setCellValueFactory(new ArrayValueFactory<>(i)); 
                tc.setSortable(false);
                setContextMenu(tc); 
                table.getColumns().add(tc);
            }

            // Add each flattened record as a row to the table data
            for (Map<String, String> rowMap : flatRows) {
                String[] row = new String[names.length];
                for (int i = 0; i < names.length; i++) {
                    row[i] = rowMap.getOrDefault(names[i], ""); // Fill missing fields with empty string
                }
                data.add(row); 
            }

            table.setItems(data); // Display complete dataset

        } catch (IOException | IllegalArgumentException | JsonException e) {
            e.printStackTrace(); // Log error
        }
    }

    /**
     * Searches depth first through an object's values in the map's iteration order. It returns the
     * first array it reaches, even one holding no objects; in that case the table ends up with no
     * columns and no rows.
     */
    private JsonArray findFirstJsonArray(Object node) {
        if (node instanceof JsonArray) {
            return (JsonArray) node;
        } else if (node instanceof JsonObject) {
            for (Object value : ((JsonObject) node).values()) {
                JsonArray found = findFirstJsonArray(value);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Builds keys by joining path parts: nested keys are capitalised and appended, and array
     * elements add their index. For {"a":{"b":1,"c":[5,6]}} the keys are "aB", "aC0" and "aC1". A
     * null leaf becomes "", and an empty nested object or array adds no key.
     */
    private void flattenJson(Object value, String prefix, Map<String, String> out) {
        if (value instanceof JsonObject) {
            JsonObject obj = (JsonObject) value;
            for (Map.Entry<String, Object> entry : obj.entrySet()) {
                String key = entry.getKey();
                String newPrefix = prefix.isEmpty() ? key : prefix + capitalize(key);
                flattenJson(entry.getValue(), newPrefix, out);
            }
        } else if (value instanceof JsonArray) {
            JsonArray arr = (JsonArray) value;
            for (int i = 0; i < arr.size(); i++) {
                flattenJson(arr.get(i), prefix + i, out);
            }
        } else {
            out.put(prefix, value != null ? value.toString() : "");
        }
    }

    private String capitalize(String s) {
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    
    /**
     * Looks up each column by its id and sets or clears its target, so columns missing from the
     * map become unmapped. The header text is rebuilt from the id each time.
     */
    private void setTargetMapping(Map<String,Target> mapping) {
        for (TableColumn tc: table.getColumns()) {
            Target target = mapping.get(tc.getId());
            if (target != null) {
                tc.setText(tc.getId() + " \u2794 " + target);
                tc.setUserData(target);
            }
            else {
                tc.setText(tc.getId());
                tc.setUserData(null);
            }
        }
        resizeColumnsToHeader(table); 
    }

    /**
     * Sets each column's preferred width to the measured header text plus 20 pixels, so the arrow
     * and target name fit. Cell contents are not measured.
     */
    private void resizeColumnsToHeader(TableView<?> tableView) {
        tableView.getColumns().forEach(column -> {
            String headerText = column.getText();
            if (headerText != null && !headerText.isEmpty()) {
                Text text = new Text(headerText);
                double textWidth = text.getLayoutBounds().getWidth();
                column.setPrefWidth(textWidth + 20); // Add some padding
            }
        });
    }

    
    /**
     * With a plugin context, the chooser starts in the album root folder. Both drag handlers look
     * only at the first dragged file; drag-over accepts it by its lower-cased extension.
     */
    void postInit() {
        chooser.getExtensionFilters().add(new ExtensionFilter( "CSV files (*.csv)", "*.csv"));
        chooser.getExtensionFilters().add(new ExtensionFilter( "XML files (*.xml)", "*.xml"));
        chooser.getExtensionFilters().add(new ExtensionFilter( "XML files (*.txt)", "*.txt"));
        chooser.getExtensionFilters().add(new ExtensionFilter( "JSON files (*.json)", "*.json"));
        
        if (context != null) chooser.setInitialDirectory(context.getRootFolder().getFile());

        /*
            Handle drag and drop
        */
        stage.getScene().setOnDragOver(event -> {
            List<File> files = event.getDragboard().getFiles();
            if (files != null) {
                switch (IO.extensionOf(files.get(0).getName().toLowerCase())) {
                    case "csv":
                    case "txt":
                    case "xml":
                    case "rss":
                    case "json":
                        event.acceptTransferModes(TransferMode.LINK);
                }
            }
        });

        // A drop loads the first file through the same loadFile path that the chooser uses.
        stage.getScene().setOnDragDropped((event) -> {
            event.acceptTransferModes(TransferMode.LINK);
            List<File> files = event.getDragboard().getFiles();
            selectedFile = files.get(0);
            selectedFileField.setText(selectedFile.getAbsolutePath());
            loadFile(selectedFile);
        });
    }
    
    void setContext(PluginContext context) {
        this.context = context;
    }
    
    /**
     * Collects names from the row and all its later siblings, attributes before child elements, in
     * first-seen order. These positions become the column indices that toRow fills.
     */
    private List<String> getColumnNames(Node row) {
        List<String> colNames = new ArrayList<>();
        while (row != null) {
            NamedNodeMap attrs = row.getAttributes();
            for (int i = 0; i < attrs.getLength(); i++) {
                Node attr = attrs.item(i);
                if (!colNames.contains(attr.getNodeName())) colNames.add(attr.getNodeName());
            }
            for (Node col = getFirstChild(row);col != null; col = getNextSibling(col)) {
                String name = col.getNodeName();
                if (!colNames.contains(name)) colNames.add(name);
            }
            row = getNextSibling(row);
        }
        return colNames;
    }
    
    /**
     * Clears the node first, so afterwards it holds exactly the current mapping. Unmapped columns
     * are not written.
     */
    private void saveTargetMapping() {
        try {
            targetMappingPrefs.clear();
            for (TableColumn tc: table.getColumns()) {
                Target target = (Target) tc.getUserData();
                if (target != null) targetMappingPrefs.put(tc.getId(), target.name());
            }
        } catch (BackingStoreException ex) {
            Logger.getLogger(WeldeRioController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * A stored name that is not a Target constant makes valueOf throw IllegalArgumentException,
     * which this catch does not cover.
     */
    private void loadTargetMapping(Map<String,Target> mapping) {
        try {
            for (String key: targetMappingPrefs.keys()) {
                mapping.put(key, Target.valueOf(targetMappingPrefs.get(key, null)));
            }
        } catch (BackingStoreException ex) {
            Logger.getLogger(WeldeRioController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Splits on runs of whitespace, lower-cases the first word and capitalises the rest: "  Shoot
     * LOCATION " gives "shootLocation". Null or blank input gives an empty string, and other
     * characters such as hyphens stay inside their word.
     */
    public static String toCamelCase(String input) {
        if (input == null || input.isBlank()) {
            return "";
        }

        String[] words = input.trim().split("\\s+");
        StringBuilder result = new StringBuilder();

        for (int i = 0; i < words.length; i++) {
            String word = words[i];
            if (word.isEmpty()) continue;

            if (i == 0) {
                result.append(word.toLowerCase());
            } else {
                result.append(Character.toUpperCase(word.charAt(0)))
                      .append(word.substring(1).toLowerCase());
            }
        }

        return result.toString();
    }
 
}
