/*
 * Callback contract for a scheduled file queue. It supplies the delay, the watched paths and the
 * selection tests, and it receives the file actions that have fallen due plus queue statistics
 * updates.
 */
package com.renrilin.backup.watcher;

import com.renrilin.io.path.Path;

import java.io.File;
import java.util.Collection;

public interface IScheduledFilePaths
{
    public long getScheduledDelay();

    public Collection<Path> getPathsToWatch();

    public boolean isSelected(Path path);

    public boolean isSelected(File f);

    public boolean isTopLevel(File f);

    public void handleScheduledFileActions(Collection<ScheduledFileAction> actions);

    public void handleScheduledFileQueueChange(ScheduledFileQueue.ScheduledFileStats stats);

    public Long getId();
}
