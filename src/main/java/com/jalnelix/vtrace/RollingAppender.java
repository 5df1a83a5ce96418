package com.jalnelix.vtrace;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 文件写: one line per append, unbuffered, so a line is in the file when append returns. At
 * maxSize the file rolls over to fileName + DELETE_FILE_SUBFIX and a fresh file starts.
 */
public class RollingAppender implements Appender {
    private final File file;
    private final File deletedFile;
    private final int maxSize;
    private FileOutputStream out;
    private long size;

    public RollingAppender(String fileName, int maxSize) throws IOException {
        this.file = new File(fileName);
        this.deletedFile = new File(fileName + DELETE_FILE_SUBFIX);
        this.maxSize = maxSize;
        open();
    }

    private void open() throws IOException {
        file.getAbsoluteFile().getParentFile().mkdirs();
        out = new FileOutputStream(file, true);
        size = file.length();
    }

    public synchronized void append(String log) {
        try {
            byte[] bytes = (log + "\n").getBytes(UTF8);
            out.write(bytes);
            size += bytes.length;
            if (size >= maxSize) {
                rollOver();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public synchronized void flush() {
        try {
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public synchronized void reload() {
        close();
        try {
            open();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public synchronized void rollOver() {
        close();
        deletedFile.delete();
        file.renameTo(deletedFile);
        reload();
    }

    public synchronized void close() {
        try {
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public synchronized void cleanup() {
        deletedFile.delete();
    }
}
