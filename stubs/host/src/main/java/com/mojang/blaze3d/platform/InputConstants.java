// Stand-in for Minecraft's InputConstants: the key type and the unbound key.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    /** The key code of an unbound mapping. */
    public static final Key UNKNOWN = new Key(-1);

    private InputConstants() {}

    public enum Type { KEYSYM }

    public static final class Key {
        private final int value;

        Key(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
