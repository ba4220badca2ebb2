/*
 * Finds where a line through start and end meets a triangle, or where end, moved along one
 * coordinate axis, meets the triangle's plane. It writes that point into result and returns
 * whether the point passes the inside test. All working vectors are static fields shared by every
 * call, so two calls must not run at the same time.
 */
package unnamed;

public final class TriangleIntersector {
   private static Vector3 edge1 = new Vector3();
   private static Vector3 edge2 = new Vector3();
   private static Vector3 direction = new Vector3();
   private static Vector3 origin = new Vector3();
   private static Vector3 offset = new Vector3();
   private static Vector3 edgeA = new Vector3();
   private static Vector3 edgeB = new Vector3();
   private static Vector3 edgeC = new Vector3();
   private static Vector3 relA = new Vector3();
   private static Vector3 relB = new Vector3();
   private static Vector3 relC = new Vector3();
   private static Vector3 crossA = new Vector3();
   private static Vector3 crossB = new Vector3();
   private static Vector3 crossC = new Vector3();

   // axis -1 intersects the segment with the triangle's plane; 0, 1 and 2
   // project the end point onto the plane along x, y or z
   public static boolean intersect(Vector3 start, Vector3 end, Vector3 result, Vector3 v0, Vector3 v1, Vector3 v2, Vector3 normal, int axis) {
      if (axis == -1) {
         edge1.setDifference(v1, v0);
         edge2.setDifference(v2, v0);
         direction.setDifference(end, start);
         origin.setDifference(start, v0);
         // numerator over denominator is the t at which start + t * (end - start) lies on the
         // plane through v0 with the given normal. t is not limited to 0..1, so the point may lie
         // beyond either end.
         float numerator = -(normal.x * origin.x + normal.y * origin.y + normal.z * origin.z);
         float denominator = normal.x * direction.x + normal.y * direction.y + normal.z * direction.z;
         if (Math.abs(denominator) < 1.0E-10F) {
            // segment parallel to the plane
            if (Math.abs(numerator) < 1.0E-10F) {
               // When start itself lies in the plane, end is taken as the point.
               result.set((ReadOnlyVector3)end);
               return true;
            }

            return false;
         }

         float t = numerator / denominator;
         result.x = start.x + t * direction.x;
         result.y = start.y + t * direction.y;
         result.z = start.z + t * direction.z;
         float dot11 = edge1.x * edge1.x + edge1.y * edge1.y + edge1.z * edge1.z;
         float dot12 = edge1.x * edge2.x + edge1.y * edge2.y + edge1.z * edge2.z;
         float dot22 = edge2.x * edge2.x + edge2.y * edge2.y + edge2.z * edge2.z;
         offset.setDifference(result, v0);
         float dotP1 = offset.x * edge1.x + offset.y * edge1.y + offset.z * edge1.z;
         float dotP2 = offset.x * edge2.x + offset.y * edge2.y + offset.z * edge2.z;
         float denom = dot12 * dot12 - dot11 * dot22;
         // baryU and baryV are the weights of edge1 and edge2 reaching the point. For v0 (0,0,0),
         // v1 (1,0,0), v2 (0,1,0) and the point (0.25,0.25,0): denom is -1 and both weights are
         // 0.25, with a sum of 0.5, so the point is inside.
         float baryU = (dot12 * dotP2 - dot22 * dotP1) / denom;
         float baryV = (dot12 * dotP1 - dot11 * dotP2) / denom;
         // On this false return, result already holds the plane point.
         if (baryU < 0.0F || baryV < 0.0F || baryU + baryV > 1.0F) {
            return false;
         }
      } else {
         edgeA.setDifference(v1, v0);
         edgeB.setDifference(v2, v1);
         edgeC.setDifference(v0, v2);
         relA.setDifference(end, v0);
         relB.setDifference(end, v1);
         relC.setDifference(end, v2);
         // Each edge is crossed with the vector from its start vertex to end, in the plane across
         // the chosen axis. end is inside when no two of the three values have opposite signs
         // beyond 1e-10, so a point on an edge passes. Axis 1 uses x and z, axis 0 uses y and z,
         // and any other value uses x and y.
         if (axis == 1) {
            crossA.y = edgeA.z * relA.x - relA.z * edgeA.x;
            crossB.y = edgeB.z * relB.x - relB.z * edgeB.x;
            crossC.y = edgeC.z * relC.x - relC.z * edgeC.x;
            if (crossA.y * crossB.y < -1.0E-10F || crossA.y * crossC.y < -1.0E-10F
                  || crossB.y * crossC.y < -1.0E-10F) {
               return false;
            }
         } else if (axis == 0) {
            crossA.x = edgeA.y * relA.z - relA.y * edgeA.z;
            crossB.x = edgeB.y * relB.z - relB.y * edgeB.z;
            crossC.x = edgeC.y * relC.z - relC.y * edgeC.z;
            if (crossA.x * crossB.x < -1.0E-10F || crossA.x * crossC.x < -1.0E-10F
                  || crossB.x * crossC.x < -1.0E-10F) {
               return false;
            }
         } else {
            crossA.z = edgeA.x * relA.y - relA.x * edgeA.y;
            crossB.z = edgeB.x * relB.y - relB.x * edgeB.y;
            crossC.z = edgeC.x * relC.y - relC.x * edgeC.y;
            if (crossA.z * crossB.z < -1.0E-10F || crossA.z * crossC.z < -1.0E-10F
                  || crossB.z * crossC.z < -1.0E-10F) {
               return false;
            }
         }

         float x0 = v0.x;
         float y0 = v0.y;
         float z0 = v0.z;
         float x1 = v1.x;
         float y1 = v1.y;
         float z1 = v1.z;
         float x2 = v2.x;
         float y2 = v2.y;
         float z2 = v2.z;
         float e1x = x1 - x0;
         float e1y = y1 - y0;
         float e1z = z1 - z0;
         float e2x = x2 - x0;
         float e2y = y2 - y0;
         float e2z = z2 - z0;
         float nx = e1y * e2z - e1z * e2y;
         float ny = e1z * e2x - e1x * e2z;
         float nz = e1x * e2y - e1y * e2x;
         // planeOffset is minus the dot product of the normal with v0, so the plane is nx x + ny y
         // + nz z + planeOffset = 0, solved below for the chosen coordinate.
         float planeOffset = x0 * (e1z * e2y - e1y * e2z) + y0 * (e1x * e2z - e1z * e2x) + z0 * (e1y * e2x - e1x * e2y);
         if (axis == 1) {
            // A normal with no part along the axis means the plane runs parallel to it, giving no
            // single point. For the triangle (0,0,0), (1,0,0), (0,0,1), the normal is (0,-1,0),
            // and the point keeps end's x and z with y = 0.
            if (Math.abs(ny) < 1.0E-10F) {
               return false;
            }

            result.x = end.x;
            result.y = (-planeOffset - nx * end.x - nz * end.z) / ny;
            result.z = end.z;
         } else if (axis == 0) {
            if (Math.abs(nx) < 1.0E-10F) {
               return false;
            }

            result.x = (-planeOffset - ny * end.y - nz * end.z) / nx;
            result.y = end.y;
            result.z = end.z;
         } else {
            if (Math.abs(nz) < 1.0E-10F) {
               return false;
            }

            result.x = end.x;
            result.y = end.y;
            result.z = (-planeOffset - nx * end.x - ny * end.y) / nz;
         }
      }

      return true;
   }

   static {
      new Vector3();
      new Vector3();
      new Vector3();
      new Matrix4();
   }
}
