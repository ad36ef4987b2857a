package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import phone.Midlet;

/**
 * The store: a product is paid through the phone's billing (an SMS through the operator),
 * asked for by its product id (unnamed.Billing).
 */
public final class Shop {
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
        return Billing.pay(productId);
    }

    // over the game, which goes on where it was when the alert closes
    public void showError() {
        Display display = Display.getDisplay((MIDlet) Midlet.midlet);
        display.setCurrent(new Alert(null, Network.text(Hint.noMoneyMessage).toString(), null, AlertType.ERROR), display.getCurrent());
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
