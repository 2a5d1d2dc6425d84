package nl.weltario.scanchat;

/**
 * Adds no behaviour; onCreate only defers to the platform Application.
 */
public class Application extends android.app.Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }

}
