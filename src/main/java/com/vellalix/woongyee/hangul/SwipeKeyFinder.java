/*
 * Picks which key a touch belongs to among the keys the keyboard reports near the point. It can
 * also return the codes of nearby keys, ordered by distance.
 */
package com.vellalix.woongyee.hangul;

/**
 * Finds the key under a touch point, or else the nearest key within the touch slop.
 */
class SwipeKeyFinder extends KeyFinder {

    // 한 번에 찾는 주변 키의 최대 개수
    private static final int MAX_NEARBY_KEYS = 12;

    @Override
    protected int getKeyCount() {
        return MAX_NEARBY_KEYS;
    }

    /**
     * Returns the index of the key at (x, y), or of the nearest key closer than the slop, or -1.
     * When neighbors is given, it is filled with the codes of those keys, nearest first.
     */
    @Override
    public int findKey(int x, int y, int[] neighbors) {
        final Keyboard.Key[] keys = getKeys();
        final int touchX = offsetXBy(x);
        final int touchY = offsetYBy(y);
        final int[] distances = neighbors == null ? null : new int[neighbors.length];
        int primaryIndex = -1;
        int closestIndex = -1;
        // Starting at the slop means only keys closer than the slop can become closest; a key that
        // contains the point but is farther away still wins as primary.
        int closestDistance = slopSquared;
        int found = 0;

        for (int index : keyboard.getNearbyKeys(touchX, touchY)) {
            final Keyboard.Key key = keys[index];
            final boolean inside = key.isInside(touchX, touchY);
            final int distance = key.distanceSquared(touchX, touchY);
            if (inside) {
                primaryIndex = index;
            } else if (distance >= slopSquared) {
                continue;
            }
            if (distance < closestDistance) {
                closestDistance = distance;
                closestIndex = index;
            }
            if (distances == null) {
                continue;
            }
            // 가까운 순서를 지키며 끼워 넣고, 가득 차면 가장 먼 키를 버린다.
            int j = 0;
            // Using <= places a key after earlier keys at the same distance, so ties keep the
            // order in which they were found.
            while (j < found && distances[j] <= distance) {
                j++;
            }
            if (j < distances.length) {
                // The shift stops at the last slot, so a full array loses its farthest entry; e.g.
                // with length 3, found 3 and j 1, one entry moves from slot 1 to slot 2 and the
                // old slot 2 is dropped.
                final int moved = Math.min(found, distances.length - 1) - j;
                System.arraycopy(distances, j, distances, j + 1, moved);
                System.arraycopy(neighbors, j, neighbors, j + 1, moved);
                distances[j] = distance;
                // Only each key's first code is reported; slots at or past found keep whatever the
                // caller put there.
                neighbors[j] = key.codes[0];
                if (found < distances.length) {
                    found++;
                }
            }
        }
        // For example, a touch between keys and inside none leaves primaryIndex at -1, so the
        // nearest key under the slop is returned, or -1 if there is none.
        return primaryIndex != -1 ? primaryIndex : closestIndex;
    }
}
