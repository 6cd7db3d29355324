package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$NotifyShutdown;
import com.tangosol.util.WrapperException;

/**
 * NotifyShutdown message of the PartitionedService; on receipt the
 * service is notified of the shutdown.
 */
public class PartitionedService$NotifyShutdown
        extends Grid$NotifyShutdown
    {
    // ---- Constructors ----
    
    public PartitionedService$NotifyShutdown()
        {
        // The no-argument form passes fInit=true, so a component built this way is fully
        // initialized.
        this(null, null, true);
        }
    
    public PartitionedService$NotifyShutdown(String sName, Component compParent, boolean fInit)
        {
        // Passes false so the superclass skips its own __init; this class's __init then runs once,
        // after super construction, and only when fInit is true.
        super(sName, compParent, false);
        if (fInit)
            {
            __init();
            }
        }
    
    // ---- Object Composition ----
    
    /**
     * Factory pattern: produce an instance of the component.
     * 
     * @return a new component instance
     */
    public static Component get_Instance()
        {
        return new PartitionedService$NotifyShutdown();
        }
    
    /**
     * Return the relative parent corresponding to the @module
     * annotation type.
     * 
     * @return the parent component, possibly null
     */
    private final Component get_Module()
        {
        return this.get_Parent();
        }
    
    // ---- Message-driven pattern ----
    
    /**
     * Called when this Message is received; delegates to the
     * PartitionedService.
     */
    public void onReceived()
        {
        // The owning service must be a PartitionedService, or this cast throws ClassCastException.
        PartitionedService service = (PartitionedService) getService();
        service.onNotifyShutdown();
        }
    
    // Initializing constructor
    public void __init()
        {
        // private initialization
        __initPrivate();
        
        // state initialization: public and protected properties
        try
            {
            // A checked exception from the setter is rethrown unchecked as WrapperException.
            // Construction then fails instead of leaving a message with no type set.
            setMessageType(-13);
            }
        catch (Exception e)
            {
            // re-throw as a runtime exception
            throw new WrapperException(e);
            }
        
        // signal the end of the initialization
        set_Constructed(true);
        }
    
    // Private initializer
    protected void __initPrivate()
        {
        
        super.__initPrivate();
        }
    
    /**
     * Return the Class of this component.
     */
    public static Class get_CLASS()
        {
        Class clz;
        try
            {
            // The name is written with slashes and converted to dots before lookup. A lookup
            // failure surfaces as NoClassDefFoundError.
            clz = Class.forName("com.tangosol.coherence/component/util/daemon/queueProcessor/service/grid/PartitionedService$NotifyShutdown".replace('/', '.'));
            }
        catch (ClassNotFoundException e)
            {
            throw new NoClassDefFoundError(e.getMessage());
            }
        return clz;
        }
    }
