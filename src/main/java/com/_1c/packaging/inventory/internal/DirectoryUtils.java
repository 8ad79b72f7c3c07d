package com._1c.packaging.inventory.internal;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Set;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Filesystem directory utils.
 */
public final class DirectoryUtils {

  private static final Logger LOGGER = LoggerFactory.getLogger(DirectoryUtils.class);

  /**
   * Deletes the given directory and its parents while they are empty,
   * stopping at the first non-empty one or when leaving root.
   *
   * @param start  start
   * @param root   bound up to which empty directories are deleted
   * @throws IOException IO error
   */
  public static void deleteEmptyDirectories(Path start, Path root) throws IOException {
    // Walks upward from start. A path that does not exist is skipped, but its parent is still
    // examined.
    Path p = start;
    // startsWith compares whole path elements. Root itself also matches, so an empty root is
    // deleted too.
    while(p.startsWith(root)) {
      if(Files.exists(p)) {
        // The listing stream is closed before the directory is deleted.
        try(Stream<Path> content = Files.list(p)) {
          if (!content.findAny().isPresent()) {
            Files.delete(p);
          } else {
            // The first non-empty directory ends the walk, so its ancestors are left untouched.
            break;
          }
        }
      }
      p = p.getParent();
    }
  }

  /**
   * Recursively copies source directory to target directory.
   * Files which names are contained in excludedFileNames are not copied.
   *
   * @param source             source
   * @param target             target directory
   * @param excludedFileNames file names to exclude
   * @throws IOException IO error
   */
  public static void copyDirectories(
      final Path source, final Path target, Set<String> excludedFileNames) throws IOException {
    Files.walkFileTree(
        source,
        new SimpleFileVisitor<Path>() {
          @Override
          public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs)
              throws IOException {
            LOGGER.debug("Creating directory: {}", dir);
            // A target directory is created for every source directory, including the source
            // itself. Directories holding only excluded files are still created.
            Files.createDirectories(target.resolve(source.relativize(dir)));
            LOGGER.debug("Status: {}", Files.exists(dir));
            return FileVisitResult.CONTINUE;
          }

          @Override
          public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
              throws IOException {
            // Exclusion matches the bare file name at any depth. Directories are never excluded.
            if (!excludedFileNames.contains(file.getFileName().toString())) {
              final Path tgt = target.resolve(source.relativize(file));
              // With no copy options, this throws FileAlreadyExistsException when the target file
              // already exists.
              Files.copy(file, tgt);
              LOGGER.debug("File copied: {} -> {} ({})", file, tgt, Files.exists(tgt));
            }
            return FileVisitResult.CONTINUE;
          }
        });
  }

  private DirectoryUtils() {
  }
}
