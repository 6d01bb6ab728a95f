package com.talvilin.videowallpaper.download;

import com.google.android.exoplayer2.upstream.DataSink;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes into the given file. open() opens it and truncates old content, so it must run before
 * write() and close().
 */
public class FileDataSink implements DataSink {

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
    public void write(byte[] buffer, int offset, int length) throws IOException {
        outputStream.write(buffer, offset, length);
    }

    @Override
    public void open(DataSpec dataSpec) throws FileNotFoundException {
        outputStream = new FileOutputStream(file, false);
    }
}
