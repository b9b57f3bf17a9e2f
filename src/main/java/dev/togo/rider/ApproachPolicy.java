/*
 * Decides when to announce progress along a navigation leg, in quarter steps of the leg's starting
 * distance. startLeg fixes the leg and its initial distance, offer proposes the next unspoken
 * quarter, and commit records it only if canPlay still holds at play time. Every public method
 * synchronizes on the instance. An epoch counter, raised on each new or finished leg, makes offers
 * from before that change unplayable.
 */
package dev.togo.rider;

public final class ApproachPolicy {
    private String leg; private double initialDistance; private int spokenQuarter; private long epoch;
    public static final class Offer { public final String leg; public final int quarter; public final int remainingMeters; public final long offeredAt, epoch; private Offer(String leg,int quarter,int remaining,long offeredAt,long epoch){this.leg=leg;this.quarter=quarter;remainingMeters=remaining;this.offeredAt=offeredAt;this.epoch=epoch;} }

    public synchronized void startLeg(String id, double initial){ if(id==null||id.isEmpty()||!Double.isFinite(initial)||initial<=0||id.equals(leg))return; leg=id; initialDistance=initial; spokenQuarter=0; epoch++; }
    /**
     * Maps distance to a quarter from 0 to 3: with initial 1000, a distance of 600 gives
     * floor(0.4*4)=1 and 250 gives 3. The tiny epsilon keeps exact boundaries from flooring one
     * too low, and distances beyond the initial clamp to 0.
     */
    private int quarter(double distance){ return Math.min(3,Math.max(0,(int)Math.floor((1-distance/initialDistance)*4+1e-9))); }
    private boolean valid(String id,double distance,boolean lock,boolean navigating){ return leg!=null&&leg.equals(id)&&lock&&navigating&&Double.isFinite(distance)&&distance>35&&initialDistance>0; }
    public synchronized Offer offer(String id,double distance,long now,boolean lock,boolean navigating,boolean suppressed){ if(now<0||suppressed||!valid(id,distance,lock,navigating))return null; int q=quarter(distance); if(q<=spokenQuarter)return null; return new Offer(leg,q,(int)Math.round(distance),now,epoch); }
    /**
     * An offer stays playable for at most 5000 ms after offeredAt, and only while the rider is
     * still in the offered quarter of the same leg and epoch.
     */
    public synchronized boolean canPlay(Offer offer,String id,double distance,long now,boolean lock,boolean navigating,boolean suppressed){ return offer!=null&&offer.epoch==epoch&&offer.leg.equals(id)&&offer.quarter>spokenQuarter&&offer.quarter==quarter(distance)&&now>=offer.offeredAt&&now-offer.offeredAt<=5000&&!suppressed&&valid(id,distance,lock,navigating); }
    public synchronized boolean commit(Offer offer,String id,double distance,long now,boolean lock,boolean navigating,boolean suppressed){ if(!canPlay(offer,id,distance,now,lock,navigating,suppressed))return false; spokenQuarter=offer.quarter; return true; }
    public synchronized void finishLeg(String id){ if(leg!=null&&leg.equals(id)){leg=null;initialDistance=0;spokenQuarter=0;epoch++;} }
    public synchronized String legId(){ return leg; } public synchronized double initialMeters(){ return initialDistance; } public synchronized int spokenQuarter(){ return spokenQuarter; }
    /**
     * startLeg returns early for the current leg, so restoring that leg keeps the higher of the
     * stored and restored quarter instead of resetting it.
     */
    public synchronized void restore(String id,double initial,int q){ if(id==null||!Double.isFinite(initial)||initial<=0||q<0||q>3)return; startLeg(id,initial); if(id.equals(leg))spokenQuarter=Math.max(spokenQuarter,q); }
}
