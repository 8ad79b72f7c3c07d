/*
 * Writes a string once, as UTF-8, to a named file in a base directory, first writing it to a .tmp
 * companion and then moving that onto the main name atomically. This ordering is what the reader's
 * .tmp fallback relies on.
 */
package com._1c.packaging.inventory.internal;

import com.google.common.base.Strings;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkState;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.nio.file.StandardCopyOption.ATOMIC_MOVE;

public final class TransactionalFileWriter {
    private final Path base;
    private final String name;
    private final String content;

    /**
     * Set only after the final move, so a failed write may be retried.
     */
    private boolean written;

    public static TransactionalFileWriter createFileForWriting(Path base, String name, String content) {
        return new TransactionalFileWriter(base, name, content);
    }

    private TransactionalFileWriter(Path base, String name, String content) {
        checkArgument(base != null, "base must not be null");
        checkArgument(!Strings.isNullOrEmpty(name), "name must not be null or empty");
        checkArgument(!Strings.isNullOrEmpty(content), "content must not be null or empty");

        this.base = base;
        this.name = name;
        this.content = content;
    }

    public void write() throws IOException {
        checkState(!written, "File " + name + " has already been written");

        Path file = base.resolve(name);
        Path tmp = base.resolve(name + ".tmp");

        Files.createDirectories(base);
        // Recovers from an earlier write stopped after deleting the main file: the leftover .tmp
        // is promoted, so the main file holds the previous content while the new .tmp is written
        // below.
        execIgnoringAbsence(() -> {
            if (!Files.exists(file) && Files.exists(tmp)) {
                Files.move(tmp, file, ATOMIC_MOVE);
            }
        });

        com.google.common.io.Files.write(content.getBytes(UTF_8), tmp.toFile());

        // Deleting first means the move never targets an existing file; a missing main file, as on
        // the first write, is ignored.
        execIgnoringAbsence(() -> Files.delete(file));

        Files.move(tmp, file, ATOMIC_MOVE);

        written = true;
    }

    /**
     * Swallows only NoSuchFileException; any other IOException still propagates to write.
     */
    private void execIgnoringAbsence(IThrowingRunnable action) throws IOException {
        try {
            action.run();
        } catch (NoSuchFileException ignore) {
            // a missing file is not an error here
        }
    }


    private interface IThrowingRunnable {
        void run() throws IOException;
    }
}
