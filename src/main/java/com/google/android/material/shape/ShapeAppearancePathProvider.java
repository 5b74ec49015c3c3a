package com.google.android.material.shape;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;

/**
 * Builds one closed outline from four corners and four edges, in index order 0 to 3. Scratch state
 * lives in fields, so calls on one instance must not overlap.
 */
public class ShapeAppearancePathProvider {

    /**
     * Called once per corner (a) and once per edge (b) with the transform used to place it; the
     * last argument is the index 0 to 3.
     */
    public interface a_2 {
        void a(m shapePath, Matrix matrix, int corner);

        void b(m shapePath, Matrix matrix, int edge);
    }

    /**
     * The three arrays are indexed by corner: a holds corner results, b the corner transforms, c
     * the edge transforms.
     */
    private final m[] a = new m[4];
    private final Matrix[] b = new Matrix[4];
    private final Matrix[] c = new Matrix[4];
    private final PointF d = new PointF();

    private final Path e = new Path();
    private final Path f = new Path();
    private final m g = new m();

    /**
     * Scratch buffers for mapPoints; every helper overwrites them.
     */
    private final float[] h = new float[2];
    private final float[] i = new float[2];

    /**
     * Gates the separate edge path in c(b, int). This class never changes it.
     */
    private boolean j = true;

    static final class b {
        public final a_2 d;
        public final k a;
        public final float e;
        public final RectF c;
        public final Path b;

        b(k shapeAppearanceModel, float interpolation, RectF bounds,
                    a_2 callback, Path path) {
            this.d = callback;
            this.a = shapeAppearanceModel;
            this.e = interpolation;
            this.c = bounds;
            this.b = path;
        }
    }

    public ShapeAppearancePathProvider() {
        for (int i = 0; i < 4; i++) {
            a[i] = new m();
            b[i] = new Matrix();
            c[i] = new Matrix();
        }
    }

    /**
     * Same as the five-argument overload with no callback.
     */
    public void a(k shapeAppearanceModel,
                        float interpolation,
                        RectF bounds,
                        Path path) {
        a(shapeAppearanceModel, interpolation, bounds, null, path);
    }

    public void a(k shapeAppearanceModel,
                        float interpolation,
                        RectF bounds,
                        a_2 callback,
                        Path path) {
        // The output path is rewound so it holds only this call's outline. e collects edges drawn
        // apart, and f holds the bounds rectangle.
        path.rewind();
        e.rewind();
        f.rewind();
        f.addRect(bounds, Path.Direction.CW);
        b buildParams =
                new b(shapeAppearanceModel, interpolation, bounds, callback, path);

        // All corner transforms must exist before any edge is built, because each edge reads the
        // next corner's transform, (index + 1) % 4.
        for (int i = 0; i < 4; i++) {
            a(buildParams, i);
            a(i);
        }

        // Corner i, then edge i, so the outline runs around in index order.
        for (int i = 0; i < 4; i++) {
            b(buildParams, i);
            c(buildParams, i);
        }

        path.close();
        e.close();


        // Path.op needs API 19. e gets content only on that level, so below it every edge is
        // already in the output path.
        if (Build.VERSION.SDK_INT >= 19 && !e.isEmpty()) {
            path.op(e, Path.Op.UNION);
        }
    }

    // Places the edge transform at the mapped end point of the corner, rotated for that side.
    private void a(int index) {
        h[0] = a[index].d();
        h[1] = a[index].e();
        b[index].mapPoints(h);
        // The rotation for this side: 90, 180, 270 or 360 degrees.
        float angle = b(index);
        c[index].reset();
        c[index].setTranslate(h[0], h[1]);
        c[index].preRotate(angle);
    }

    /**
     * Clockwise from top-right: 0 top-right, 1 bottom-right, 2 bottom-left, 3 top-left. Any other
     * index counts as 0.
     */
    private void a(int index, RectF bounds, PointF point) {
        switch (index) {
        case 1:
            point.set(bounds.right, bounds.bottom);
            break;
        case 2:
            point.set(bounds.left, bounds.bottom);
            break;
        case 3:
            point.set(bounds.left, bounds.top);
            break;
        case 0:
        default:
            point.set(bounds.right, bounds.top);
            break;
        }
    }

    private void a(b buildParams, int index) {
        c cornerTreatment = b(index, buildParams.a);
        a(index, buildParams.a)
                .a(
                        a[index],
                        90f,
                        buildParams.e,
                        buildParams.c,
                        cornerTreatment);
        // Translate to the bounds corner, then rotate in the corner's local frame.
        float angle = b(index);
        b[index].reset();
        a(index, buildParams.c, d);
        b[index].setTranslate(d.x, d.y);
        b[index].preRotate(angle);
    }

    private void b(b buildParams, int index) {
        h[0] = a[index].b();
        h[1] = a[index].c();
        b[index].mapPoints(h);

        // Only the first corner starts the path. Later corners use lineTo, which joins the
        // previous edge's end to this corner's start.
        if (index == 0) {
            buildParams.b.moveTo(h[0], h[1]);
        } else {
            buildParams.b.lineTo(h[0], h[1]);
        }

        a[index].a(b[index], buildParams.b);

        a_2 listener = buildParams.d;
        if (listener != null) {
            listener.a(a[index], b[index], index);
        }
    }

    /**
     * Example: index 0 gives 90 and index 3 gives 360.
     */
    private float b(int index) {
        return (index + 1) * 90;
    }

    private void c(b buildParams, int index) {
        // Edge 3 wraps to corner 0.
        int nextCornerIndex = (index + 1) % 4;

        h[0] = a[index].d();
        h[1] = a[index].e();
        b[index].mapPoints(h);

        i[0] = a[nextCornerIndex].b();
        i[1] = a[nextCornerIndex].c();
        b[nextCornerIndex].mapPoints(i);

        // The distance between the two mapped points, cut by 0.001 and floored at 0. Points (0,0)
        // and (3,4) give 4.999; coincident points give 0, not a negative length.
        float edgeLength =
                Math.max((float) Math.hypot(h[0] - i[0], h[1] - i[1]) - 0.001f, 0f);

        // Distance from the bounds centre to this corner's mapped point, on the axis across this
        // side.
        float edgeInterp = a(buildParams.c, index);
        g.a(0f, 0f);

        f edgeTreatment = c(index, buildParams.a);
        edgeTreatment.a(edgeLength, edgeInterp, buildParams.e, this.g);

        // A fresh path each time, because op() below changes it in place.
        Path pathForIntersectionCheck = new Path();
        g.a(c[index], pathForIntersectionCheck);
        // Edges that ask for it or overlap a neighbouring corner go into e and are unioned at the
        // end. All others are appended straight to the output.
        if (j && Build.VERSION.SDK_INT >= 19 && (
                edgeTreatment.e() || a(pathForIntersectionCheck, index) ||
                        a(pathForIntersectionCheck, nextCornerIndex))) {
            pathForIntersectionCheck.op(pathForIntersectionCheck, f, Path.Op.DIFFERENCE);

            h[0] = g.b();
            h[1] = g.c();
            c[index].mapPoints(h);
            // Starts the separate edge path at the mapped start of the edge shape.
            e.moveTo(h[0], h[1]);
            g.a(c[index], e);
        } else {
            g.a(c[index], buildParams.b);
        }

        a_2 listener = buildParams.d;
        if (listener != null) {
            listener.b(g, c[index], index);
        }
    }

    // Checks whether the given path overlaps the transformed corner path at the given index.
    private boolean a(Path clippingPath, int edgeIndex) {
        // Note that clippingPath is changed in place by the INTERSECT below.
        Path intersectionPath = new Path();

        a[edgeIndex].a(b[edgeIndex], intersectionPath);

        RectF clippingBounds = new RectF();
        clippingPath.computeBounds(clippingBounds, true);
        intersectionPath.computeBounds(clippingBounds, true);

        clippingPath.op(intersectionPath, Path.Op.INTERSECT);
        clippingPath.computeBounds(clippingBounds, true);

        return !clippingBounds.isEmpty() || clippingBounds.width() > 1 && clippingBounds.height() > 1;
    }

    /**
     * Sides 1 and 3 measure horizontally, 0 and 2 vertically. Example: bounds 0..100 with a mapped
     * x of 100 give 50.
     */
    private float a(RectF bounds, int index) {
        h[0] = a[index].c_3;
        h[1] = a[index].d_3;
        b[index].mapPoints(h);
        if (index == 1 || index == 3) {
            return Math.abs(bounds.centerX() - h[0]);
        } else {
            return Math.abs(bounds.centerY() - h[1]);
        }
    }

    /**
     * Index 0, or any value outside 1 to 3, falls through to the default getter. The same holds
     * for the two selectors below.
     */
    private d a(int index, k shapeAppearanceModel) {
        switch (index) {
            case 1:
                return shapeAppearanceModel.d();
            case 2:
                return shapeAppearanceModel.e();
            case 3:
                return shapeAppearanceModel.b();
            case 0:
            default:
                return shapeAppearanceModel.c();
        }
    }

    private f c(int index, k shapeAppearanceModel) {
        switch (index) {
            case 1:
                return shapeAppearanceModel.m();
            case 2:
                return shapeAppearanceModel.j();
            case 3:
                return shapeAppearanceModel.k();
            case 0:
            default:
                return shapeAppearanceModel.l();
        }
    }

    private c b(int index, k shapeAppearanceModel) {
        switch (index) {
            case 1:
                return shapeAppearanceModel.h();
            case 2:
                return shapeAppearanceModel.i();
            case 3:
                return shapeAppearanceModel.f();
            case 0:
            default:
                return shapeAppearanceModel.g();
        }
    }
}
