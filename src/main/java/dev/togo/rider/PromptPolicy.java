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
    public static int level(double metersToStep){
        if(metersToStep<0)return 0;
        if(metersToStep<=lead3)return 3;
        if(metersToStep<=220)return 2;
        if(metersToStep<=520)return 1;
        return 0;
    }
    public static boolean fixValid(long ageMs,double accuracy,boolean onRoute){
        // A fix needs to be at most 5 s old with accuracy from 0 to 50 m; NaN fails.
        return ageMs>=0&&ageMs<=5000&&Double.isFinite(accuracy)&&accuracy>=0&&accuracy<=50&&onRoute;
    }
    public static Prompt offer(String route,String step,double stepMeters,double progress,long now,long ageMs,double accuracy,boolean onRoute){
        int value=level(stepMeters-progress); if(!fixValid(ageMs,accuracy,onRoute)||value==0)return null;
        return new Prompt(route,step,value,stepMeters,now);
    }
    public static boolean canContinue(Prompt p,String route,String step,double progress,long now,long ageMs,double accuracy,boolean onRoute){
        // Looser than playing: 15 s window, 12 s fix age, 80 m accuracy, and step and progress
        // ignored.
        return p!=null&&p.route.equals(route)&&now>=p.offeredAt&&now-p.offeredAt<=15000
            &&ageMs>=0&&ageMs<=12000&&Double.isFinite(accuracy)&&accuracy>=0&&accuracy<=80&&onRoute;
    }
    public static boolean canPlay(Prompt p,String route,String step,double progress,long now,long ageMs,double accuracy,boolean onRoute){
        // Level is recomputed from the distance still left to the step and must equal the offered
        // level; progress must not have passed the step.
        return p!=null&&p.route.equals(route)&&p.step.equals(step)&&now>=p.offeredAt&&now-p.offeredAt<=5000
            &&fixValid(ageMs,accuracy,onRoute)&&p.atMeters-progress>=0&&level(p.atMeters-progress)==p.level;
    }
    public static final class Prompt{
        public final String route,step; public final int level; public final double atMeters; public final long offeredAt;
        Prompt(String r,String s,int l,double m,long t){route=r;step=s;level=l;atMeters=m;offeredAt=t;}
    }
}
