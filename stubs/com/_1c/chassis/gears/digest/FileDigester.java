/*
 * Stand-in for com._1c.chassis.gears, the maker's utility library, which no registry serves:
 * only the members the inventory library calls.
 */
package com._1c.chassis.gears.digest;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

/**
 * Computes SHA-1 digests of files as lower-case hex strings.
 */
public class FileDigester
{
    @Nonnull
    public String digestFile(Path file) throws IOException, InterruptedException
    {
        return digest(file, true);
    }

    @Nonnull
    public String digestFileUninterruptibly(Path file) throws IOException
    {
        try
        {
            return digest(file, false);
        }
        catch (InterruptedException e)
        {
            throw new IllegalStateException("Interruption is not checked here", e);
        }
    }

    /**
     * @return every regular file below the folder, at any depth, to its digest
     */
    @Nonnull
    public Map<Path, String> digestDirInDetails(Path dir) throws IOException, InterruptedException
    {
        Map<Path, String> result = new TreeMap<>();
        for (Path file : listFiles(dir))
        {
            result.put(file, digest(file, true));
        }
        return result;
    }

    @Nonnull
    public Map<Path, String> digestDirInDetailsUninterruptibly(Path dir) throws IOException
    {
        Map<Path, String> result = new TreeMap<>();
        for (Path file : listFiles(dir))
        {
            result.put(file, digestFileUninterruptibly(file));
        }
        return result;
    }

    private static List<Path> listFiles(Path dir) throws IOException
    {
        try (Stream<Path> paths = Files.walk(dir))
        {
            return paths.filter(Files::isRegularFile).collect(Collectors.toList());
        }
    }

    private static String digest(Path file, boolean interruptible) throws IOException, InterruptedException
    {
        MessageDigest sha1;
        try
        {
            sha1 = MessageDigest.getInstance("SHA-1");
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException("Every Java platform has SHA-1", e);
        }
        byte[] buffer = new byte[64 * 1024];
        try (InputStream in = Files.newInputStream(file))
        {
            for (int n = in.read(buffer); n >= 0; n = in.read(buffer))
            {
                if (interruptible && Thread.interrupted())
                {
                    throw new InterruptedException("Digest of " + file + " has been interrupted");
                }
                sha1.update(buffer, 0, n);
            }
        }
        return HexFormat.of().formatHex(sha1.digest());
    }
}
