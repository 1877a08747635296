// Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.platform.InputConstants: keys by GLFW key code.
package com.mojang.blaze3d.platform;

public class InputConstants {

    /**
     * scanCode is ignored; Minecraft uses it when keyCode is -1.
     */
    public static Key getKey(int keyCode, int scanCode) {
        return new Key(keyCode);
    }

    public static final class Key {

        private final int value;

        public Key(int value) {
            this.value = value;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Key other && value == other.value;
        }

        @Override
        public int hashCode() {
            return value;
        }
    }
}
