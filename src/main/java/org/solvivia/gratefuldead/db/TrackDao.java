package org.solvivia.gratefuldead.db;

import androidx.lifecycle.LiveData;

import java.util.List;

public interface TrackDao {

    public abstract LiveData<List<TrackEntity>> observeAll();

    public abstract List<TrackEntity> getAllSnapshot();

    public abstract TrackEntity getById(int id);

    public abstract void insertTrack(TrackEntity trackEntity);

    public abstract void upsert(TrackEntity trackEntity);

    public abstract void deleteTrack(TrackEntity trackEntity);

    public abstract void delete(TrackEntity trackEntity);

    public abstract void trimToLimit();

    /**
     * trimToLimit passes a track timestamp here.
     */
    void deleteOlderThan(long timestamp);

    public final class TrackDaoDefaults {

        // Once 200 tracks are stored, deletes by the timestamp of the list's chosen entry.
        public static void trimToLimit(TrackDao $this) {
            TrackEntity oldest;
            List<TrackEntity> list = $this.getAllSnapshot();
            
            // Only one deleteOlderThan runs per call, so a list above 200 shrinks only by what that
            // one delete removes.
            if (list.size() >= 200) {
                oldest = kotlin.collections.CollectionsKt.last(list);
                $this.deleteOlderThan(oldest.getTimestamp());
            }
        }

        // Replaces any stored track with the same id.
        public static void upsert(TrackDao $this, TrackEntity trackEntity) {
            // Delete then insert instead of a replace. With no stored match this is a plain
            // insert.
            TrackEntity found = $this.getById(trackEntity.getId());

            if (found != null) {
                $this.delete(found);
            }
            $this.insertTrack(trackEntity);
        }

        public static void deleteIfTimestampPositive(TrackDao $this, TrackEntity trackEntity) {
            // Zero or negative timestamps are skipped, and nothing is deleted for them.
            if (trackEntity.getTimestamp() > 0) {
                $this.delete(trackEntity);
            }
        }
    }
}
