package cz.draviria.tablendlauncher;

/**
 * Hides and shows the system bar by stopping and restarting the SystemUI service.
 */
public class SystemBar {

    /**
     * Starts the shell command without waiting for it. Only a failure to start it is printed.
     */
    protected static void hide(){
        try{
            Runtime.getRuntime().exec("service call activity 42 s16 com.android.systemui");
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Restarts the SystemUI service with am. Command errors are not reported.
     */
    protected static void show(){
        try{
            Runtime.getRuntime().exec("am startservice -n com.android.systemui/.SystemUIService");
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
