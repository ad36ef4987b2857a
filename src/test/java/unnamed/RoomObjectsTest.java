/*
 * Places objects in the room built by RoomTest's setup and has the cat use them with the cursor
 * and the fire key. The tests check the cat's actions and the objects' stage, lifetime, inventory
 * and sprite frame. They run in name order on one shared room, so objects, the cat's state and
 * medals carry over between tests. use puts the cat at a fixed spot and the camera on the object
 * before firing; time-driven behaviour is tested by moving stored timestamps back by whole days
 * and waiting for the game loop.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The room's objects the cat uses: animals, bath, groomer, swing, plant, toys, the station. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RoomObjectsTest {

    static RoomScreen room;

    @BeforeClass
    public static void createTheCat() throws Exception {
        RoomTest.createTheCat();
        room = RoomTest.room;
    }

    static Villager place(int type, int x, int y) {
        // The sprite is initialised before the object is added; it is stored under the map's next
        // index, which is incremented after being used.
        Villager object = new Villager(0, 0, room.width, room.height, room.spriteType, (byte) type, room, x, y);
        object.initSprite();
        room.actors.put(room.actors.nextIndex++, object);
        return object;
    }

    // the cat stands on the floor far from the object, the cursor is on it and fire is pressed
    static void use(Villager object) throws Exception {
        // Two frames let the previous action settle, and setting IDLE then STAND resets the cat's
        // current action. The camera goes to the middle of the bounds, since + binds before >>:
        // bounds 100 and 140 give 120. The 300 ms sleep lets frames move the cursor there before
        // fire.
        Emulator.frames(2);
        room.cat.tileX = 62;
        room.cat.tileY = 12;
        room.cat.setAction(Cat.IDLE);
        room.cat.setAction(Cat.STAND);
        room.cameraX = object.boundLeft + object.boundRight >> 1;
        room.cameraY = object.boundTop + object.boundBottom >> 1;
        Thread.sleep(300L);
        Emulator.press('5');
    }

    @Test
    public void a_dogAndRabbitPlayWithAHappyCat() throws Exception {
        Villager dog = place(60, -1, -1);
        int plays = dog.lifetime;
        // A play with the dog costs it one lifetime; up to five uses are tried because a press can
        // be missed.
        for (int i = 0; i < 5 && dog.lifetime == plays; i++) {
            use(dog);
        }
        assertEquals(Cat.PLAY_DOG, room.cat.action);
        assertEquals(plays - 1, dog.lifetime);

        Villager rabbit = place(38, -1, -1);
        // With lifetime 1 the rabbit is gone after one play. The loop fires on the type-28 actor,
        // up to five times, until no type-38 actor remains.
        rabbit.lifetime = 1;
        room.cat.mood = 80;
        for (int i = 0; i < 5 && room.findActor((byte) 38) != null; i++) {
            use(room.findActor((byte) 28));
        }
        assertEquals(Cat.PLAY_RABBIT, room.cat.action);
        assertEquals(null, room.findActor((byte) 38));
    }

    @Test
    public void b_groomerShearsAndTheBathWashesTheCat() throws Exception {
        Villager groomer = place(51, -1, -1);
        use(groomer);
        // Using the groomer adds one entry to its inventory.
        assertEquals(1, groomer.inventory.size);
        long end = System.currentTimeMillis() + 15000L;
        while (room.cat.action != Cat.SHEAR_2 && System.currentTimeMillis() < end) {
            Thread.sleep(100L);
        }
        // By the time the poll sees the action it may have moved past SHEAR_2, so any action from
        // SHEAR_2 to SHEAR_9 is accepted.
        assertTrue(room.cat.action >= Cat.SHEAR_2 && room.cat.action <= Cat.SHEAR_9);

        room.removeActor(groomer);
        Villager bath = place(54, 27, 13);
        use(bath);
        end = System.currentTimeMillis() + 15000L;
        while (bath.stage != 3 && System.currentTimeMillis() < end) {
            Thread.sleep(100L);
        }
        assertEquals(3, bath.stage);
        assertEquals(Cat.BATH, room.cat.action);
        Thread.sleep(500L);
        // After 500 ms the bath, placed at tile 27, must be between tiles 20 and 28.
        assertTrue(bath.tileX >= 20 && bath.tileX <= 28);
    }

    @Test
    public void c_swingSwingsAndThePlantGrowsByDays() throws Exception {
        Villager swing = room.findActor((byte) 7);
        // A timestamp in the inventory, speed 48, lastTick at the current time and stage 3 start
        // the swing; its offsetX must move within 500 ms.
        swing.inventory.put(swing.inventory.nextIndex++, new Long(Network.currentTime));
        swing.speed = 48;
        swing.lastTick = Network.currentTime;
        swing.stage = 3;
        Thread.sleep(500L);
        assertTrue(swing.offsetX != 0);

        Villager plant = place(2, -1, -1);
        // A plant whose timestamp is 15 days old (15 × 86,400,000 ms) must show frame 2.
        plant.inventory.put(plant.inventory.nextIndex++, new Long(Network.currentTime - 15 * 86400000L));
        Thread.sleep(300L);
        assertEquals(2, plant.sprite.frame);
    }

    @Test
    public void d_toyIsCarriedDroppedAndBouncesOnTheFloor() throws Exception {
        Villager toy = place(27, 20, 13);
        use(toy);
        assertEquals(1, toy.stage);
        // Moving cameraY to 200 takes the cursor off the carried toy before the second fire drops
        // it. The loop polls every 20 ms, for up to 5 s, until speed turns negative.
        room.cameraY = 200;
        Thread.sleep(300L);
        Emulator.press('5');
        long end = System.currentTimeMillis() + 5000L;
        while (toy.speed >= 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20L);
        }
        assertEquals(2, toy.stage);
        assertTrue(toy.tileY >= 12);
    }

    @Test
    public void e_stationEquipsAnOwnedItemWithoutBuyingIt() throws Exception {
        Villager station = room.findActor((byte) 24);
        // The station starts empty and the room owns one item 3. State 6 is the station's screen,
        // where fire, two presses of -4 and fire pick the item. It must move from the room's items
        // into the station, with the station's sprite at frame 1.
        station.inventory.clear();
        room.items.put(room.items.nextIndex++, Item.create((byte) 3, room));
        use(station);
        assertEquals(6, room.state);
        Emulator.press('5');
        Emulator.press(-4);
        Emulator.press(-4);
        Emulator.press('5');
        RoomTest.waitForRoom();
        assertEquals(3, ((Item) station.inventory.toArray()[0]).id);
        assertEquals(0, room.itemCount((byte) 3));
        assertEquals(1, station.sprite.frame);
    }

    @Test
    public void f_petWalksToEatAtTheStationAndIsAlarmedByTheBath() throws Exception {
        CatActor pet = new CatActor(0, 0, room.width, room.height, room.spriteType, room);
        pet.initSprite();
        pet.cellX = 50;
        // Steps right from column 50 to the first blocked cell in row 12.
        while (!room.blocked[12][pet.cellX]) {
            pet.cellX++;
        }
        pet.cellY = 12;
        pet.setAction((byte) 6);
        room.pet = pet;
        long end = System.currentTimeMillis() + 15000L;
        // The pet must reach column 56 and show animation 10 within 15 s.
        while (pet.sprite.animation != 10 && System.currentTimeMillis() < end) {
            Thread.sleep(100L);
        }
        assertEquals(56, pet.cellX);
        assertEquals(10, pet.sprite.animation);

        // Removes the bath left by test b, so the new one is the only bath.
        room.removeType((byte) 54);
        use(place(54, 27, 13));
        Emulator.frames(2);
        assertEquals(Cat.BATH, room.cat.action);
        assertEquals(4, pet.action);
    }

    @Test
    public void g_medalsForSixtyDaysAHappyCatAndAWeekAwayWhenFullyUpgraded() throws Exception {
        // Start 61 days ago, happiness 101 and a last visit 8 days ago set medals 0 and 4 within
        // two frames. Medal 6 also needs upgradeLevel 4, which is set back to -1 afterwards.
        room.cat.startTime = Network.currentTime - 61 * 86400000L;
        room.cat.happiness = 101;
        room.cat.lastVisit = Network.currentTime - 8 * 86400000L;
        Emulator.frames(2);
        assertTrue(RatingClient.isMedalSet(0));
        assertTrue(RatingClient.isMedalSet(4));
        assertFalse(RatingClient.isMedalSet(6));
        RoomTest.waitForRoom();
        room.upgradeLevel = 4;
        Emulator.frames(2);
        assertTrue(RatingClient.isMedalSet(6));
        room.upgradeLevel = -1;
        RoomTest.waitForRoom();
    }

    @Test
    public void h_aSignElsewhereOffersTheLinkAndGoesWhenFollowed() throws Exception {
        Villager link = place(40, 30, 11);
        use(link);
        // Using the sign opens state 18; '#' goes back to state 4 and keeps the sign, while fire
        // on the second use leaves state 4 with the sign removed.
        assertEquals(18, room.state);
        Emulator.press('#');
        assertEquals(4, room.state);
        use(link);
        Emulator.press('5');
        assertEquals(4, room.state);
        assertEquals(-1, room.actors.indexOf(link));
    }
}
