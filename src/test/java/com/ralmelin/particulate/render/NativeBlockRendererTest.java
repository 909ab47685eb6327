package com.ralmelin.particulate.render;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.Test;

public class NativeBlockRendererTest {
    // Marks a block of a 16-block map opaque; the camera's block coordinates are 8 less.
    private static void opaque(long[] map, int x, int y, int z) {
        int i = (y * 16 + z) * 16 + x;
        map[i >> 6] |= 1L << (i & 63);
    }

    // A 4 x 4 plate in the blocks from -2 to 1 on x and y, and 3 on z.
    private static long[] plate() {
        long[] map = new long[64];
        for (int y = 6; y < 10; y++) {
            for (int x = 6; x < 10; x++) {
                opaque(map, x, y, 11);
            }
        }
        return map;
    }

    @Test
    public void loadsFromTheJarAndOnlyLogsAMissingName() {
        // Surefire sets no library path, so this answers only through the JAR copy.
        NativeBlockRenderer.clearVisibilityCache();
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setErr(new PrintStream(captured, true));
        try {
            NativeBlockRenderer.load("NoSuchLib");
        } finally {
            System.setErr(err);
        }
        assertTrue(captured.toString().contains("[DDA] Failed to extract or load native library"));
    }

    @Test
    public void answersFollowThePlate() {
        long[] map = plate();
        // The first block a walk down z enters, below and left of the camera.
        opaque(map, 7, 7, 7);
        NativeBlockRenderer.updateMap(map);
        NativeBlockRenderer.clearVisibilityCache();
        assertFalse(NativeBlockRenderer.visibleInMap(-1, -1, -6, -0.5, -0.5, -5.5));
        assertFalse(NativeBlockRenderer.visibleInMap(-0.5, -0.5, 6, 0.5, 0.5, 6.5));
        assertTrue(NativeBlockRenderer.visibleInMap(0, 0, 1, 0.5, 0.5, 1.5));
        assertTrue(NativeBlockRenderer.visibleInMap(0, 0, -6, 0.5, 0.5, -5.5));
        // Hidden at the bottom, seen past the plate's edge at the top.
        assertTrue(NativeBlockRenderer.visibleInMap(0, 0, 6, 0.5, 4.5, 6.5));
        // Hidden inside the map, but it reaches past the map's far side.
        assertTrue(NativeBlockRenderer.visibleInMap(0, 0, 6, 0.5, 0.5, 9));
    }

    @Test
    public void cacheKeepsAnswersUntilCleared() {
        NativeBlockRenderer.updateMap(new long[64]);
        NativeBlockRenderer.clearVisibilityCache();
        assertTrue(NativeBlockRenderer.visibleInMap(0, 0, 6, 0.5, 0.5, 6.5));
        NativeBlockRenderer.updateMap(plate());
        assertTrue(NativeBlockRenderer.visibleInMap(0, 0, 6, 0.5, 0.5, 6.5));
        NativeBlockRenderer.clearVisibilityCache();
        assertFalse(NativeBlockRenderer.visibleInMap(0, 0, 6, 0.5, 0.5, 6.5));
    }
}
