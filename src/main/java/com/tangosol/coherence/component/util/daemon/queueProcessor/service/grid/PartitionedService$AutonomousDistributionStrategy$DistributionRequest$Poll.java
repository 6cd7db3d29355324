package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.Message;
import com.tangosol.coherence.component.net.Poll;
import com.tangosol.coherence.component.net.message.responseMessage.SimpleResponse;
import com.tangosol.util.Base;

/**
 * Poll for a DistributionRequest. It records success only when the last transfer arrives; any
 * other kind of response counts as failure.
 */
public class PartitionedService$AutonomousDistributionStrategy$DistributionRequest$Poll
        extends Poll {

    // Default constructor
    public PartitionedService$AutonomousDistributionStrategy$DistributionRequest$Poll() {
        this(null, null, true);
    }

    // Initializing constructor
    public PartitionedService$AutonomousDistributionStrategy$DistributionRequest$Poll(String sName,
            Component compParent, boolean fInit) {
        // The base constructor is told not to initialize, so __init runs only once, here, and only
        // when fInit is true.
        super(sName, compParent, false);
        if (fInit) {
            __init();
        }
    }

    // Factory method
    public static Component get_Instance() {
        return new PartitionedService$AutonomousDistributionStrategy$DistributionRequest$Poll();
    }

    // Accessor for the property "Module"
    private final Component get_Module() {
        // Three parents up: this poll, then its request, then the strategy, then the strategy's
        // parent.
        return this.get_Parent().get_Parent().get_Parent();
    }

    // Declared at the super level
    /**
     * Called when all responses have been received; reports the result
     * (failure if none was set) to the distribution strategy.
     */
    protected void onCompletion() {
        Integer IResult = (Integer) getResult();
        // If the poll completes and no result was ever set, this is reported as a failure.
        int nResult = IResult == null ? SimpleResponse.RESULT_FAILURE : IResult.intValue();

        ((PartitionedService$AutonomousDistributionStrategy) get_Parent().get_Parent())
                .onDistributionRequestCompleted(nResult);

        // The strategy is told the outcome before the base completion logic runs.
        super.onCompletion();
    }

    // Declared at the super level
    /**
     * Initializer
     *
     *
     * @see #__init
     */
    public void __init() {
        // private initialization
        __initPrivate();

        // signal the end of the initialization
        set_Constructed(true);
    }

    // Declared at the super level
    /**
     * Private initializer
     *
     *
     * @see #__initPrivate
     */
    protected void __initPrivate() {
        super.__initPrivate();
    }

    // Declared at the super level
    /**
     * Notification of receipt of any response to the Message.
     *
     * @param msg  the response for the request
     */
    public void onResponse(Message msg) {
        if (msg instanceof PartitionedService$TransferRequest) {
            PartitionedService$TransferRequest msgTransfer = (PartitionedService$TransferRequest) msg;
            // Transfers that are not the last one return early and skip super.onResponse, so the
            // poll stays open until the final transfer arrives.
            if (!msgTransfer.isLastTransfer()) {
                return;
            }

            setResult(Base.makeInteger(SimpleResponse.RESULT_SUCCESS));
        } else {
            // Any response that is not a TransferRequest counts as a failure.
            setResult(Base.makeInteger(SimpleResponse.RESULT_FAILURE));
        }

        // The result is set before the base handling, so it is in place if this response completes
        // the poll.
        super.onResponse(msg);
    }

    // Accessor for the virtual constant "CLASS"
    public static Class get_CLASS() {
        try {
            return Class
                    .forName(
                            "com/tangosol/coherence/component/util/daemon/queueProcessor/service/grid/PartitionedService$AutonomousDistributionStrategy$DistributionRequest$Poll"
                                    .replace('/', '.'));
        } catch (ClassNotFoundException e) {
            // A class that cannot find itself by name means a broken class path, so the error is
            // rethrown as an Error.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
