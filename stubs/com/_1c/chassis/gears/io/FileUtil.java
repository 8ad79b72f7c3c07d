/*
 * Stand-in for com._1c.chassis.gears, the maker's utility library, which no registry serves:
 * only the members the inventory library calls.
 */
package com._1c.chassis.gears.io;

import com.google.common.io.MoreFiles;
import com.google.common.io.RecursiveDeleteOption;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

/**
 * File system helpers.
 */
public final class FileUtil
{
    /**
     * Deletes a file or a whole folder tree; does nothing when it is absent. A failed delete is
     * retried after a pause, up to the given number of attempts in all.
     *
     * @throws IOException the error of the last attempt
     */
    public static void delete(Path path, int attempts, long pause, TimeUnit unit) throws IOException
    {
        for (int attempt = 1; ; attempt++)
        {
            try
            {
                if (Files.exists(path, LinkOption.NOFOLLOW_LINKS))
                {
                    MoreFiles.deleteRecursively(path, RecursiveDeleteOption.ALLOW_INSECURE);
                }
                return;
            }
            catch (IOException e)
            {
                if (attempt >= attempts)
                {
                    throw e;
                }
                try
                {
                    unit.sleep(pause);
                }
                catch (InterruptedException ie)
                {
                    Thread.currentThread().interrupt();
                    throw e;
                }
            }
        }
    }

    private FileUtil()
    {
    }
}
