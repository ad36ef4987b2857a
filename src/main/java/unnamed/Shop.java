package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The store: a product is paid through the phone's billing (an SMS through the operator),
 * asked for by its product id. The billing is the class unnamed.Billing (a Shop.Payment),
 * looked up at run time; without it nothing is paid.
 */
public final class Shop {
    public interface Payment {
        // true when the product was paid
        boolean pay(int productId);
    }

    public boolean started = false;
    // first start of the game; the pet comes 4 days after it
    public long lastSaveTime = -1L;

    public void tick() {
        if (lastSaveTime == -1L) {
            lastSaveTime = Network.currentTime;
        }
        started = true;
    }

    public boolean matchesPurchase(int productId) {
        try {
            return ((Payment) Class.forName("unnamed.Billing").newInstance()).pay(productId);
        } catch (Exception e) {
            return false;
        }
    }

    public void showError() {
        GameScreen.roomScreen.addMessage(Hint.noMoneyMessage);
    }

    public String formatPrice(int price) {
        return price + " $";
    }

    void write(DataOutputStream out) throws IOException {
        out.writeLong(lastSaveTime);
    }

    void read(DataInputStream in) throws IOException {
        lastSaveTime = in.readLong();
    }
}
