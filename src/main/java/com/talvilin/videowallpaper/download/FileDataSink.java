package com.talvilin.videowallpaper.download;

import e.a.b.a.x2.m;
import e.a.b.a.x2.r;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes into the given file. e() opens it and truncates old content, so it must run before d()
 * and close().
 */
public class FileDataSink implements m {

    private FileOutputStream outputStream;
    private File file;

    public FileDataSink(File file) {
        this.file = file;
    }

    @Override
    public void close() throws IOException {
        outputStream.close();
    }

    @Override
    public void d(byte[] buffer, int offset, int length) throws IOException {
        outputStream.write(buffer, offset, length);
    }

    @Override
    public void e(r dataSpec) throws FileNotFoundException {
        outputStream = new FileOutputStream(file, false);
    }
}
