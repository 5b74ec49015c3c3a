/*
 * Builds a Path outline for a rectangle from a ShapeAppearanceModel's corner and edge treatments.
 * Indices 0 to 3 name the top-right, bottom-right, bottom-left and top-left corners, and the
 * right, bottom, left and top edges leaving them, so the outline runs clockwise. calculatePath
 * first lets every corner treatment fill its ShapePath and sets a transform per corner and edge,
 * then appends each corner followed by the edge to the next corner. On API 19 and up, edges that
 * overlap a corner or ask for it through forceIntersection are gathered apart and unioned in last.
 * Paths, matrices and scratch arrays are instance fields reused by every call.
 */
package com.google.android.material.shape;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;

public class ShapeAppearancePathProvider {

    /**
     * Called once per corner and once per edge with the transform used to place it; the
     * last argument is the index 0 to 3.
     */
    public interface PathListener {
        void onCornerPathCreated(ShapePath shapePath, Matrix matrix, int corner);

        void onEdgePathCreated(ShapePath shapePath, Matrix matrix, int edge);
    }

    /**
     * The three arrays are indexed by corner: cornerPaths holds corner results, cornerTransforms the
     * corner transforms, edgeTransforms the edge transforms.
     */
    private final ShapePath[] cornerPaths = new ShapePath[4];
    private final Matrix[] cornerTransforms = new Matrix[4];
    private final Matrix[] edgeTransforms = new Matrix[4];
    /**
     * Reused to receive the bounds corner in setCornerPathAndTransform.
     */
    private final PointF pointF = new PointF();

    private final Path overlappedEdgePath = new Path();
    private final Path boundsPath = new Path();
    /**
     * Reused for every edge: it is reset to the origin before each edge treatment fills it, so
     * listeners get the same object and its content changes with the next edge.
     */
    private final ShapePath shapePath = new ShapePath();

    /**
     * scratch and scratch2 hold points being mapped through a matrix; in appendEdgePath scratch is
     * this corner's end and scratch2 the next corner's start, and getEdgeCenterForIndex overwrites
     * scratch.
     */
    private final float[] scratch = new float[2];
    private final float[] scratch2 = new float[2];

    /**
     * Gates the separate edge path in appendEdgePath. This class never changes it.
     */
    private boolean edgeIntersectionCheckEnabled = true;

    /**
     * Bundles one call's inputs so the helpers take a single argument; path is the caller's output
     * and is written in place.
     */
    static final class ShapeAppearancePathSpec {
        public final PathListener pathListener;
        public final ShapeAppearanceModel shapeAppearanceModel;
        public final float interpolation;
        public final RectF bounds;
        public final Path path;

        ShapeAppearancePathSpec(ShapeAppearanceModel shapeAppearanceModel, float interpolation, RectF bounds,
                    PathListener callback, Path path) {
            this.pathListener = callback;
            this.shapeAppearanceModel = shapeAppearanceModel;
            this.interpolation = interpolation;
            this.bounds = bounds;
            this.path = path;
        }
    }

    /**
     * Filling the arrays once lets each calculation reset and reuse these objects instead of
     * allocating.
     */
    public ShapeAppearancePathProvider() {
        for (int i = 0; i < 4; i++) {
            cornerPaths[i] = new ShapePath();
            cornerTransforms[i] = new Matrix();
            edgeTransforms[i] = new Matrix();
        }
    }

    /**
     * Same as the five-argument form with no listener.
     */
    public void calculatePath(ShapeAppearanceModel shapeAppearanceModel,
                        float interpolation,
                        RectF bounds,
                        Path path) {
        calculatePath(shapeAppearanceModel, interpolation, bounds, null, path);
    }

    public void calculatePath(ShapeAppearanceModel shapeAppearanceModel,
                        float interpolation,
                        RectF bounds,
                        PathListener callback,
                        Path path) {
        // The output path is rewound so it holds only this call's outline. overlappedEdgePath collects
        // edges drawn apart, and boundsPath holds the bounds rectangle.
        path.rewind();
        overlappedEdgePath.rewind();
        boundsPath.rewind();
        boundsPath.addRect(bounds, Path.Direction.CW);
        ShapeAppearancePathSpec buildParams =
                new ShapeAppearancePathSpec(shapeAppearanceModel, interpolation, bounds, callback, path);

        // This pass must finish before the next one, because the edge for index i reads the corner
        // path and transform of index i + 1, and index 3 reads index 0.
        for (int i = 0; i < 4; i++) {
            setCornerPathAndTransform(buildParams, i);
            setEdgePathAndTransform(i);
        }

        // Appends corner 0, edge 0, corner 1 and so on, which gives one clockwise contour starting
        // at corner 0's start.
        for (int i = 0; i < 4; i++) {
            appendCornerPath(buildParams, i);
            appendEdgePath(buildParams, i);
        }

        // close adds the segment from the last edge's end back to corner 0's start.
        path.close();
        overlappedEdgePath.close();


        // Path.op needs API 19. overlappedEdgePath gets content only on that level, so below it every edge is
        // already in the output path.
        if (Build.VERSION.SDK_INT >= 19 && !overlappedEdgePath.isEmpty()) {
            path.op(overlappedEdgePath, Path.Op.UNION);
        }
    }

    // Places the edge transform at the mapped end point of the corner, rotated for that side.
    private void setEdgePathAndTransform(int index) {
        scratch[0] = cornerPaths[index].getEndX();
        scratch[1] = cornerPaths[index].getEndY();
        cornerTransforms[index].mapPoints(scratch);
        float angle = angleOfEdge(index);
        edgeTransforms[index].reset();
        edgeTransforms[index].setTranslate(scratch[0], scratch[1]);
        // preRotate applies the rotation before the translation, so the edge is turned about its
        // local origin and then moved to the corner's end; for index 1 the angle is 180.
        edgeTransforms[index].preRotate(angle);
    }

    /**
     * Maps an index to its corner of bounds in clockwise order from top-right; any index outside 1
     * to 3 gives top-right.
     */
    private void getCoordinatesOfCorner(int index, RectF bounds, PointF point) {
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

    /**
     * The corner treatment writes into the reused ShapePath with angle 90, then the transform
     * moves the local origin onto the bounds corner. Example: bounds (0, 0, 100, 50) and index 1
     * give a translate to (100, 50) and a 180 degree turn.
     */
    private void setCornerPathAndTransform(ShapeAppearancePathSpec buildParams, int index) {
        CornerSize cornerSize = getCornerSizeForIndex(index, buildParams.shapeAppearanceModel);
        getCornerTreatmentForIndex(index, buildParams.shapeAppearanceModel)
                .getCornerPath(
                        cornerPaths[index],
                        90f,
                        buildParams.interpolation,
                        buildParams.bounds,
                        cornerSize);
        float angle = angleOfEdge(index);
        cornerTransforms[index].reset();
        getCoordinatesOfCorner(index, buildParams.bounds, pointF);
        cornerTransforms[index].setTranslate(pointF.x, pointF.y);
        cornerTransforms[index].preRotate(angle);
    }

    private void appendCornerPath(ShapeAppearancePathSpec buildParams, int index) {
        scratch[0] = cornerPaths[index].getStartX();
        scratch[1] = cornerPaths[index].getStartY();
        cornerTransforms[index].mapPoints(scratch);

        // Corner 0 opens the contour; later corners draw a straight line from the previous edge's
        // end to this corner's start, bridging any gap between them.
        if (index == 0) {
            buildParams.path.moveTo(scratch[0], scratch[1]);
        } else {
            buildParams.path.lineTo(scratch[0], scratch[1]);
        }

        // Adds the corner's own segments mapped through its transform.
        cornerPaths[index].applyToPath(cornerTransforms[index], buildParams.path);

        PathListener listener = buildParams.pathListener;
        if (listener != null) {
            // The listener receives the live array entries, which the next calculation overwrites.
            listener.onCornerPathCreated(cornerPaths[index], cornerTransforms[index], index);
        }
    }

    private float angleOfEdge(int index) {
        // Index 0 to 3 gives 90, 180, 270 and 360 degrees.
        return (index + 1) * 90;
    }

    private void appendEdgePath(ShapeAppearancePathSpec buildParams, int index) {
        // Wraps so the edge after corner 3 ends at corner 0.
        int nextCornerIndex = (index + 1) % 4;

        scratch[0] = cornerPaths[index].getEndX();
        scratch[1] = cornerPaths[index].getEndY();
        cornerTransforms[index].mapPoints(scratch);

        scratch2[0] = cornerPaths[nextCornerIndex].getStartX();
        scratch2[1] = cornerPaths[nextCornerIndex].getStartY();
        cornerTransforms[nextCornerIndex].mapPoints(scratch2);

        // Edge length is the distance between this corner's mapped end and the next corner's
        // mapped start, less 0.001, floored at zero. Example: (100, 10) to (100, 40) gives 29.999;
        // two ends closer than 0.001 give 0.
        float edgeLength =
                Math.max((float) Math.hypot(scratch[0] - scratch2[0], scratch[1] - scratch2[1]) - 0.001f, 0f);

        // Distance from this corner's end to the middle of bounds along the edge, as computed by
        // getEdgeCenterForIndex.
        float edgeInterp = getEdgeCenterForIndex(buildParams.bounds, index);
        // Reset to the origin so the edge treatment draws in local coordinates that
        // edgeTransforms[index] then places.
        shapePath.reset(0f, 0f);

        EdgeTreatment edgeTreatment = getEdgeTreatmentForIndex(index, buildParams.shapeAppearanceModel);
        edgeTreatment.getEdgePath(edgeLength, edgeInterp, buildParams.interpolation, this.shapePath);

        // A fresh Path holding the mapped edge, used only for the overlap tests below.
        Path pathForIntersectionCheck = new Path();
        shapePath.applyToPath(edgeTransforms[index], pathForIntersectionCheck);
        // Edges that ask for it or overlap a neighbouring corner go into overlappedEdgePath and are unioned at the
        // end. All others are appended straight to the output.
        if (edgeIntersectionCheckEnabled && Build.VERSION.SDK_INT >= 19 && (
                edgeTreatment.forceIntersection() || pathOverlapsCorner(pathForIntersectionCheck, index) ||
                        pathOverlapsCorner(pathForIntersectionCheck, nextCornerIndex))) {
            pathForIntersectionCheck.op(pathForIntersectionCheck, boundsPath, Path.Op.DIFFERENCE);

            scratch[0] = shapePath.getStartX();
            scratch[1] = shapePath.getStartY();
            edgeTransforms[index].mapPoints(scratch);
            // Starts the separate edge path at the mapped start of the edge shape.
            overlappedEdgePath.moveTo(scratch[0], scratch[1]);
            // Each separated edge becomes its own contour in overlappedEdgePath.
            shapePath.applyToPath(edgeTransforms[index], overlappedEdgePath);
        } else {
            // Otherwise the edge continues the output contour from the corner's end.
            shapePath.applyToPath(edgeTransforms[index], buildParams.path);
        }

        PathListener listener = buildParams.pathListener;
        if (listener != null) {
            listener.onEdgePathCreated(shapePath, edgeTransforms[index], index);
        }
    }

    // Checks whether the given path overlaps the transformed corner path at the given index.
    private boolean pathOverlapsCorner(Path clippingPath, int edgeIndex) {
        Path intersectionPath = new Path();

        cornerPaths[edgeIndex].applyToPath(cornerTransforms[edgeIndex], intersectionPath);

        RectF clippingBounds = new RectF();
        clippingPath.computeBounds(clippingBounds, true);
        intersectionPath.computeBounds(clippingBounds, true);

        clippingPath.op(intersectionPath, Path.Op.INTERSECT);
        clippingPath.computeBounds(clippingBounds, true);

        return !clippingBounds.isEmpty() || clippingBounds.width() > 1 && clippingBounds.height() > 1;
    }

    /**
     * For indices 1 and 3, the bottom and top edges, returns the horizontal distance from the
     * corner's mapped end to the bounds centre, otherwise the vertical one. Example: bounds 0 to
     * 100 wide and corner 1 ending at x = 90 give |50 - 90| = 40.
     */
    private float getEdgeCenterForIndex(RectF bounds, int index) {
        scratch[0] = cornerPaths[index].endX;
        scratch[1] = cornerPaths[index].endY;
        cornerTransforms[index].mapPoints(scratch);
        if (index == 1 || index == 3) {
            return Math.abs(bounds.centerX() - scratch[0]);
        } else {
            return Math.abs(bounds.centerY() - scratch[1]);
        }
    }

    /**
     * The three lookups share the index order of getCoordinatesOfCorner; an index outside 1 to 3
     * falls back to the index 0 entry.
     */
    private CornerTreatment getCornerTreatmentForIndex(int index, ShapeAppearanceModel shapeAppearanceModel) {
        switch (index) {
            case 1:
                return shapeAppearanceModel.getBottomRightCorner();
            case 2:
                return shapeAppearanceModel.getBottomLeftCorner();
            case 3:
                return shapeAppearanceModel.getTopLeftCorner();
            case 0:
            default:
                return shapeAppearanceModel.getTopRightCorner();
        }
    }

    private EdgeTreatment getEdgeTreatmentForIndex(int index, ShapeAppearanceModel shapeAppearanceModel) {
        switch (index) {
            case 1:
                return shapeAppearanceModel.getBottomEdge();
            case 2:
                return shapeAppearanceModel.getLeftEdge();
            case 3:
                return shapeAppearanceModel.getTopEdge();
            case 0:
            default:
                return shapeAppearanceModel.getRightEdge();
        }
    }

    private CornerSize getCornerSizeForIndex(int index, ShapeAppearanceModel shapeAppearanceModel) {
        switch (index) {
            case 1:
                return shapeAppearanceModel.getBottomRightCornerSize();
            case 2:
                return shapeAppearanceModel.getBottomLeftCornerSize();
            case 3:
                return shapeAppearanceModel.getTopLeftCornerSize();
            case 0:
            default:
                return shapeAppearanceModel.getTopRightCornerSize();
        }
    }
}
