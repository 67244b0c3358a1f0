// Stand-in for javax.microedition.media.Controllable (JSR-135 Mobile Media API): an object whose controls are looked up by class name.
package javax.microedition.media;

public interface Controllable {

    /**
     * JSR-135's Controllable also has getControls(), which is lacking here.
     */
    Control getControl(String controlType);
}
