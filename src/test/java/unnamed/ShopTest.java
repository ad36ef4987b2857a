/*
 * Drives the running game through emulated key presses to check the shops in one room. Each
 * purchase is first tried without payment, which must raise an alert and record nothing in
 * Billing. It is then tried after Billing.payNext(), which must record the given number and change
 * the room. The tests share the static room and run in name order, so each one starts from the
 * state the earlier ones left. The last test restarts the MIDlet and checks that the earlier
 * purchases are still there.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

import phone.Midlet;

/**
 * The shop: every purchase goes through the phone's billing (the stand-in stubs/Billing.java), which refuses it
 * unless the test has paid; the tests run in name order on one game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {

    /**
     * Key codes taken from Config; SOFT_RIGHT is the menu key, which is used to leave a menu.
     */
    static final int SOFT_LEFT = Config.leftSoftKey, SOFT_RIGHT = Config.menuKey;
    static RoomScreen room;

    @BeforeClass
    public static void toTheRoom() throws Exception {
        // '5' on the main menu enters the game, and the room is read from GameScreen only after
        // that press.
        Emulator.toMainMenu();
        Emulator.press('5');
        room = GameScreen.roomScreen;
        Emulator.toRoom(room);
    }

    /** The cursor on the object and fire. */
    static Villager use(byte type) throws Exception {
        Villager v = room.findActor(type);
        // The camera acts as the cursor, so centring it on the actor's bounds makes '5' target
        // that actor; for example, left 10 and right 30 give cameraX 20.
        room.cameraX = (v.boundLeft + v.boundRight) / 2;
        room.cameraY = (v.boundTop + v.boundBottom) / 2;
        Emulator.press('5');
        return v;
    }

    /** Presses the key for a purchase that is not paid: the store's alert says so; its soft key closes it. */
    static void refused(int key) throws Exception {
        // The size is taken before the press, so the last check proves that the refused purchase
        // recorded nothing.
        int charged = Billing.charged.size();
        Emulator.press(key);
        Display display = Display.getDisplay((MIDlet) Midlet.midlet);
        Alert alert = (Alert) display.getCurrent();
        assertEquals("The purchase was not paid.", alert.getString());
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        // The alert is closed through the emulated device button named SOFT2, which is pressed and
        // released like a real key.
        for (Object b : DeviceFactory.getDevice().getButtons()) {
            if (((J2SEButton) b).getName().equals("SOFT2")) {
                input.buttonPressed((J2SEButton) b, '\0');
                input.buttonReleased((J2SEButton) b, '\0');
            }
        }
        // A few frames let the display return to the game before it is checked.
        Emulator.frames(3);
        assertTrue(display.getCurrent() instanceof GameCanvas);
        assertEquals(charged, Billing.charged.size());
    }

    /** Pays the next purchase and presses its key: the billing was charged the price. */
    static void paid(int key, int price) throws Exception {
        // Lets exactly one later Billing.pay succeed, because that call clears the flag again.
        Billing.payNext();
        Emulator.press(key);
        // lastElement throws on an empty vector, so a purchase that never reached billing fails
        // here.
        assertEquals(new Integer(price), Billing.charged.lastElement());
    }

    static String question() {
        return room.textBox.caption.toString();
    }

    @Test
    public void a_theCatalogueShopPlacesWhatIsPaidForInTheRoom() throws Exception {
        // Actor type 11 opens room state 6 with three choices; its first option is item 54, which
        // places an actor of type 14 once it is paid.
        Villager shop = use((byte) 11);
        assertEquals(6, room.state);
        assertEquals(3, shop.choices.size);
        Emulator.press('5');
        Button button = (Button) shop.options.toArray()[0];
        assertEquals(54, button.item.id);
        refused('5');
        assertNull(room.findActor((byte) 14));
        assertEquals(6, room.state);
        paid('5', 60);
        assertNotNull(room.findActor((byte) 14));
        Emulator.toRoom(room);
    }

    @Test
    public void b_theStationBuysWhatIsNotOwnedEquipsItAndAsksBeforeReplacing() throws Exception {
        // The station offers seven options. Item 1 is bought for 5, then -4 moves to the next
        // option, whose purchase for 8 asks before replacing; the left soft key confirms, which
        // leaves only item 2 equipped.
        Villager station = use((byte) 24);
        Emulator.press('5');
        assertEquals(7, station.options.size);
        refused('5');
        assertEquals(0, room.itemCount((byte) 1));
        paid('5', 5);
        Emulator.toRoom(room);
        assertEquals(1, ((Item) station.inventory.toArray()[0]).id);
        use((byte) 24);
        Emulator.press('5');
        Emulator.press(-4);
        paid('5', 8);
        assertEquals("Replace the item you are using?", question());
        Emulator.press(SOFT_LEFT);
        Emulator.toRoom(room);
        assertEquals(1, station.inventory.size);
        assertEquals(2, ((Item) station.inventory.toArray()[0]).id);
    }

    @Test
    public void c_theFoodVendorSellsTwoBagsAndIsRestocked() throws Exception {
        // The stock is set to 6 so that the final check, which expects 10, shows the vendor was
        // refilled after selling.
        Villager vendor = room.findActor((byte) 26);
        ((Item) vendor.inventory.toArray()[0]).count = 6;
        use((byte) 26);
        assertEquals("Buy food for 10 $", question());
        refused(SOFT_LEFT);
        assertEquals(0, room.itemCount((byte) 79));
        paid(SOFT_LEFT, 10);
        // A paid sale clears the action target and puts two bags of item 79 in the room.
        assertNull(room.actionTarget);
        assertEquals(2, room.itemCount((byte) 79));
        assertEquals(10, ((Item) vendor.inventory.toArray()[0]).count);
    }

    @Test
    public void d_theToyVendorIsRefilledAndTheLooseToyGoes() throws Exception {
        Villager vendor = room.findActor((byte) 25);
        // Emptying the stock and running two frames makes a loose toy (actor 34) appear; the paid
        // purchase refills the vendor with item 80 and removes that toy.
        vendor.inventory.clear();
        Emulator.frames(2);
        assertNotNull(room.findActor((byte) 34));
        use((byte) 25);
        assertEquals("Buy a toy for 10 $", question());
        refused(SOFT_LEFT);
        assertEquals(0, vendor.inventory.size);
        paid(SOFT_LEFT, 10);
        assertEquals(80, ((Item) vendor.inventory.toArray()[0]).id);
        assertNull(room.findActor((byte) 34));
    }

    @Test
    public void e_aWreckedDeskIsMendedWhenPaid() throws Exception {
        // A wrecked desk of type 47 is built at the first desk slot, given a sprite and registered
        // under the next actor index, and deskDone[0] is set to match it.
        Villager desk = new Villager(0, 0, room.width, room.height, room.spriteType, (byte) 47, room,
                RoomScreen.deskSlots[0][0], RoomScreen.deskSlots[0][1]);
        desk.initSprite();
        room.actors.put(room.actors.nextIndex++, desk);
        room.deskDone[0] = true;
        use((byte) 47);
        // The room is in state 2 while the offer shows; paying removes the desk, clears
        // deskDone[0] and moves the room to state 4.
        assertEquals(2, room.state);
        assertEquals("Buy this for 100 $", question());
        refused(SOFT_LEFT);
        assertNotNull(room.findActor((byte) 47));
        paid(SOFT_LEFT, 100);
        assertNull(room.findActor((byte) 47));
        assertFalse(room.deskDone[0]);
        assertEquals(4, room.state);
    }

    @Test
    public void f_anOnlineGameIsLockedUntilItsUnlockIsPaid() throws Exception {
        Villager farm = use((byte) 10);
        // Key -2 and then '5' pick the online game. farmView stays locked after the refused
        // unlock, and after the paid unlock the menu key closes the menu.
        Emulator.press(-2);
        Emulator.press('5');
        refused(SOFT_LEFT);
        assertTrue(room.farmView.locked);
        Emulator.press('5');
        paid(SOFT_LEFT, 64);
        assertFalse(room.farmView.locked);
        Emulator.press(SOFT_RIGHT);
        assertNull(farm.menu);
    }

    @Test
    public void g_whatWasPaidForIsThereAfterARestart() throws Exception {
        // Waits for state 4 before pausing and exiting, then clears both static game references so
        // that initMIDlet(true) builds a fresh game, which is entered the same way as in
        // toTheRoom.
        Emulator.waitFor(room, 4, 0);
        Midlet.pause();
        Emulator.frames(2);
        Midlet.exit();
        Emulator.loopEnded();
        Midlet.game = null;
        Emulator.game = null;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        Emulator.toMainMenu();
        Emulator.press('5');
        room = GameScreen.roomScreen;
        Emulator.toRoom(room);
        // Each check repeats a result from an earlier test: actor 14 placed, item 2 equipped, two
        // food bags, toy item 80, the desk gone and the farm unlocked.
        assertNotNull(room.findActor((byte) 14));
        assertEquals(2, ((Item) room.findActor((byte) 24).inventory.toArray()[0]).id);
        assertEquals(2, room.itemCount((byte) 79));
        assertEquals(80, ((Item) room.findActor((byte) 25).inventory.toArray()[0]).id);
        assertNull(room.findActor((byte) 47));
        assertFalse(room.farmView.locked);
    }
}
