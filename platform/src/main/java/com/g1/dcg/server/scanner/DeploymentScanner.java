/*
 * Each poll walks the registered directories in order and lists their files. For each absolute
 * path it keeps the last seen length and modification time, plus when that pair was first seen.
 * The seen map is shared by all directories and all polls. Because poll and addScanDirectory
 * synchronize on the scanner, a directory can't be added mid-poll. A matured file is reported
 * again on every later poll for as long as it stays unchanged.
 */
package com.g1.dcg.server.scanner;

import com.g1.dcg.server.poller.PollerException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Polls its scan directories. A file is mature, and reported to its directory's handler, once it
 * has been seen unchanged (same length and modification time) for at least minFileMaturity ms.
 */
public class DeploymentScanner {
    private int minFileMaturity;
    private final List<ScanDirectory> directories = new ArrayList<ScanDirectory>();
    /**
     * Per absolute path, {length, lastModified, time this pair was first seen}; nothing here ever
     * removes an entry.
     */
    private final Map<File, long[]> seen = new HashMap<File, long[]>();

    public void setMinFileMaturity(int minFileMaturity) {
        this.minFileMaturity = minFileMaturity;
    }

    public synchronized void addScanDirectory(ScanDirectory directory) {
        directories.add(directory);
    }

    public synchronized void poll() throws PollerException {
        long now = System.currentTimeMillis();
        for (ScanDirectory directory : directories) {
            File dir = new File(directory.getDirectoryName());
            if (!dir.isDirectory()) {
                // A missing folder ends the whole poll, so folders after it are not scanned in
                // this round.
                throw new PollerException("Monitored folder " + dir.getAbsolutePath() + " does not exist");
            }
            for (File file : directory.listFiles()) {
                if (!file.isFile()) {
                    continue;
                }
                File key = file.getAbsoluteFile();
                long[] state = seen.get(key);
                // A first sighting, or any change in length or modification time, restarts the
                // file's maturity clock at now.
                if (state == null || state[0] != file.length() || state[1] != file.lastModified()) {
                    seen.put(key, new long[] {file.length(), file.lastModified(), now});
                    state = seen.get(key);
                }
                // Both the time seen unchanged and the file's own age must reach the maturity; a
                // negative setting counts as 0. Example: maturity 5000, file modified at 0 and
                // first seen at 1000. At 5000 it has been seen unchanged for only 4000, so it
                // waits; at 6000 both reach 5000 and it is reported.
                if (now - state[2] >= Math.max(0, minFileMaturity) && now - file.lastModified() >= Math.max(0, minFileMaturity)) {
                    directory.fileMatured(key);
                }
            }
        }
    }
}
