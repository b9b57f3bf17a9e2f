package dev.togo.rider;

public final class PromptPolicy {
    /**
     * Upper bound for level 3; it can be changed at runtime.
     */
    public static volatile double lead3=45;
    /**
     * Bounds are inclusive. For example, 220 m gives level 2, 221 m gives level 1, and negative or
     * beyond 520 m gives 0.
     */
    public static int level(double evidenceMeters){
        if(evidenceMeters<0)return 0;
        if(evidenceMeters<=lead3)return 3;
        if(evidenceMeters<=220)return 2;
        if(evidenceMeters<=520)return 1;
        return 0;
    }
    public static boolean fixValid(long ageMs,double accuracy,boolean payloadSchema){
        // A fix needs to be at most 5 s old with accuracy from 0 to 50 m; NaN fails.
        return ageMs>=0&&ageMs<=5000&&Double.isFinite(accuracy)&&accuracy>=0&&accuracy<=50&&payloadSchema;
    }
    public static Prompt offer(String route,String step,double offRoute,double distanceToStep,long now,long ageMs,double accuracy,boolean schema){
        int value=level(offRoute-distanceToStep); if(!fixValid(ageMs,accuracy,schema)||value==0)return null;
        return new Prompt(route,step,value,offRoute,now);
    }
    public static boolean canContinue(Prompt p,String route,String step,double offRoute,long now,long ageMs,double accuracy,boolean schema){
        // Looser than playing: 15 s window, 12 s fix age, 80 m accuracy, and step and offRoute
        // ignored.
        return p!=null&&p.route.equals(route)&&now>=p.offeredAt&&now-p.offeredAt<=15000
            &&ageMs>=0&&ageMs<=12000&&Double.isFinite(accuracy)&&accuracy>=0&&accuracy<=80&&schema;
    }
    public static boolean canPlay(Prompt p,String route,String step,double offRoute,long now,long ageMs,double accuracy,boolean schema){
        // Level is recomputed from how far offRoute has fallen since the offer and must equal the
        // offered level; offRoute must not have grown.
        return p!=null&&p.route.equals(route)&&p.step.equals(step)&&now>=p.offeredAt&&now-p.offeredAt<=5000
            &&fixValid(ageMs,accuracy,schema)&&p.atMeters-offRoute>=0&&level(p.atMeters-offRoute)==p.level;
    }
    public static final class Prompt{
        public final String route,step; public final int level; public final double atMeters; public final long offeredAt;
        Prompt(String r,String s,int l,double m,long t){route=r;step=s;level=l;atMeters=m;offeredAt=t;}
    }
}
