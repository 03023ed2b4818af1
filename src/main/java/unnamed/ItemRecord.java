package unnamed;

public final class ItemRecord {
  public long offset;
  public String label;
  public RefEntry owner;

  public ItemRecord() {
  }

  public ItemRecord(long offset, String label, RefEntry owner) {
    this.offset = offset; this.label = label; this.owner = owner;
  }

}
