/*
 * Finds the point on a [lat,lng] polyline nearest to a position and reports the segment index, the
 * distance off the route, the distance along the route taken from precomputed cumulative
 * distances, and the coordinates of that projected point. All input is checked, and malformed
 * input yields null rather than an exception.
 */
package dev.togo.rider;

public final class RouteProjection {
    public static final class Fix {
        public final int segment; public final double offMeters,routeMeters,latitude,longitude;
        Fix(int s,double o,double r,double a,double n){segment=s;offMeters=o;routeMeters=r;latitude=a;longitude=n;}
    }
    private RouteProjection(){}
    // Projects a position onto the closest segment of a [lat,lng] polyline using a local flat approximation.
    public static Fix project(double latitude,double longitude,double[][]route,double[]cumulative){
        // cumulative must hold one running distance per vertex, so both arrays have the same
        // length.
        if(!Double.isFinite(latitude)||!Double.isFinite(longitude)||route==null||cumulative==null||route.length<2||route.length!=cumulative.length)return null;
        // Degrees are converted to meters around the query point; a degree of longitude shrinks
        // with the cosine of latitude.
        double lngScale=111320*Math.cos(Math.toRadians(latitude)),latScale=110574; Fix best=null;
        for(int i=0;i<route.length-1;i++){
            // One malformed vertex makes the whole projection return null.
            double[]a=route[i],b=route[i+1]; if(a==null||b==null||a.length<2||b.length<2)return null;
            double ax=(a[1]-longitude)*lngScale,ay=(a[0]-latitude)*latScale;
            double bx=(b[1]-a[1])*lngScale,by=(b[0]-a[0])*latScale;
            // t is the clamped fraction along the segment; a zero-length segment uses t=0, its
            // start point.
            double len2=bx*bx+by*by,t=len2>0?Math.max(0,Math.min(1,-(ax*bx+ay*by)/len2)):0;
            // For example, cumulative values 100 and 180 with t=0.25 give routeMeters 120.
            double px=ax+bx*t,py=ay+by*t,off=Math.hypot(px,py),along=cumulative[i]+(cumulative[i+1]-cumulative[i])*t;
            if(!Double.isFinite(off)||!Double.isFinite(along))return null;
            // Strict comparison keeps the earlier segment when two are equally close.
            if(best==null||off<best.offMeters)best=new Fix(i,off,along,a[0]+(b[0]-a[0])*t,a[1]+(b[1]-a[1])*t);
        }
        return best;
    }
}
