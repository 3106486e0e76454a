/*
 * Reads the whole file into memory, turns its bytes into a string through StringCodec.decode with
 * the charset's name, and serves that text through the inherited StringReader. The shorter
 * constructors default to the file.encoding system property or resolve a charset name with
 * Charset.forName before reaching the Charset constructor.
 */
package net.milenix.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.file.Files;

public class AutoDetectingFileReader extends StringReader{
    public AutoDetectingFileReader(File file) throws FileNotFoundException, UnsupportedEncodingException, IOException {
        this(file, System.getProperty("file.encoding"));
    }
    
    public AutoDetectingFileReader(File file, String charsetName) throws FileNotFoundException, UnsupportedEncodingException, IOException {
        this(file, Charset.forName(charsetName));
    }
        
    public AutoDetectingFileReader(File file, Charset cs) throws FileNotFoundException, UnsupportedEncodingException, IOException{
        super(decode(file, cs));
    }
    
    /**
     * The file is read completely before the reader exists, so no file handle stays open while the
     * text is read.
     */
    private static String decode(File f, Charset cs) throws IOException{
        return new StringCodec().decode(Files.readAllBytes(f.toPath()), cs.name());
    }
}
