/*
 * Hands one communication event to MDex.handleCommEvent, with the object first and the three ints
 * after it.
 */
package app.bluetooth;

import com.peltalia.android.VersatileDEX.MDex;

/** Updates UI due to communication events. **/
public final class MDexUpdateTask implements Runnable {
    public final MDex dex;
    public final int arg1;
    public final int arg2;
    public final int arg3;
    public final Object obj;
    public final int mode;

    public MDexUpdateTask(MDex dex,int arg1,int arg2,int arg3,Object obj,int mode) {
        this.mode=mode; this.dex=dex; this.arg1=arg1; this.arg2=arg2; this.arg3=arg3; this.obj=obj;
    }

    @Override
    public final void run() {
        // The fields are copied to locals first. Both branches make the identical call, so mode
        // does not change the result.
        MDex dex=this.dex; int arg1=this.arg1; int arg2=this.arg2; int arg3=this.arg3; Object obj=this.obj;
        switch(mode) {
            case 0:
            {
                dex.handleCommEvent(obj,arg1,arg2,arg3);
                break;
            }
            default: {
                dex.handleCommEvent(obj,arg1,arg2,arg3);
                break;
            }
        }
    }
}
