/*
 * Pairs an integer action code with an arbitrary payload object.
 */
package unnamed;

import trireme.Trireme;

public final class Message {
    public int code;
    public Object payload;

    public Message(Trireme trireme, final int actCode, final Object p) {
        code = actCode;
        payload = p;
    }
}
