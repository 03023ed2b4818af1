package unnamed;

final class TimestampedEntry {
   public int value;
   private long timeMillis;

   public TimestampedEntry(TagStore store, Episode episode) {
      this.value = episode.getId();
      this.timeMillis = episode.getDate().getTime();
   }

   public final boolean isNewerThan(TimestampedEntry other) {
      if (this.timeMillis > other.timeMillis) {
         return true;
      } else {
         return false;
      }
   }
}
