package unnamed;

public final class ItemRecord {
  public long offset;
  public String label;
  public ProductEntry owner;

  public ItemRecord() {
  }

  public ItemRecord(long offset, String label, ProductEntry owner) {
    this.offset = offset; this.label = label; this.owner = owner;
  }

}
