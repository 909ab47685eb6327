#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>

// Blocks a side of the map; 0 until the first map, so every box lies outside it.
static int size;
static jlong *map;
// One answer a block: 0 not yet known, 1 visible, 2 hidden.
static unsigned char *cache;

// The block's bit in the map and its place in the cache.
static long block(const int *cell) {
    return ((long) cell[1] * size + cell[2]) * size + cell[0];
}

// Walks from the camera towards the target block's centre and tells whether an opaque block
// stands in the way; the target itself does not count.
static int hidden(const int *target) {
    int half = size / 2, cell[3], step[3], length[3], done[3] = {0, 0, 0}, left = 0;
    for (int a = 0; a < 3; a++) {
        step[a] = target[a] >= half ? 1 : -1;
        // The camera sits on a corner, so the walk starts in the block the ray goes into.
        cell[a] = step[a] > 0 ? half : half - 1;
        // Twice the ray's length on this axis: always odd, so crossings compare exactly in integers.
        length[a] = abs(2 * (target[a] - half) + 1);
        left += abs(target[a] - cell[a]);
    }
    for (; left > 0; left--) {
        long i = block(cell);
        if ((map[i >> 6] >> (i & 63)) & 1) return 1;
        // Steps on the axis whose next boundary comes first: it lies 2 * (done + 1) / length of the way.
        int a = 0;
        for (int b = 1; b < 3; b++)
            if ((long) (done[b] + 1) * length[a] < (long) (done[a] + 1) * length[b]) a = b;
        cell[a] += step[a];
        done[a]++;
    }
    return 0;
}

JNIEXPORT void JNICALL Java_com_ralmelin_particulate_render_NativeBlockRenderer_updateMap(
        JNIEnv *env, jclass cls, jlongArray array) {
    jsize length = (*env)->GetArrayLength(env, array);
    int n = 0;
    while ((long) (n + 1) * (n + 1) * (n + 1) <= 64L * length) n++;
    // Answers carry over to a map of the same size; the caller clears them when its view changes.
    if (n != size) {
        free(cache);
        cache = calloc((size_t) n * n * n, 1);
        size = n;
    }
    map = realloc(map, (size_t) length * sizeof(jlong));
    (*env)->GetLongArrayRegion(env, array, 0, length, map);
}

JNIEXPORT void JNICALL Java_com_ralmelin_particulate_render_NativeBlockRenderer_clearVisibilityCache(
        JNIEnv *env, jclass cls) {
    if (cache) memset(cache, 0, (size_t) size * size * size);
}

JNIEXPORT jboolean JNICALL Java_com_ralmelin_particulate_render_NativeBlockRenderer_visibleInMap(
        JNIEnv *env, jclass cls, jdouble minX, jdouble minY, jdouble minZ,
        jdouble maxX, jdouble maxY, jdouble maxZ) {
    double min[3] = {minX, minY, minZ}, max[3] = {maxX, maxY, maxZ};
    int low[3], high[3], cell[3];
    for (int a = 0; a < 3; a++) {
        double first = floor(min[a]) + size / 2, last = floor(max[a]) + size / 2;
        // Nothing is known outside the map, so such a box is never culled.
        if (first < 0 || last >= size) return JNI_TRUE;
        low[a] = (int) first;
        high[a] = (int) last;
    }
    for (cell[1] = low[1]; cell[1] <= high[1]; cell[1]++)
        for (cell[2] = low[2]; cell[2] <= high[2]; cell[2]++)
            for (cell[0] = low[0]; cell[0] <= high[0]; cell[0]++) {
                long i = block(cell);
                if (!cache[i]) cache[i] = hidden(cell) ? 2 : 1;
                if (cache[i] == 1) return JNI_TRUE;
            }
    return JNI_FALSE;
}
