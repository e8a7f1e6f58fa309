// Stand-in for Minecraft's GameTestHelper: the asserts fail the test, succeed() passes it.
package net.minecraft.gametest.framework;

public class GameTestHelper {
    private boolean succeeded;

    public void assertTrue(boolean condition, String message) {
        if (!condition) {
            throw new GameTestAssertException(message);
        }
    }

    public void assertFalse(boolean condition, String message) {
        assertTrue(!condition, message);
    }

    public void succeed() {
        succeeded = true;
    }

    boolean succeeded() {
        return succeeded;
    }
}
