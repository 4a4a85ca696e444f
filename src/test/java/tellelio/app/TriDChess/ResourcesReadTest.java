/*
 * Opens each kind of packaged resource through the app's own readers and checks the result: every
 * drawable, the raw bitmaps at the sizes their callers allocate, the piece hash table, the board
 * square mesh and the help page copied out of assets. The raw bitmap test fills each bitmap with a
 * marker colour first, so any pixel the loader leaves unwritten shows up. The mesh test recomputes
 * each triangle's normal from its winding and compares it with the slab's centre and the stored
 * normals. The tests share only the application context.
 */
package tellelio.app.TriDChess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import app.engine.PieceHashValues;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every resource the code names opens through the code's own readers. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesReadTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void drawablesLoad() throws Exception {
        // Every generated drawable id is taken by reflection, so a new drawable is checked without
        // editing the test.
        for (Field f : R.drawable.class.getFields()) {
            Drawable d = context.getResources().getDrawable(f.getInt(null));
            assertNotNull(f.getName(), d);
            d.setBounds(0, 0, 512, 256);
        }
        // The splash is cropped by its intrinsic size.
        Drawable splash = context.getResources().getDrawable(R.drawable.splash_lowres);
        assertTrue(splash.getIntrinsicWidth() > 0 && splash.getIntrinsicHeight() > 0);
    }

    /** Each raw bitmap fills its caller's bitmap to the last row and is more than one flat colour. */
    @Test
    public void rawBitmapsLoadAtTheirCallersSize() throws Exception {
        int count = 0;
        for (Field f : R.raw.class.getFields()) {
            String name = f.getName();
            int w, h;
            // Sizes match the bitmaps the callers allocate; a raw file matching none of these
            // patterns is skipped and not counted.
            if (name.equals("stars_bitmap")) { w = 1024; h = 512; }
            else if (name.startsWith("review_footer")) { w = 1024; h = 256; }
            else if (name.startsWith("message_") || name.endsWith("_selected_color_bitmap")) { w = 512; h = 1024; }
            else continue;
            count++;
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            // Every pixel starts as this marker, so one still holding it after the load was never
            // written by the reader.
            int stale = 0x12345678;
            bitmap.eraseColor(stale);
            // A file longer than w x h x 4 bytes throws here from setPixels.
            BitmapStorage.loadBitmapFromRaw(bitmap, f.getInt(null), context);
            int[] pixels = new int[w * h];
            bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
            Set<Integer> colours = new HashSet<Integer>();
            for (int p : pixels) {
                assertNotEquals(name + " left rows unwritten", stale, p);
                colours.add(p);
            }
            assertTrue(name + " is blank", colours.size() > 1);
        }
        // The count pins how many raw files match the patterns, so a file renamed out of them
        // fails here.
        assertEquals(19, count);
    }

    /** PieceHashValues reads a distinct, non-zero value for every piece, side and existing square. */
    @Test
    public void hashValuesFillEverySquare() {
        PieceHashValues hash = new PieceHashValues(new boolean[] { false }, context);
        Set<Long> values = new HashSet<Long>();
        int entries = 0;
        // Entries are indexed by file, rank and a third position; a null entry means that position
        // has no square.
        for (PieceHashValues.HashEntry[][] file : hash.entries)
            for (PieceHashValues.HashEntry[] rank : file)
                for (PieceHashValues.HashEntry entry : rank)
                    if (entry != null) {
                        entries++;
                        for (long[] pair : entry.values)
                            for (long v : pair)
                                values.add(v);
                    }
        assertEquals(144, entries);
        // 144 entries of 7 pairs each give 144 * 7 * 2 = 2016 values, and all must differ so no
        // two pieces, sides or squares share a hash.
        assertEquals(144 * 7 * 2, values.size());
        assertTrue(!values.contains(0L));
    }

    /** The board square as BoardRenderer builds it: a flat slab, every face wound outward. */
    @Test
    public void squareMeshIsAFlatSlabWoundOutward() {
        MeshBuffer mesh = new MeshBuffer(R.raw.square_vertices, R.raw.square_normals,
                R.raw.square_indexes, context).alignYToTop().center().scaleToWidth(3.4f);
        // Scaled to width 3.4, the depth is also 3.4, and a height between 0 and 1 makes it a thin
        // slab.
        assertEquals(3.4f, mesh.getDepth(), 1e-4f);
        assertTrue(mesh.getHeight() > 0f && mesh.getHeight() < 1f);
        int vertexCount = mesh.vertices.capacity() / 3;
        assertEquals(mesh.vertices.capacity(), mesh.normals.capacity());
        // The slab's centre is taken at y = -height / 2, which puts its top at y = 0.
        float cy = -mesh.getHeight() / 2f;
        assertEquals(0, mesh.indices.capacity() % 3);
        // 36 indices are 12 triangles, two for each of a box's six faces.
        assertTrue(mesh.indices.capacity() >= 36);
        for (int t = 0; t < mesh.indices.capacity(); t += 3) {
            float[][] p = new float[3][];
            for (int k = 0; k < 3; k++) {
                int i = mesh.indices.get(t + k);
                assertTrue(i >= 0 && i < vertexCount);
                p[k] = new float[] { mesh.vertices.get(i * 3), mesh.vertices.get(i * 3 + 1), mesh.vertices.get(i * 3 + 2) };
            }
            float ux = p[1][0] - p[0][0], uy = p[1][1] - p[0][1], uz = p[1][2] - p[0][2];
            float vx = p[2][0] - p[0][0], vy = p[2][1] - p[0][1], vz = p[2][2] - p[0][2];
            // The cross product of the two edges from the first corner gives the normal that the
            // winding order implies.
            float nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
            // Each coordinate sum is three times the centroid, so 3 * cy recentres y; a positive
            // dot with the normal means the face points away from the slab's centre, with x and z
            // centred at 0.
            float outward = nx * (p[0][0] + p[1][0] + p[2][0]) + ny * (p[0][1] + p[1][1] + p[2][1] - 3 * cy)
                    + nz * (p[0][2] + p[1][2] + p[2][2]);
            assertTrue("triangle " + t / 3 + " faces inward", outward > 0f);
            int i = mesh.indices.get(t);
            // The stored normal at the triangle's first vertex must point the same way as the
            // wound normal.
            float dot = nx * mesh.normals.get(i * 3) + ny * mesh.normals.get(i * 3 + 1) + nz * mesh.normals.get(i * 3 + 2);
            assertTrue("normal of triangle " + t / 3, dot > 0f);
        }
    }

    /** AssetExtractor copies the help page and its resources where getIndexUrl points. */
    @Test
    public void helpAssetsAreCopiedForTheWebView() {
        AssetExtractor extractor = new AssetExtractor(context);
        File index = new File(extractor.getIndexUrl().substring("file://".length()));
        assertTrue(index.length() > 0);
        assertTrue(new File(index.getParentFile(), "resources/style.css").length() > 0);
    }
}
