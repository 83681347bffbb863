/*
 * Writes lines to a file opened in the constructor, flushing after each so every line is handed to
 * the file at once rather than waiting for release to close the writer. Open failures throw
 * UncheckedIOException; write and close failures are only printed.
 */
package sample.utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;

public class CSVLogger {
    private Writer logger;
    public CSVLogger(String filename){
        try {
            File f = new File(filename);
            if (!f.exists()){
                f.createNewFile();
            }
            // Without the append flag an existing file is truncated, so each logger starts it
            // empty.
            logger = new FileWriter(filename);
        } catch (IOException e){
            throw new UncheckedIOException(e);
        }
    }
    public void release(){
        try {
            logger.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    public void writeLine(String line){
        try {
            logger.write(line+"\n");
            logger.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
