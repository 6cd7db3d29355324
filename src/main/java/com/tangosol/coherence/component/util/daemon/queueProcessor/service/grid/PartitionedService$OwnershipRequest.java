package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.message.RequestMessage;
import com.tangosol.io.ReadBuffer;
import com.tangosol.io.WriteBuffer;
import com.tangosol.util.ExternalizableHelper;
import com.tangosol.util.WrapperException;

import java.io.IOException;

/**
 * OwnershipRequest carries the sender's view of partition ownership.
 * <p/>
 * Unless it is a restore request, the message carries the number of
 * ownership requests in progress; above REQUEST_COUNT_THRESHOLD the
 * primary owner of every partition is sent as well.
 */
public class PartitionedService$OwnershipRequest
        extends    RequestMessage
    {
    // ---- Fields declarations ----
    
    /**
     * Property REQUEST_COUNT_THRESHOLD
     *
     * Request count above which the full partition assignments are sent.
     */
    public static final int REQUEST_COUNT_THRESHOLD = 4;
    
    /**
     * Property RequestAssignments
     *
     * Per-partition owners. Sent only if RequestCount is greater than
     * REQUEST_COUNT_THRESHOLD.
     */
    private int[] __m_RequestAssignments;
    
    /**
     * Property RequestCount
     *
     * Number of ownership requests in progress as sent by the requestor.
     */
    private transient int __m_RequestCount;
    
    /**
     * Property Restore
     *
     * True if the request should be interpreted as a restore request.
     */
    private boolean __m_Restore;
    
    // ---- Constructors ----
    
    public PartitionedService$OwnershipRequest()
        {
        this(null, null, true);
        }
    
    public PartitionedService$OwnershipRequest(String sName, Component compParent, boolean fInit)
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
        return new PartitionedService$OwnershipRequest();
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
    
    // ---- Accessors ----
    
    // Accessor for the property "RequestAssignments"
    /**
     * Getter for property RequestAssignments.<p>
     * Per-partition owners. Sent only if RequestCount is greater than
     * REQUEST_COUNT_THRESHOLD.
     */
    public int[] getRequestAssignments()
        {
        return __m_RequestAssignments;
        }
    
    // Accessor for the property "RequestCount"
    /**
     * Getter for property RequestCount.<p>
     * Number of ownership requests in progress as sent by the requestor.
     */
    public int getRequestCount()
        {
        return __m_RequestCount;
        }
    
    // Accessor for the property "Restore"
    /**
     * Getter for property Restore.<p>
     * True if the request should be interpreted as a restore request.
     */
    public boolean isRestore()
        {
        return __m_Restore;
        }
    
    // ---- Message-driven pattern ----
    
    /**
    * Called when this Message is received; delegates to the
    * PartitionedService.
    */
    public void onReceived()
        {
        // Superclass handling runs first, then the service processes this request.
        super.onReceived();
        
        PartitionedService service = (PartitionedService) getService();
        service.onOwnershipRequest(this);
        }
    
    // Accessor for the property "RequestAssignments"
    /**
     * Setter for property RequestAssignments.<p>
     * Per-partition owners. Sent only if RequestCount is greater than
     * REQUEST_COUNT_THRESHOLD.
     */
    public void setRequestAssignments(int[] ai)
        {
        __m_RequestAssignments = ai;
        }
    
    // Accessor for the property "RequestCount"
    /**
     * Setter for property RequestCount.<p>
     * Number of ownership requests in progress as sent by the requestor.
     */
    public void setRequestCount(int c)
        {
        __m_RequestCount = c;
        }
    
    // Accessor for the property "Restore"
    /**
     * Setter for property Restore.<p>
     * True if the request should be interpreted as a restore request.
     */
    public void setRestore(boolean fRestore)
        {
        __m_Restore = fRestore;
        }
    
    // Initializing constructor
    public void __init()
        {
        // private initialization
        __initPrivate();
        
        // state initialization: public and protected properties
        try
            {
            // A checked exception from the setter is rethrown unchecked as WrapperException,
            // failing construction.
            setMessageType(33);
            }
        catch (Exception e)
            {
            // re-throw as a runtime exception
            throw new WrapperException(e);
            }
        
        // containment initialization: children
        _addChild(new PartitionedService$OwnershipRequest$Poll("Poll", this, true), "Poll");
        
        // signal the end of the initialization
        set_Constructed(true);
        }
    
    // Private initializer
    protected void __initPrivate()
        {
        
        super.__initPrivate();
        }
    
    // Declared at the super level
    /**
     * Read externalized form for this Message.
     * 
     * @param input  input reader
     */
    public void read(ReadBuffer.BufferInput input)
            throws IOException
        {
        super.read(input);
        
        // Wire layout: a restore flag; if it is false, an int request count; if that count exceeds
        // REQUEST_COUNT_THRESHOLD, one int owner per partition. read must consume exactly what
        // write produces, in the same order.
        boolean fRestore = input.readBoolean();
        
        setRestore(fRestore);
        
        if (!fRestore)
            {
            // A restore request carries nothing after the flag, so on the receiver RequestCount
            // stays 0 and RequestAssignments stays null.
            int cAttempt = ExternalizableHelper.readInt(input);
        
            setRequestCount(cAttempt);
        
            // The test is strictly greater than: a count of 4 sends no assignments, while 5 does.
            if (cAttempt > REQUEST_COUNT_THRESHOLD)
                {
                // The array is sized from the receiver's own partition count. If the sender used a
                // different count, the stream is read out of step.
                int cPartitions = ((PartitionedService) getService()).getPartitionCount();
                int aiOwner[] = new int[cPartitions];
        
                for (int iPartition = 0; iPartition < cPartitions; iPartition++)
                    {
                    aiOwner[iPartition] = ExternalizableHelper.readInt(input);
                    }
                
                // Assignments are set only when they were sent; otherwise the property keeps its
                // previous value.
                setRequestAssignments(aiOwner);
                }
            }
        }
    
    // Declared at the super level
    /**
     * Write externalized form for this Message.
     * 
     * @param output  output writer
     */
    public void write(WriteBuffer.BufferOutput output)
            throws IOException
        {
        super.write(output);
        
        PartitionedService service = (PartitionedService) getService();
        
        boolean fRestore = isRestore();
        
        output.writeBoolean(fRestore);
        
        if (!fRestore)
            {
            // The sender writes the service's live in-progress count, not the RequestCount
            // property. The receiver stores the sent value as RequestCount.
            int cAttempt = service.getOwnershipInProgress();
        
            ExternalizableHelper.writeInt(output, cAttempt);
        
            // This must use the same threshold test as read. For example, with a count of 5 and
            // 257 partitions, 257 owner ints follow the count.
            if (cAttempt > REQUEST_COUNT_THRESHOLD)
                {
                int[][] aaiOwner = service.getPartitionAssignments();
        
                int cPartitions = service.getPartitionCount();
                for (int iPartition = 0; iPartition < cPartitions; iPartition++)
                    {
                    // Only element [0] of each partition's assignment row is written. This is the
                    // primary owner named in the class description.
                    ExternalizableHelper.writeInt(output, aaiOwner[iPartition][0]);
                    }
                }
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
            clz = Class.forName("com.tangosol.coherence/component/util/daemon/queueProcessor/service/grid/PartitionedService$OwnershipRequest".replace('/', '.'));
            }
        catch (ClassNotFoundException e)
            {
            throw new NoClassDefFoundError(e.getMessage());
            }
        return clz;
        }
    }
