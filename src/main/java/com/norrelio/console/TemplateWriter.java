package com.norrelio.console;

import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.norrelio.util.AdapiStringSubstitutor;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;

/**
 * Writes a template file into the write end of a pipe with its ${...} variables substituted, in
 * the file's charset, then closes the pipe (FileManagerService.openDescriptor).
 */
public class TemplateWriter implements Runnable {
    public final ParcelFileDescriptor pipe;
    public final File file;
    public final Charset charset;
    public final AdapiStringSubstitutor substitutor;

    public TemplateWriter(final ParcelFileDescriptor pipe, final File file, final Charset charset,
            final AdapiStringSubstitutor substitutor) {
        this.pipe = pipe;
        this.file = file;
        this.charset = charset;
        this.substitutor = substitutor;
    }

    @Override
    public final void run() {
        try (OutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(pipe)) {
            final String template = new String(Files.readAllBytes(file.toPath()), charset);
            out.write(substitutor.substitutor.replace(template).getBytes(charset));
        } catch (Exception e) {
            Log.e("FileManagerService", "unable to write template", e);
        }
    }
}
