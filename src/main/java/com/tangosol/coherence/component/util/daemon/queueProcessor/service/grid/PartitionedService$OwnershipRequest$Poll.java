package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.Message;
import com.tangosol.coherence.component.net.Poll;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$Response;
import com.tangosol.net.partition.PartitionSet;

/**
 * Poll for an OwnershipRequest; collects the ownership conflicts
 * reported by the responding members.
 */
public class PartitionedService$OwnershipRequest$Poll
        extends    Poll
    {
    // ---- Fields declarations ----
    
    /**
     * Property ConflictCount
     *
     * The latest number of ownership conflicts; -1 if a member responded
     * without a value.
     */
    private transient int __m_ConflictCount;
    
    /**
     * Property ConflictPartitions
     *
     * The latest set of ownership conflicting partitions.
     */
    private transient PartitionSet __m_ConflictPartitions;
    
    // ---- Constructors ----
    
    public PartitionedService$OwnershipRequest$Poll()
        {
        this(null, null, true);
        }
    
    public PartitionedService$OwnershipRequest$Poll(String sName, Component compParent, boolean fInit)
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
        return new PartitionedService$OwnershipRequest$Poll();
        }
    
    /**
     * Return the relative parent corresponding to the @module
     * annotation type.
     * 
     * @return the parent component, possibly null
     */
    private final Component get_Module()
        {
        // The module is two levels up: past the owning OwnershipRequest to that request's own
        // parent.
        return this.get_Parent().get_Parent();
        }
    
    // ---- Accessors ----
    
    // Accessor for the property "ConflictCount"
    /**
     * Getter for property ConflictCount.<p>
     * The latest number of ownership conflicts; -1 if a member responded
     * without a value.
     */
    public int getConflictCount()
        {
        return __m_ConflictCount;
        }
    
    // Accessor for the property "ConflictPartitions"
    /**
     * Getter for property ConflictPartitions.<p>
     * The latest set of ownership conflicting partitions.
     */
    public PartitionSet getConflictPartitions()
        {
        return __m_ConflictPartitions;
        }
    
    // ---- Poll-driven calls ----
    
    /**
    * This method is called when the Poll completes; reports the conflict
    * count to the service.
    */
    protected void onCompletion()
        {
        PartitionedService service = (PartitionedService) getService();
        
        // The parent must be the OwnershipRequest that added this poll as its "Poll" child; any
        // other parent fails the cast.
        PartitionedService$OwnershipRequest request =
           (PartitionedService$OwnershipRequest) get_Parent();
        
        // The count goes to the service before super.onCompletion. It is 0 if no response ever
        // produced conflicts, and -1 if a member answered without a value.
        service.onOwnershipRequestCompleted(getConflictCount(), request.isRestore());
        
        super.onCompletion();
        }
    
    // Accessor for the property "ConflictCount"
    /**
     * Setter for property ConflictCount.<p>
     * The latest number of ownership conflicts; -1 if a member responded
     * without a value.
     */
    protected void setConflictCount(int cConflict)
        {
        __m_ConflictCount = cConflict;
        }
    
    // Accessor for the property "ConflictPartitions"
    /**
     * Setter for property ConflictPartitions.<p>
     * The latest set of ownership conflicting partitions.
     */
    protected void setConflictPartitions(PartitionSet parts)
        {
        __m_ConflictPartitions = parts;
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
    
    // Declared at the super level
    public void onResponse(Message msg)
        {
        // Responses that arrive after close are dropped. A late response therefore cannot change
        // ConflictCount or ConflictPartitions once the poll has closed.
        if (isClosed())
            {
            // ignore responses in post-processing
            return;
            }
        PartitionedService service = (PartitionedService) getService();
        
        // The response value must be an int[] or null; any other type throws ClassCastException.
        int[] aiOwn = (int[]) ((Grid$Response) msg).getValue();
        
        // a response without a value stops the request
        if (aiOwn == null)
            {
            // -1 marks a missing value. close() ends the poll at once without waiting for other
            // members, and super.onResponse is not called for this message.
            setConflictCount(-1);
            close();
            }
        else
            {
            // The conflict set gathered so far is passed in, along with the sender's id and the
            // service's in-progress count.
            PartitionSet partsConflict = service.calculateOwnershipConflicts(
                msg.getFromMember().getId(), aiOwn, service.getOwnershipInProgress(),
                getConflictPartitions());
            // A null result leaves both the set and the count unchanged, so the count always
            // matches the last non-null set.
            if (partsConflict != null)
                {
                setConflictPartitions(partsConflict);
                // The count is the number of partitions in the set; for example, a set holding
                // partitions 3 and 7 gives 2.
                setConflictCount(partsConflict.cardinality());
                }
        
            super.onResponse(msg);
            }
        }
    
    /**
     * Return the Class of this component.
     */
    public static Class get_CLASS()
        {
        Class clz;
        try
            {
            clz = Class.forName("com.tangosol.coherence/component/util/daemon/queueProcessor/service/grid/PartitionedService$OwnershipRequest$Poll".replace('/', '.'));
            }
        catch (ClassNotFoundException e)
            {
            throw new NoClassDefFoundError(e.getMessage());
            }
        return clz;
        }
    }
