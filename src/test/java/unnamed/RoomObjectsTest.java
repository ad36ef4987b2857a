package unnamed;

import static org.junit.Assert.assertEquals;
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
        Villager object = new Villager(0, 0, room.width, room.height, room.spriteType, (byte) type, room, x, y);
        object.initSprite();
        room.actors.put(room.actors.nextIndex++, object);
        return object;
    }

    // the cat idles far from the object, the cursor is on it and fire is pressed
    static void use(Villager object) throws Exception {
        room.cat.tileX = 60;
        room.cat.setAction(Cat.IDLE);
        RoomTest.fireOn(object);
    }

    @Test
    public void a_dogAndRabbitPlayWithAHappyCat() throws Exception {
        Villager dog = place(60, -1, -1);
        int plays = dog.lifetime;
        use(dog);
        assertEquals(Cat.PLAY_DOG, room.cat.action);
        assertEquals(plays - 1, dog.lifetime);

        Villager rabbit = place(38, -1, -1);
        rabbit.lifetime = 1;
        room.cat.mood = 80;
        use(room.findActor((byte) 28));
        assertEquals(Cat.PLAY_RABBIT, room.cat.action);
        assertEquals(null, room.findActor((byte) 38));
    }

    @Test
    public void b_groomerShearsAndTheBathWashesTheCat() throws Exception {
        Villager groomer = place(51, -1, -1);
        use(groomer);
        assertEquals(1, groomer.inventory.size);
        long end = System.currentTimeMillis() + 15000L;
        while (room.cat.action != Cat.SHEAR_2 && System.currentTimeMillis() < end) {
            Thread.sleep(100L);
        }
        assertTrue(room.cat.action >= Cat.SHEAR_2 && room.cat.action <= Cat.SHEAR_9);

        room.cat.setAction(Cat.IDLE);
        Villager bath = place(54, 27, 13);
        use(bath);
        end = System.currentTimeMillis() + 15000L;
        while (bath.stage != 3 && System.currentTimeMillis() < end) {
            Thread.sleep(100L);
        }
        assertEquals(3, bath.stage);
        assertEquals(Cat.BATH, room.cat.action);
    }

    @Test
    public void c_swingSwingsAndThePlantGrowsByDays() throws Exception {
        Villager swing = room.findActor((byte) 7);
        swing.inventory.put(swing.inventory.nextIndex++, new Long(Network.currentTime));
        swing.speed = 48;
        swing.lastTick = Network.currentTime;
        swing.stage = 3;
        Thread.sleep(500L);
        assertTrue(swing.offsetX != 0);

        Villager plant = place(2, -1, -1);
        plant.inventory.put(plant.inventory.nextIndex++, new Long(Network.currentTime - 15 * 86400000L));
        Thread.sleep(300L);
        assertEquals(2, plant.sprite.frame);
    }

    @Test
    public void d_toyIsCarriedDroppedAndFallsToTheFloor() throws Exception {
        Villager toy = place(27, 20, 13);
        use(toy);
        assertEquals(1, toy.stage);
        room.cameraY = 200;
        Thread.sleep(300L);
        Emulator.press('5');
        long end = System.currentTimeMillis() + 5000L;
        while (toy.stage != 0 && System.currentTimeMillis() < end) {
            Thread.sleep(50L);
        }
        assertEquals(0, toy.stage);
        assertEquals(13, toy.tileY);
    }
}
