package unnamed;

public final class Smoid {
  public long offset;
  public String label;
  public RefEntry owner;

  public Smoid() {
  }

  public Smoid(long offset, String label, RefEntry owner) {
    this.offset = offset; this.label = label; this.owner = owner;
  }

}
