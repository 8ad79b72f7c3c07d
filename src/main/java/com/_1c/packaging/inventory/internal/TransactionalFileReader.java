/*
 * Reads a named file once, as UTF-8, from a base directory, falling back to the name's .tmp
 * companion when the main file is missing. This pairs with the writer, which can leave only the
 * .tmp file between deleting the old file and moving the new one in. read must come before
 * getContent, and each reader reads at most once.
 */
package com._1c.packaging.inventory.internal;

import com.google.common.base.Strings;
import com.google.common.io.Files;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Path;

import javax.annotation.Nonnull;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkState;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class TransactionalFileReader {
    private final Path base;
    private final String name;

    /**
     * Null until a read succeeds; it doubles as the read-done flag.
     */
    private String content;

    public static TransactionalFileReader createFileForReading(Path base, String name) {
        return new TransactionalFileReader(base, name);
    }

    private TransactionalFileReader(Path base, String name) {
        checkArgument(base != null, "base must not be null");
        checkArgument(!Strings.isNullOrEmpty(name), "name must not be null or empty");

        this.base = base;
        this.name = name;
    }

    public String read() throws IOException {
        checkState(content == null, "File " + name + " has already read");

        Path file = base.resolve(name);
        Path tmp = base.resolve(name + ".tmp");

        // Only a missing main file triggers the fallback; other IO errors propagate.
        try {
            content = Files.asCharSource(file.toFile(), UTF_8).read();
        } catch (FileNotFoundException e) {
            // If the .tmp file is missing too, that exception propagates and content stays null,
            // so read may be tried again.
            content = Files.asCharSource(tmp.toFile(), UTF_8).read();
        }

        return content;
    }

    @Nonnull
    public String getContent() throws IllegalStateException {
        checkState(content != null, "File " + name + " is not read yet");
        return content;
    }
}
