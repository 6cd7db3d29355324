package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.util.ServiceConfig$ConfigListener;
import com.tangosol.util.MapEvent;

/**
 * Partition Config listener
 *
 */
public class PartitionedService$PartitionConfig$ConfigListener
        extends    ServiceConfig$ConfigListener
    {
    // ---- Constructors ----
    
    public PartitionedService$PartitionConfig$ConfigListener()
        {
        this(null, null, true);
        }
    
    public PartitionedService$PartitionConfig$ConfigListener(String sName, Component compParent, boolean fInit)
        {
        // Passes false so the superclass skips its __init; this class's __init runs only when
        // fInit is true.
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
        return new PartitionedService$PartitionConfig$ConfigListener();
        }
    
    /**
     * Return the relative parent corresponding to the @module
     * annotation type.
     * 
     * @return the parent component, possibly null
     */
    private final Component get_Module()
        {
        // The module is two levels up. entryInserted and entryUpdated cast it to
        // PartitionedService, so the listener must sit under a PartitionedService's child.
        return this.get_Parent().get_Parent();
        }
    
    // ---- MapListener interface ----
    
    /**
    * Partition info cannot be removed; always throws.
    * 
    * @param evt  the MapEvent carrying the delete information
    */
    public void entryDeleted(MapEvent evt)
        {
        // Removing a partition config entry is rejected outright; the exception message includes
        // the event.
        throw new IllegalStateException("Partition info is not removeable:"
                + evt);
        }
    
    /**
    * Passes the inserted partition config to the service.
    * 
    * @param evt  the MapEvent carrying the insert information
    */
    public void entryInserted(MapEvent evt)
        {
        // Inserts and updates go to the same handler, so a first value and a later change are
        // processed alike.
        PartitionedService service = (PartitionedService)get_Module();
        service.onPartitionConfigUpdate(evt);
        }
    
    /**
    * Passes the updated partition config to the service.
    * 
    * @param evt  the MapEvent carrying the update information
    */
    public void entryUpdated(MapEvent evt)
        {
        PartitionedService service = (PartitionedService)get_Module();
        service.onPartitionConfigUpdate(evt);
        }
    
    // Initializing constructor
    public void __init()
        {
        // private initialization
        __initPrivate();
        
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
            clz = Class.forName("com.tangosol.coherence/component/util/daemon/queueProcessor/service/grid/PartitionedService$PartitionConfig$ConfigListener".replace('/', '.'));
            }
        catch (ClassNotFoundException e)
            {
            throw new NoClassDefFoundError(e.getMessage());
            }
        return clz;
        }
    }
