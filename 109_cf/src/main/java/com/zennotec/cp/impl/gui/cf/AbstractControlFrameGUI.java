/*
 * Base class for the on-screen controls of one control-frame application service: it reads display
 * settings from that service's configuration, builds the widget through the subclass hook and
 * wires listeners both ways. The constructor runs init(), which reads STATE_TYPE and
 * BUTTON_ICON_TYPE first, then asks the subclass for its component, attaches the GUI to the
 * component's action or change events by interface check, registers the GUI as a listener on the
 * CFControlFrame and finally applies the frame's enabled state. deactivate() undoes the listener
 * registration and destroys the component. The remaining methods are typed wrappers over the
 * service's DefaultCPConfigurable settings, skin image and colour lookups, localization keys and
 * helpers that store button positions into a StateNode.
 */
package com.zennotec.cp.impl.gui.cf;

import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.cf.CFControlFrame;
import com.zennotec.cp.app.cf.CFControlFrameListener;
import com.zennotec.cp.app.gui.basic.KActionComponent;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KChangeListener;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.bubbles.KAbstractSwitch;
import com.zennotec.cp.app.gui.control.KControlFrame;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.app.guimodel.ApplicationGUI;
import com.zennotec.cp.impl.gui.cf.bubbles.CFControlFrameBubble;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.sys.config.StateNode;
import com.zalnoren.util.timer.Timer;
import com.trolltech.qt.core.QPoint;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.gui.QApplication;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QGraphicsItem;
import com.trolltech.qt.gui.QPixmap;

import java.util.Dictionary;

public abstract class AbstractControlFrameGUI implements Constants, ApplicationGUI, CFControlFrameListener
{
    // state type, default 1
    protected byte stateType;
    // show icons on buttons
    protected byte buttonIconType;

    // ControlFrame ApplicationService
    protected ApplicationService appService;

    /**
     * Context this GUI was created for; used for the service lookups in getApplication.
     */
    protected ApplicationContext appContext;

    /**
     * Creating factory, queried by getTimer for shared services.
     */
    protected CFApplicationGUIFactory factory;

    /**
     * Widget built by createControlFrameComponent during construction; set to null by deactivate,
     * after which getUI returns null and accessLevelChanged does nothing.
     */
    private KComponent component;

    /**
     * Decided once in the constructor by type; picks the skin image group in getButtonImage.
     */
    private boolean isBubble;

    /**
     * Calls init() from the constructor, so subclass overrides of createControlFrameComponent,
     * initConfigProperties and initControlFrameComponent run before the subclass's own field
     * initializers and constructor body, and must not rely on them.
     */
    public AbstractControlFrameGUI(ApplicationContext appContext, CFApplicationGUIFactory factory)
    {
        this.appContext = appContext;
        this.appService = appContext.getApplicationService(); // CF data model
        this.factory = factory;

        // Must be set before init(), because building the component may already load button
        // images, which depend on this flag.
        isBubble = this instanceof CFControlFrameBubble;

        init();
    }

    protected abstract KComponent createControlFrameComponent();

    public final KComponent getUI()
    {
        return component;
    }

    /**
     * The order matters: settings are read before the component exists so the subclass can use
     * stateType and buttonIconType while building it, and the disabled state is applied last
     * because setEnabled needs the finished component.
     */
    private final void init()
    {
        initConfigProperties();

        component = createControlFrameComponent();

        if (this instanceof KActionListener)
        {
            // KControlFrame is tested first, so a component that is both a KControlFrame and a
            // KActionComponent only gets addActionListener; the (Object) casts below let the
            // compiler accept the instanceof and cast between these types.
            if (component instanceof KControlFrame)
            {
                ((KControlFrame)component).addActionListener((KActionListener)this);                
            }
            else if ((Object)component instanceof KActionComponent)
            {
                ((KActionComponent)(Object)component).addKActionListener((KActionListener)this);
            }
        }

        if (this instanceof KChangeListener
            && component instanceof KAbstractSwitch)
        {
            ((KAbstractSwitch)component).addKChangeListener((KChangeListener)this);
        }

        ((CFControlFrame)appService).addListener(this);

        initControlFrameComponent();
    }

    /**
     * Only acts on a disabled frame: setEnabled(cf, false) is called then, and an enabled frame is
     * left as the component was built.
     */
    protected void initControlFrameComponent()
    {
        CFControlFrame cf = (CFControlFrame) appService;

        if (!cf.isEnabled())
        {
            setEnabled(cf, false);
        }
    }

    protected void initConfigProperties()
    {
        initStateType();

        // Accepted range is 1 up to getMaxButtonIconType(), which is 2 unless overridden, with 1
        // as the default.
        buttonIconType = getByte("BUTTON_ICON_TYPE", 1, getMaxButtonIconType(), (byte) 1);
    }

    /**
     * Override to provide another maximum button icon type.<br> 
     * Current maximum is 2.
     * @return the maximum button icon type
     */
    protected byte getMaxButtonIconType()
    {
        return 2;
    }

    protected void initStateType()
    {
        // Same getByte bounds pattern with a fixed range of 1 to 2 and a default of 1.
        stateType = getByte("STATE_TYPE", 1, 2, (byte) 1);
    }

    /**
     * Must be overwritten for writing persistent
     * properties of the object.
     * 
     * @return StateNode
     */
    public abstract StateNode getState();  

    /**
     * Looks the Timer up on each call; when the factory has none it prints a stack trace and still
     * returns null, so callers must check the result.
     */
    protected final Timer getTimer()
    {
        Timer timer = (Timer) factory.getService(Timer.class);

        if (timer == null)
        {
            new Exception("Timer service not available").printStackTrace();
        }

        return timer;
    }

    protected final ApplicationService getApplication(String appType, int instanceId)
    {
        return appContext.getApplicationService(appType, instanceId);
    }

    /**
     * @return null 
     */
    public ApplicationGUI[] getChildren()
    {
        return null;
    }

    /**
     * Removes this GUI from the control frame's listeners and then destroys the component once; a
     * second call skips the destroy because component is already null.
     */
    public void deactivate()
    {
        ((CFControlFrame)appService).removeListener(this);

        if (component != null)
        {
            component.destroy();
            component = null;
        }
    }

    /**
     * Repaints the component when the CF access level changes.
     * @param newLevel        -  the new access level of the CF
     *                         instance.
     */
    public void accessLevelChanged(int newLevel)
    {
        if (component != null)
        {
            component.repaint();
        }
    }

    public void showApplicationGUI(Dictionary parameters)
    {
    }

    // Convenience methods for typed access to configuration

    public String getString(String property, String defValue)
    {
        return ((DefaultCPConfigurable) appService).getString(property, defValue);
    }

    /**
     * A null node falls back to the service's top-level property lookup; otherwise the property is
     * read from that node.
     */
    public String getString(ConfigNode node, String property, String defValue)
    {
        return node == null 
               ? ((DefaultCPConfigurable) appService).getString(property, defValue)
               : ((DefaultCPConfigurable) appService).getString(node, property, defValue);
    }

    public int getInt(String property, int defValue)
    {
        return ((DefaultCPConfigurable) appService).getInt(property, defValue);
    }

    public byte getByte(String property, int min, int max, byte defValue)
    {
        return ((DefaultCPConfigurable) appService).getByte(property, min, max, defValue);
    }

    public byte getByte(ConfigNode node, String property, int min, int max, byte defValue)
    {
        return ((DefaultCPConfigurable) appService).getByte(node, property, min, max, defValue);
    }

    public byte getByte(String property, byte defValue)
    {
        return ((DefaultCPConfigurable) appService).getByte(property, defValue);
    }

    public boolean getBoolean(String property, boolean defValue)
    {
        return ((DefaultCPConfigurable) appService).getBoolean(property, defValue);
    }

    /**
     * Returns null when the key is not configured; otherwise the configured path is loaded through
     * KSkinManager.loadUserImage.
     */
    public QPixmap getUserImage(String xmlKey)
    {
        String imagePath = getString(xmlKey, null);

        if (imagePath == null)
        {
            return null;
        }

        return KSkinManager.loadUserImage(imagePath);
    }

    public KMultipartImage getButtonImage(String xmlKey)
    {
        return getButtonImage((ConfigNode) null, xmlKey);
    }

    /**
     * An out-of-range frame index falls back to frame 0, and null is returned only when no image
     * is found or it has no frames; example: with 3 frames, frame 5 yields frame 0.
     */
    public QPixmap getButtonImage(String xmlKey, int frame)
    {
        KMultipartImage multipart = getButtonImage(xmlKey);

        if (multipart != null && frame < multipart.frameCount())
        {
            return multipart.getFrame(frame);
        }
        
        if (multipart != null && multipart.frameCount() > 0)
        {
            return multipart.getFrame(0);
        }
        
        return null;
    }

    public KMultipartImage getButtonImage(ConfigNode node, String xmlKey)
    {
        return getButtonImage(node, xmlKey, null);
    }

    /**
     * Unlike the variant without a node, an out-of-range frame here yields null with no fallback
     * to frame 0.
     */
    public QPixmap getButtonImage(ConfigNode node, String xmlKey, int frame)
    {
        KMultipartImage multipart = getButtonImage(node, xmlKey);

        if (multipart != null && frame < multipart.frameCount())
        {
            return multipart.getFrame(frame);
        }

        return null;
    }

    public KMultipartImage getButtonImage(String xmlKey, String defValue)
    {
        return getButtonImage(null, xmlKey, defValue);
    }

    /**
     * The configured name is looked up in the skin group first; if that fails and a different
     * defValue exists, defValue is tried as a second image name, so a wrong setting still shows
     * the default image.
     */
    public KMultipartImage getButtonImage(ConfigNode node, String xmlKey, String defValue)
    {
        String imageName = getString(node, xmlKey, defValue);

        if (imageName == null || imageName.length() == 0)
        {
            return null;
        }

        // bubble buttons use their own image group
        String imageGroup = isBubble 
                            ? "05"
                            : "03";
                            
        KMultipartImage image = KSkinManager.getImage(imageGroup, imageName);
        
        if (image == null && defValue != null && !imageName.equals(defValue))
        {
            image = KSkinManager.getImage(imageGroup, defValue);
        }
        
        return image;
    }

    public QColor getColor(String property)
    {
        return getColor(null, property);
    }

    public QColor getColor(ConfigNode node, String property)
    {
        return getColor(node, property, null);
    }

    /**
     * Returns defValue when the property is missing or empty, when KSkinManager yields an invalid
     * colour, or when parsing throws; in that last case the stack trace is printed first.
     */
    public QColor getColor(ConfigNode node, String property, QColor defValue)
    {
        String colorDef = getString(node, property, null);

        if (colorDef == null || colorDef.length() == 0)
        {
            return defValue;
        }

        try
        {
            QColor result = KSkinManager.getColor(colorDef);

            return result.isValid() ? result : defValue;
        }
        catch (Exception e)
        {
            e.printStackTrace();

            return defValue;
        }
    }

    /**
     * Used for localized user property
     * 
     * @param property
     * @return String
     */
    public String getLocalizedConfigProperty(String property)
    { 
        return getLocalizedConfigProperty(property, false);
    }
    
    /**
     * Used for localized user property
     * 
     * @param property
     * @param isHeadline
     *        - fall back to the default headline property
     * @return String
     */
    public String getLocalizedConfigProperty(String property, boolean isHeadline)
    {
        // Prefixes the key with the resource instance id, so property "TEXT" on instance 7 becomes
        // "7.TEXT".
        property = getResourceInstanceID(appService)
                  + "."
                  + property;

        String defValue = isHeadline 
                          ? "<Headline>"
                          : "<Text>";

        // The placeholder text is the value handed to the localizer as the default, and for
        // headlines the localizer also gets the Default.Headline key.
        return isHeadline 
               ? appService.getLocalizer().getLocalizedConfigProperty(property,
                                                                      "Default.Headline",
                                                                      defValue)
               : appService.getLocalizer().getLocalizedConfigProperty(property,
                                                                      defValue);
    }
    
    /**
     * Returns a instance id for querying resources.
     * 
     * @param configurable
     *        CPConfigurable object for which the resource id is to be
     *        returned.
     * @return int
     *         Instance id
     */
    public static int getResourceInstanceID(DefaultCPConfigurable configurable)
    {
        // Non-negative ids are used unchanged; negative ids are mapped by convertCrossReferenceID.
        int instanceid = configurable.getInstanceId();

        // negative instance ids belong to cross reference objects
        if (instanceid >= 0)
        {
            return instanceid;
        }

        return convertCrossReferenceID(instanceid);
    } 
    
    /**
     * Returns the resource instance id for the cross reference object.
     * 
     * @param crossReferenceId
     *        instance id
     * @return int
     *         the fixed resource instance id for the cross reference
     *         object
     */
    private static int convertCrossReferenceID(int crossReferenceId)
    {
        // Integer division drops the remainder; example: -12345 becomes 12345 / 100 = 123, minus
        // 100 gives 23.
        return (-crossReferenceId / 100) - 100;
    }

    public void error(Exception e)
    {
        this.error("", e);
    }

    public void error(String message, Exception e)
    {
        Logger.error(this, message, e);
    }

    protected void debug(String msg)
    {
        if (Logger.isDebugOn())
        {
            Logger.debug(this, msg);
        }
    }

    protected boolean isDebugOn()
    {
        return Logger.isDebugOn();
    }

    // -- CPConfigurable:
    /**
     * @return String
     */
    public final String getType()
    {
        return ((DefaultCPConfigurable) appService).getType();
    }

    /**
     * @return int
     */
    public final int getInstanceId()
    {
        return ((DefaultCPConfigurable) appService).getInstanceId();
    }

    /**
     * Casts the component to QGraphicsItem, so it only works for components that are graphics
     * items; the rectangle centre is mapped to scene coordinates and rounded to a QPoint.
     */
    private static QPoint getButtonCenter(KComponent parentControl, QRectF bounds)
    {
        return ((QGraphicsItem) parentControl).mapToScene(bounds.center()).toPoint();
    }

    /**
     * Returns the literal text "null" rather than a null reference when there is no icon or
     * KSkinManager has no path for it, so the result can be written straight into state text.
     */
    protected static String getIconPath(QPixmap icon)
    {
        String path = icon != null ? KSkinManager.getImagePath(icon) : null;

        return path != null ? path : "null";
    }

    /**
     * Stores the scene position of the bounds centre under prefix + "X" and prefix + "Y"; example:
     * prefix "BTN" gives keys "BTNX" and "BTNY".
     */
    protected void setStateXY(StateNode state, QRectF bounds, String prefix)
    {
        QPoint p = getButtonCenter(component, bounds);

        ((ConfigNode) state).setProperty(prefix + "X", new Integer(p.x()));
        ((ConfigNode) state).setProperty(prefix + "Y", new Integer(p.y()));
    }

    /**
     * The suffix goes after the axis letter; example: prefix "BTN" and suffix "_2" give "BTNX_2"
     * and "BTNY_2".
     */
    protected void setStateXY(StateNode state, QRectF bounds, String prefix, String suffix)
    {
        QPoint p = getButtonCenter(component, bounds);

        ((ConfigNode) state).setProperty(prefix + "X" + suffix, new Integer(p.x()));
        ((ConfigNode) state).setProperty(prefix + "Y" + suffix, new Integer(p.y()));
    }
    
    /**
     * True only when the caller runs on the thread that owns the Qt application object.
     */
    public static final boolean isQApplicationThread()
    {
        return QApplication.instance().thread() == Thread.currentThread();
    }

	/**
	 * Called by initControlFrameComponent with false when the frame starts disabled; subclasses
	 * update their component here.
	 */
	public abstract void setEnabled(CFControlFrame cf, boolean enabled);

}
