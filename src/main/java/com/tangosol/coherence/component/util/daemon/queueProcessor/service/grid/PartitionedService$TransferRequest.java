/*
 * Message that carries one partition storage to another member. It holds a partition, a storage
 * index and a last-transfer flag, which read and write put after the base message fields. __init
 * creates a child Poll named "Poll" that gathers the receiver's answer for this request. On
 * arrival, onReceived gives the request to the service's onTransferRequest after the base message
 * handling.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.message.RequestMessage;
import com.tangosol.io.ReadBuffer;
import com.tangosol.io.WriteBuffer;
import com.tangosol.util.ExternalizableHelper;
import com.tangosol.util.WrapperException;

import java.io.IOException;

/**
 * TransferRequest carries one storage (Store 0 for the primary, otherwise
 * the backup index) of a partition to another member. A primary transfer
 * also answers the DistributionRequest it was sent for; its last request
 * completes that request's poll.
 */
public class PartitionedService$TransferRequest
        extends    RequestMessage
    {
    // ---- Fields declarations ----

    // the receiver answers a backup index (> 0) that the sender keeps, or one of these
    public static final int RESPONSE_INCOMPLETE = 0;
    public static final int RESPONSE_REJECT     = -1;
    public static final int RESPONSE_RELEASE    = -2;

    /**
     * Set on the final request of a transfer; it travels as a boolean after the store.
     */
    private boolean __m_LastTransfer;
    private int     __m_Partition;
    /**
     * 0 for the primary storage, otherwise the backup index. TransferControl queues only store 0
     * on receipt.
     */
    private int     __m_Store;

    // ---- Constructors ----

    public PartitionedService$TransferRequest()
        {
        this(null, null, true);
        }

    public PartitionedService$TransferRequest(String sName, Component compParent, boolean fInit)
        {
        super(sName, compParent, false);
        if (fInit)
            {
            __init();
            }
        }

    public static Component get_Instance()
        {
        return new PartitionedService$TransferRequest();
        }

    private final Component get_Module()
        {
        return this.get_Parent();
        }

    // ---- Accessors ----

    public int getPartition()
        {
        return __m_Partition;
        }

    public int getStore()
        {
        return __m_Store;
        }

    public boolean isLastTransfer()
        {
        return __m_LastTransfer;
        }

    public void setLastTransfer(boolean fLast)
        {
        __m_LastTransfer = fLast;
        }

    public void setPartition(int iPartition)
        {
        __m_Partition = iPartition;
        }

    public void setStore(int iStore)
        {
        __m_Store = iStore;
        }

    // ---- Message-driven pattern ----

    /**
    * Pass the request to the service; a primary transfer is also a
    * response to the DistributionRequest poll of this member.
    */
    public void onReceived()
        {
        // Base message handling runs first, then the service handles the transfer.
        super.onReceived();

        ((PartitionedService) getService()).onTransferRequest(this);
        }

    public void __init()
        {
        __initPrivate();
        try
            {
            // The type number selects this message class; any failure to set it is rethrown
            // unchecked as WrapperException.
            setMessageType(34);
            }
        catch (Exception e)
            {
            throw new WrapperException(e);
            }
        // Each request owns its own Poll, which finds this request again through get_Parent() in
        // onCompletion.
        _addChild(new PartitionedService$TransferRequest$Poll("Poll", this, true), "Poll");
        set_Constructed(true);
        }

    protected void __initPrivate()
        {
        super.__initPrivate();
        }

    public void read(ReadBuffer.BufferInput input)
            throws IOException
        {
        super.read(input);
        // Fields are read in the same order write() puts them: partition, store, then the last
        // flag. Changing only one side breaks the message format.
        setPartition(ExternalizableHelper.readInt(input));
        setStore(ExternalizableHelper.readInt(input));
        setLastTransfer(input.readBoolean());
        }

    public void write(WriteBuffer.BufferOutput output)
            throws IOException
        {
        super.write(output);
        ExternalizableHelper.writeInt(output, getPartition());
        ExternalizableHelper.writeInt(output, getStore());
        output.writeBoolean(isLastTransfer());
        }

    public static Class get_CLASS()
        {
        return PartitionedService$TransferRequest.class;
        }
    }
