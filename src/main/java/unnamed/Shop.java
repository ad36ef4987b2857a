package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The in-game purse: products are paid with its money, the price being the
 * product id of the item.
 */
public final class Shop {
    public boolean started = false;
    // first start of the game; the pet comes 4 days after it
    public long lastSaveTime = -1L;

    private int money = 1000;

    public void tick() {
        if (lastSaveTime == -1L) {
            lastSaveTime = Network.currentTime;
        }
        started = true;
    }

    public boolean matchesPurchase(int price) {
        if (price > money) {
            return false;
        }
        money -= price;
        return true;
    }

    public void showError() {
        GameScreen.roomScreen.addMessage(Hint.noMoneyMessage);
    }

    public String formatPrice(int price) {
        return price + " $";
    }

    void write(DataOutputStream out) throws IOException {
        out.writeLong(lastSaveTime);
        out.writeInt(money);
    }

    void read(DataInputStream in) throws IOException {
        lastSaveTime = in.readLong();
        money = in.readInt();
    }
}
