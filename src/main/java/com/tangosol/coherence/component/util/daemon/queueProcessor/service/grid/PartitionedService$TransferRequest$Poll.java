/*
 * Collects the receiver's answer to one TransferRequest. onResponse stores the response value as
 * the poll's result, and onCompletion passes the parent request and that result to the service's
 * onTransferRequestCompleted.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.Message;
import com.tangosol.coherence.component.net.Poll;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$Response;
import com.tangosol.util.Base;

/**
 * Poll for a TransferRequest: hands the receiver's answer to the service.
 * A receiver that left without answering has rejected the transfer.
 */
public class PartitionedService$TransferRequest$Poll
        extends    Poll
    {
    public PartitionedService$TransferRequest$Poll()
        {
        this(null, null, true);
        }

    public PartitionedService$TransferRequest$Poll(String sName, Component compParent, boolean fInit)
        {
        super(sName, compParent, false);
        if (fInit)
            {
            __init();
            }
        }

    public static Component get_Instance()
        {
        return new PartitionedService$TransferRequest$Poll();
        }

    protected void onCompletion()
        {
        // A poll that completes with no response stored still reports to the service, with
        // RESPONSE_REJECT as the result.
        Object oResult = getResult();
        ((PartitionedService) getService()).onTransferRequestCompleted(
            (PartitionedService$TransferRequest) get_Parent(), oResult == null
                ? Base.makeInteger(PartitionedService$TransferRequest.RESPONSE_REJECT) : oResult);

        // The service is told of the result before the base poll completion runs.
        super.onCompletion();
        }

    public void onResponse(Message msg)
        {
        // The result is set first, so it is already in place if the base response handling
        // completes the poll.
        setResult(((Grid$Response) msg).getValue());

        super.onResponse(msg);
        }

    public void __init()
        {
        __initPrivate();
        set_Constructed(true);
        }

    protected void __initPrivate()
        {
        super.__initPrivate();
        }

    public static Class get_CLASS()
        {
        return PartitionedService$TransferRequest$Poll.class;
        }
    }
