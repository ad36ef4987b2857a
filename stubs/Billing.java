// A stand-in for the phone's billing (on the phone a paid SMS through the operator), which the game's store,
// unnamed.Shop, asks to pay for a product. It is not a real billing: it answers unpaid; only a test's own call to
// payNext() lets the next purchase be paid, and what was paid is kept in charged (the product ids). pom.xml builds it
// into the game, so in the game every purchase is refused.
package unnamed;

import java.util.Vector;

public final class Billing {
    static final Vector charged = new Vector();
    private static boolean paid = false;

    static void payNext() {
        paid = true;
    }

    static boolean pay(int productId) {
        if (!paid) {
            return false;
        }
        paid = false;
        charged.addElement(new Integer(productId));
        return true;
    }
}
