import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Runs PokerMidlet in MicroEmulator's Headless mode inside the test's JVM, one per JVM,
 * presses its keys and reads the screens.
 */
class Phone
{
    static final int DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    /** Start the MIDlet, with the attributes of a jad file if given */
    static GameMidlet start(String jad) throws Exception
    {
	// BaseCanvas takes its fonts from the running phone: start it first
	Headless.main(jad == null ? new String[] {"--usesystemclassloader", "PokerMidlet"}
		: new String[] {"--usesystemclassloader", "PokerMidlet", "--propertiesjad", jad});
	// Ready when screen 8, the table choice, is on top.
	waitFor(() -> BaseCanvas.manager != null && top().id == 8);
	return BaseCanvas.manager;
    }

    static DisplayAccess display()
    {
	return MIDletBridge.getMIDletAccess(GameMidlet.display).getDisplayAccess();
    }

    /** Press a key and wait until the runtime has handled it */
    static void key(int keyCode) throws Exception
    {
	display().keyPressed(keyCode);
	// callSerially runs after the events already queued. A wait past 20 s fails the test instead
	// of hanging.
	sync();
    }

    static void sync() throws Exception
    {
	CountDownLatch done = new CountDownLatch(1);
	Display.getDisplay(GameMidlet.display).callSerially(done::countDown);
	assertTrue(done.await(20, TimeUnit.SECONDS));
    }

    static BaseCanvas top()
    {
	return (BaseCanvas) BaseCanvas.manager.screens.lastElement();
    }

    /** Paint the screens as the phone does; throws what painting throws */
    static void paint()
    {
	BaseCanvas.manager.paint(Image.createImage(240, 320).getGraphics());
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException
    {
	// At most 600 checks 50 ms apart, about 30 s, and then a failed assertion.
	for (int i = 0; i < 600 && !condition.getAsBoolean(); i++)
	    Thread.sleep(50);
	assertTrue(condition.getAsBoolean());
    }

    /** Choose the first table on screen 8 and make the bots quick */
    static PokerTableCanvas openTable() throws Exception
    {
	GameMidlet game = BaseCanvas.manager;
	// A table left open by an earlier test in this JVM is stopped first.
	if (top().id != 8)
	{
	    game.game.requestStop();
	    waitFor(() -> top().id == 8);
	}
	key(FIRE);
	waitFor(() -> top() == game.table);
	// Bots wait delay ms, and 5 keeps the tests short.
	game.game.delay = 5;
	return game.table;
    }

    /** Wait for your turn; a hand that ends first is followed by a new one */
    static void waitForTurn(PokerTableCanvas table) throws Exception
    {
	// Phase 3 means the hand is over. Phase 1 with seat 0 acting means it is your turn.
	waitFor(() -> (int) get(table, "phase") == 3 || (int) get(table, "phase") == 1 && (int) get(table, "actingSeat") == 0);
	if ((int) get(table, "phase") == 3)
	{
	    newHand(table);
	    waitForTurn(table);
	}
    }

    static void newHand(PokerTableCanvas table) throws Exception
    {
	key(FIRE); // "New hand", the first entry after a hand
	waitFor(() -> (int) get(table, "phase") == 1);
	// Undoes a longer delay that a test set for the last hand.
	BaseCanvas.manager.game.delay = 5;
    }

    static Object get(Object object, String name)
    {
	try
	{
	    return field(object, name).get(object);
	}
	catch (IllegalAccessException e)
	{
	    // Unchecked, so that get can be called inside lambdas.
	    throw new RuntimeException(e);
	}
    }

    static void set(Object object, String name, Object value) throws Exception
    {
	field(object, name).set(object, value);
    }

    private static Field field(Object object, String name)
    {
	// A Class stands for its static fields. getDeclaredField sees only the class's own fields, so
	// the search walks up the superclasses.
	for (Class c = object instanceof Class ? (Class) object : object.getClass(); c != null; c = c.getSuperclass())
	{
	    try
	    {
		Field field = c.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	    }
	    catch (NoSuchFieldException e)
	    {
	    }
	}
	throw new IllegalArgumentException(name);
    }

    static Object call(Object object, String name, Class[] types, Object... args) throws Exception
    {
	// Only methods declared by the class itself are found, not inherited ones. A static method is
	// invoked with a null receiver.
	Method method = (object instanceof Class ? (Class) object : object.getClass()).getDeclaredMethod(name, types);
	method.setAccessible(true);
	return method.invoke(object instanceof Class ? null : object, args);
    }
}
