/*
 * Receives each file path with its recorded metadata, compares the recorded SHA-1 with the actual
 * one from the installed-files container, and sorts the path into changed, absent or failed.
 * Results are read through the getters after visiting.
 */
package com._1c.packaging.inventory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

public class StateCheckReport implements IUninterruptibleFileSnapshotVisitor {
    private final List<String> contentChanged = new ArrayList<>();
    private final List<String> absent = new ArrayList<>();
    /**
     * TreeMap keeps errors ordered by path; a path visited twice keeps only its last error.
     */
    private final Map<String, Exception> errors = new TreeMap<>();
    private final IInstalledFilesContainer container;

    public StateCheckReport(IInstalledFilesContainer container) {
        this.container = container;
    }

    @Override
    public void visit(String pathName, IFileMeta meta) {
        try {
            // An empty result means the file is missing and is listed as absent, not as changed.
            Optional<String> sha1 = container.getActualFileSha1Uninterruptibly(pathName);
            if (sha1.isPresent()) {
                if (!sha1.get().equals(meta.getSha1())) {
                    contentChanged.add(pathName);
                }
            } else {
                absent.add(pathName);
            }
        } catch (Exception e) {
            // The interrupt flag is restored, and the path is recorded as an error instead of
            // rethrowing.
            if (e instanceof InterruptedException) { // Interrupted exception
                Thread.currentThread().interrupt();
                errors.put(pathName, new UnsupportedOperationException("Developer error: InterruptedException is not expected here", e));
            } else {
                errors.put(pathName, e);
            }
        }
    }

    /**
     * Absent files do not count here; only changed content and errors make this false.
     */
    public boolean isAllFilesOk() {
        return contentChanged.isEmpty() && errors.isEmpty();
    }

    public Map<String, Exception> getErrors() {
        return Collections.unmodifiableMap(errors);
    }

    public List<String> getFilesWithContentChanged() {
        return Collections.unmodifiableList(contentChanged);
    }

    public List<String> getAbsentFiles() {
        return Collections.unmodifiableList(absent);
    }
}
