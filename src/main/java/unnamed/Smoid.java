/*
 * Holds an id, a type string and an add-on, set one by one or together.
 */
package unnamed;

public final class Smoid {
  public long id;
  public String type;
  public AddOn addOn;

  public Smoid() {
  }

  public Smoid(long id, String type, AddOn addOn) {
    this.id = id; this.type = type; this.addOn = addOn;
  }

}
