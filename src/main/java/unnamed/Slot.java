/*
 * Holds a rectangle, given by its left and top corner, width and height, tagged with a short kind.
 */
package unnamed;

public final class Slot {
  public int left;
  public int top;
  public int width;
  public int height;
  public short kind;

  public Slot(int left, int top, int width, int height, short kind) {
    this.left = left;
    this.top = top;
    this.width = width;
    this.height = height;
    this.kind = kind;
  }
}
