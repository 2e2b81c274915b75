/*
 * Records playback progress for each content item and the current episode for each series. Both
 * are kept in static in-memory lists that are loaded lazily from two Java-serialized files in the
 * app's cache directory and written back to them. Each public method loads the lists on first use.
 * updateTrackerItem changes the lists and saves both files on every call. The read methods derive
 * remaining time, percent complete, resume position and current episode from the stored entries.
 */
package com.ralvora.privilege3;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class ContentPositionTracker {
    
    /**
     * One entry per child id, holding the last playback position and the total length in
     * milliseconds, since longMillisToStringTime formats their difference; -1 marks an unknown
     * value.
     */
    public static class TrackerItem implements Serializable {
        /**
         * Must stay fixed while cache files exist, because a changed value makes reading old files
         * fail and loadTrackedItems then falls back to an empty list.
         */
        private static final long serialVersionUID = 4813572233817430300L;
        int mChildId;
        long mPosition;
        /**
         * -1 means unknown, and both percentageComplete and getItemTime then report no progress.
         */
        long mTotal = -1;
    }
    
    /**
     * One entry per series id, holding the index of the episode the series is currently on.
     */
    public static class SeriesTrackerItem implements Serializable {
        private static final long serialVersionUID = -6035855535127904485L;
        int mSeriesId;
        int mCurrentEpisode;
    }
    
    private static final String TRACKED_SAVE_FILE = "TrackedPositions";
    private static final String TRACKED_SERIES_SAVE_FILE = "TrackedSeriesPositions";
    /**
     * Null until the first load; loadTrackedItems assigns both lists on every path, so after any
     * load neither is null.
     */
    private static ArrayList<TrackerItem> trackedItems = null;
    private static ArrayList<SeriesTrackerItem> seriesTrackedItems = null;
    
    /**
     * Updates the child's entry, or adds one if the id is new, and does the same for the series
     * entry when seriesId is not -1; both lists are then saved. A position of -1 advances the
     * series to the next episode, so currentEpisodeIndex 3 with position -1 stores 4.
     */
    public static void updateTrackerItem(int childId, int seriesId, int currentEpisodeIndex, long position, long total, Context context) {
        if (trackedItems == null) {
            loadTrackedItems(context);
        }
        boolean found = false;
        for (int i = 0; i < trackedItems.size(); i++) {
            TrackerItem item = trackedItems.get(i);
            if (item.mChildId == childId) {
                item.mPosition = position;
                // An existing entry keeps its old total when the new one is unknown (-1) or zero,
                // so an update without a length does not erase it; a new entry takes total as
                // given.
                if ((total != -1 && total != 0)) {
                    item.mTotal = total;
                }
                found = true;
                break;
            }
        }
        if (!found) {
            TrackerItem item = new TrackerItem();
            item.mChildId = childId;
            item.mPosition = position;
            item.mTotal = total;
            trackedItems.add(item);
        }
        // seriesTrackedItems is non-null here because loadTrackedItems sets it whenever it sets
        // trackedItems.
        if (seriesId != -1) {
            found = false;
            for (int i = 0; i < seriesTrackedItems.size(); i++) {
                SeriesTrackerItem item = seriesTrackedItems.get(i);
                if (item.mSeriesId == seriesId) {
                    item.mCurrentEpisode = currentEpisodeIndex;
                    if (position == -1) {
                        item.mCurrentEpisode++;
                    }
                    found = true;
                    break;
                }
            }
            if (!found) {
                SeriesTrackerItem item = new SeriesTrackerItem();
                item.mSeriesId = seriesId;
                item.mCurrentEpisode = currentEpisodeIndex;
                if (position == -1) {
                    item.mCurrentEpisode++;
                }
                seriesTrackedItems.add(item);
            }
        }
        saveTrackedItems(context);
    }
    
    /**
     * Returns the remaining time, total minus position: a total of 5,400,000 and a position of
     * 1,800,000 leave 3,600,000 ms, formatted "01:00:00". Returns an empty string for an untracked
     * child, a position or total of 0 or -1, or a position past the total. Unlike the other
     * lookups, it stops at the first matching entry.
     */
    public static String getItemTime(int childId, Context context) {
        if (trackedItems == null) {
            loadTrackedItems(context);
        }
        TrackerItem item = null;
        for (int i = 0; i < trackedItems.size(); i++) {
            if (trackedItems.get(i).mChildId == childId) {
                item = trackedItems.get(i);
                break;
            }
        }
        if (item != null) {
            if (item.mPosition != 0 && item.mTotal != 0 && item.mPosition != -1 && item.mTotal != -1) {
                if (item.mTotal - item.mPosition >= 0) {
                    return longMillisToStringTime(item.mTotal - item.mPosition);
                } else {
                    return "";
                }
            } else {
                return "";
            }
        }
        return "";
        
    }
    
    /**
     * Truncates to a whole percent: a position of 45,000 with a total of 90,000 gives 50. Returns
     * -1 for an untracked child or an unknown total. The loop does not break, so the last matching
     * item wins.
     */
    public static int percentageComplete(int childId, Context context) {
        if (trackedItems == null) {
            loadTrackedItems(context);
        }
        TrackerItem item = null;
        for (int i = 0; i < trackedItems.size(); i++) {
            if (trackedItems.get(i).mChildId == childId) {
                item = trackedItems.get(i);
            }
        }
        if (item != null && item.mTotal > 0) {
            return (int) (((float) item.mPosition / (float) item.mTotal) * 100f);
        } else {
            return -1;
        }
    }
    
    /**
     * Resume position in milliseconds, taken from the last matching entry; an untracked child or a
     * position of -1 yields 0.
     */
    public static long getPosition(int childId, Context context) {
        if (trackedItems == null) {
            loadTrackedItems(context);
        }
        if (trackedItems != null) {
            TrackerItem item = null;
            for (int i = 0; i < trackedItems.size(); i++) {
                if (trackedItems.get(i).mChildId == childId) {
                    item = trackedItems.get(i);
                }
            }
            if (item != null && item.mPosition != -1) {
                return item.mPosition;
            } else {
                return 0;
            }
        } else {
            return 0;
        }
    }
    
    /**
     * Returns the stored episode index for the series, or 0 if there is none. An index at or past
     * maxEpisode wraps to 0 and is saved, so a stored 4 with maxEpisode 4 returns 0.
     */
    public static int getCurrentSeriesEpisode(int seriesId, int maxEpisode, Context context) {
        // Although this checks the series list, the load reassigns trackedItems as well, reading
        // it again from its file.
        if (seriesTrackedItems == null) {
            loadTrackedItems(context);
        }
        if (seriesTrackedItems != null) {
            for (int i = 0; i < seriesTrackedItems.size(); i++) {
                SeriesTrackerItem item = seriesTrackedItems.get(i);
                if (item.mSeriesId == seriesId) {
                    if (item.mCurrentEpisode >= maxEpisode) {
                        item.mCurrentEpisode = 0;
                        saveTrackedItems(context);
                    }
                    return item.mCurrentEpisode;
                }
            }
            return 0;
        } else {
            return 0;
        }
    }
    
    /**
     * Hours, minutes and seconds are each the remainder left after the larger units: 3,725,000 ms
     * gives 1, 2 and 5, or "01:02:05". Under an hour the hours field is dropped, so 125,000 ms
     * gives "02:05".
     */
    private static String longMillisToStringTime(long time) {
        long hours = TimeUnit.MILLISECONDS.toHours(time);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(time) - TimeUnit.HOURS.toMinutes(hours);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(time) - TimeUnit.HOURS.toSeconds(hours) - TimeUnit.MINUTES.toSeconds(minutes);
        String timestring = "%02d:%02d:%02d";
        
        if (hours == 0) {
            timestring = "%02d:%02d";
            timestring = String.format(timestring, minutes, seconds);
        } else {
            timestring = String.format(timestring, hours, minutes, seconds);
        }
        return timestring;
    }
    
    /**
     * Overwrites each file with its whole list as one serialized ArrayList. The two writes sit in
     * separate try blocks, so a failure on the first still lets the second run; errors are
     * printed, not thrown.
     */
    private static void saveTrackedItems(Context context) {
        try {
            File trackedCache = new File(context.getCacheDir(), TRACKED_SAVE_FILE);
            if (!trackedCache.exists()) {
                trackedCache.createNewFile();
            }
            FileOutputStream fos = new FileOutputStream(trackedCache);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(trackedItems);
            oos.close();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        try {
            File trackedCache = new File(context.getCacheDir(), TRACKED_SERIES_SAVE_FILE);
            if (!trackedCache.exists()) {
                trackedCache.createNewFile();
            }
            FileOutputStream fos = new FileOutputStream(trackedCache);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(seriesTrackedItems);
            oos.close();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Load tracked items from the Cache
     */
    @SuppressWarnings("unchecked")
    private static void loadTrackedItems(Context context) {
        // When the positions file is missing, both lists start empty and the series file is not
        // read, even if it exists.
        try {
            File trackerCache = new File(context.getCacheDir(), TRACKED_SAVE_FILE);
            
            if (!trackerCache.exists()) {
                trackedItems = new ArrayList<TrackerItem>();
                seriesTrackedItems = new ArrayList<SeriesTrackerItem>();
                return;
            }
            
            FileInputStream fis = new FileInputStream(trackerCache);
            ObjectInputStream ois = new ObjectInputStream(fis);
            trackedItems = (ArrayList<TrackerItem>) ois.readObject();
            ois.close();
            fis.close();
        } catch (Exception e) {
            e.printStackTrace();
            trackedItems = new ArrayList<TrackerItem>();
        }
        
        try {
            File trackerCache = new File(context.getCacheDir(), TRACKED_SERIES_SAVE_FILE);
            
            if (!trackerCache.exists()) {
                seriesTrackedItems = new ArrayList<SeriesTrackerItem>();
            } else {
                FileInputStream fis = new FileInputStream(trackerCache);
                ObjectInputStream ois = new ObjectInputStream(fis);
                seriesTrackedItems = (ArrayList<SeriesTrackerItem>) ois.readObject();
                ois.close();
                fis.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            seriesTrackedItems = new ArrayList<SeriesTrackerItem>();
        }
    }
}
