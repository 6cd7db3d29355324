package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.util.ServiceConfig$Map$EntrySet;
import com.tangosol.util.ListMap;

import java.util.Map;

/**
 * The partition config map entry set.<p>
 *
 */
public class PartitionedService$PartitionConfig$Map$EntrySet
        extends    ServiceConfig$Map$EntrySet
    {
    // ---- Fields declarations ----
    
    /**
     * Property __mapChildren
     *
     * Map of child component names to their classes.
     */
    private static ListMap __mapChildren;
    
    // Static initializer
    static
        {
        // Runs once when the class loads. If a child class cannot be found, NoClassDefFoundError
        // fails initialization of this class.
        __initStatic();
        }
    
    // ---- Constructors ----
    
    public PartitionedService$PartitionConfig$Map$EntrySet()
        {
        this(null, null, true);
        }
    
    public PartitionedService$PartitionConfig$Map$EntrySet(String sName, Component compParent, boolean fInit)
        {
        // Passes false so the superclass skips its __init; this class's __init runs only when
        // fInit is true.
        super(sName, compParent, false);
        if (fInit)
            {
            __init();
            }
        }
    
    // Private initializer
    private static void __initStatic()
        {
        // state initialization for static properties
        __mapChildren  = new ListMap();
            {
            // Children are registered under the names "Entry" and "Iterator". Renaming or
            // replacing a child class requires updating this map.
            __mapChildren.put("Entry", PartitionedService$PartitionConfig$Map$EntrySet$Entry.get_CLASS());
            __mapChildren.put("Iterator", PartitionedService$PartitionConfig$Map$EntrySet$Iterator.get_CLASS());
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
        return new PartitionedService$PartitionConfig$Map$EntrySet();
        }
    
    /**
     * Return the relative parent corresponding to the @module
     * annotation type.
     * 
     * @return the parent component, possibly null
     */
    private final Component get_Module()
        {
        // The module is three levels up; the Entry and Iterator children reach the same component
        // by going four levels up.
        return this.get_Parent().get_Parent().get_Parent();
        }
    
    // Declared at the super level
    /**
     * Return the Map of child component names to their classes.
     *
     * @return a Map of child name to child Class
     */
    protected Map get_ChildClasses()
        {
        // The same static map is returned to every instance without copying, so a change made
        // through it affects all EntrySets.
        return __mapChildren;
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
            clz = Class.forName("com.tangosol.coherence/component/util/daemon/queueProcessor/service/grid/PartitionedService$PartitionConfig$Map$EntrySet".replace('/', '.'));
            }
        catch (ClassNotFoundException e)
            {
            throw new NoClassDefFoundError(e.getMessage());
            }
        return clz;
        }
    }
