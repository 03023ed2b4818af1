package unnamed;

final class TimestampedEntry {
   public int recordId;
   private long timeMillis;

   /**
    * Copies the id and date when built; episode and its date must be non-null.
    */
   public TimestampedEntry(TagStore store, Episode episode) {
      this.recordId = episode.getId();
      this.timeMillis = episode.getDate().getTime();
   }

   /**
    * Strict order: the same time and id give false in both directions.
    */
   public final boolean isNewerThan(TimestampedEntry other) {
      // saved in the same millisecond: the later record is the newer
      if (this.timeMillis > other.timeMillis
            || (this.timeMillis == other.timeMillis && this.recordId > other.recordId)) {
         return true;
      } else {
         return false;
      }
   }
}
