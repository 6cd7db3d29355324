package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.util.ServiceConfig$Map$Values$Iterator;

/**
 * An iterator for the partition config map values.<p>
 *
 */
public class PartitionedService$PartitionConfig$Map$Values$Iterator
        extends    ServiceConfig$Map$Values$Iterator
    {
    // ---- Constructors ----
    
    public PartitionedService$PartitionConfig$Map$Values$Iterator()
        {
        this(null, null, true);
        }
    
    public PartitionedService$PartitionConfig$Map$Values$Iterator(String sName, Component compParent, boolean fInit)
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
        return new PartitionedService$PartitionConfig$Map$Values$Iterator();
        }
    
    /**
     * Return the relative parent corresponding to the @module
     * annotation type.
     * 
     * @return the parent component, possibly null
     */
    private final Component get_Module()
        {
        // The module is four levels up, one more than the owning Values collection's module, so
        // both resolve to the same component.
        return this.get_Parent().get_Parent().get_Parent().get_Parent();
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
            // The slash form is converted to dots before lookup; a failure becomes
            // NoClassDefFoundError. The Values static initializer calls this method.
            clz = Class.forName("com.tangosol.coherence/component/util/daemon/queueProcessor/service/grid/PartitionedService$PartitionConfig$Map$Values$Iterator".replace('/', '.'));
            }
        catch (ClassNotFoundException e)
            {
            throw new NoClassDefFoundError(e.getMessage());
            }
        return clz;
        }
    }
