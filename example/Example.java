import com.ralmelin.particulate.render.NativeBlockRenderer;

public class Example {
    public static void main(String[] args) {
        // An 8-block map around the camera with an opaque wall two blocks ahead on z.
        long[] map = new long[8];
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                int i = (y * 8 + 6) * 8 + x;
                map[i >> 6] |= 1L << (i & 63);
            }
        }
        NativeBlockRenderer.updateMap(map);
        System.out.println("in front of the wall: " + NativeBlockRenderer.visibleInMap(0, 0, 1, 0.5, 0.5, 1.5));
        System.out.println("behind the wall: " + NativeBlockRenderer.visibleInMap(0, 0, 3, 0.5, 0.5, 3.5));

        // Without the wall the cached answer stays until the cache is cleared.
        NativeBlockRenderer.updateMap(new long[8]);
        System.out.println("wall gone, cached: " + NativeBlockRenderer.visibleInMap(0, 0, 3, 0.5, 0.5, 3.5));
        NativeBlockRenderer.clearVisibilityCache();
        System.out.println("cache cleared: " + NativeBlockRenderer.visibleInMap(0, 0, 3, 0.5, 0.5, 3.5));
    }
}
