package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.message.RequestMessage;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid;
import com.tangosol.io.ReadBuffer;
import com.tangosol.io.WriteBuffer;
import com.tangosol.util.ExternalizableHelper;
import com.tangosol.util.WrapperException;

import java.io.IOException;

/**
 * Request carrying a partition count. When it is received, it is handed to the owning distribution
 * strategy, and it owns a child Poll that collects the outcome.
 */
public class PartitionedService$AutonomousDistributionStrategy$DistributionRequest
        extends RequestMessage {
    private int __m_PartitionCount;

    // Default constructor
    public PartitionedService$AutonomousDistributionStrategy$DistributionRequest() {
        this(null, null, true);
    }

    // Initializing constructor
    public PartitionedService$AutonomousDistributionStrategy$DistributionRequest(String sName,
            Component compParent, boolean fInit) {
        // The base constructor is told not to initialize, so __init runs once, here, and only when
        // fInit is true.
        super(sName, compParent, false);
        if (fInit) {
            __init();
        }
    }

    // Factory method
    public static Component get_Instance() {
        return new PartitionedService$AutonomousDistributionStrategy$DistributionRequest();
    }

    // Accessor for the property "Module"
    private final Component get_Module() {
        // Module is the parent of the strategy this message is linked to.
        return this.get_Parent().get_Parent();
    }

    // Accessor for the property "PartitionCount"
    /**
     * Getter for property PartitionCount.<p>
     */
    public int getPartitionCount() {
        return __m_PartitionCount;
    }

    // Declared at the super level
    /**
     * Post-deserialize notification.
     */
    public void onReceived() {
        // Base receipt handling runs first, so the message is complete before the strategy acts on
        // it.
        super.onReceived();

        ((PartitionedService$AutonomousDistributionStrategy) get_Parent())
                .onDistributionRequest(this);
    }

    // Accessor for the property "PartitionCount"
    /**
     * Setter for property PartitionCount.<p>
     */
    public void setPartitionCount(int cPartitions) {
        __m_PartitionCount = cPartitions;
    }

    // Declared at the super level
    /**
     * Setter for property Service.<p>
     * Links this message to the service's distribution strategy.
     */
    public void setService(Grid service) {
        Component strategy = (Component) ((PartitionedService) service).getDistributionStrategy();
        if (get_Parent() != strategy)
            {
            // instantiateMessage has set the service (and linked it) before post sets it again
            strategy._linkChild(this);
            }
        // The message is linked under the strategy before the service is set. onReceived relies on
        // get_Parent() being that strategy. The cast fails if the service is not a
        // PartitionedService.
        super.setService(service);
    }

    // Accessor for the virtual constant "CLASS"
    /**
     * Return Class object that corresponds to this Component class.
     */
    public static Class get_CLASS() {
        try {
            return Class
                    .forName(
                            "com/tangosol/coherence/component/util/daemon/queueProcessor/service/grid/PartitionedService$AutonomousDistributionStrategy$DistributionRequest"
                                    .replace('/', '.'));
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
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

        // state initialization: public and protected properties
        try {
            setMessageType(35);
        } catch (java.lang.Exception e) {

            // re-throw as a runtime exception
            throw new WrapperException(e);
        }

        // containment initialization: children
        _addChild(new PartitionedService$AutonomousDistributionStrategy$DistributionRequest$Poll("Poll", this, true),
                "Poll");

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
     * Read the external form of the Message from the passed BufferInput.
     *
     * @param input  the BufferInput to read the Message from
     *
     * @exception IOException  if an I/O exception occurs
     */
    public void read(ReadBuffer.BufferInput input) throws IOException {
        super.read(input);
        // Read order must mirror write: base fields first, then the single partition-count int.
        setPartitionCount(ExternalizableHelper.readInt(input));
    }

    // Declared at the super level
    /**
     * Write the external form of the Message to the passed BufferOutput.
     *
     * @param output  the BufferOutput to write the Message to
     *
     * @exception IOException  if an I/O exception occurs
     */
    public void write(WriteBuffer.BufferOutput output) throws IOException {
        super.write(output);
        // Written after the base fields, in the same position that read expects.
        ExternalizableHelper.writeInt(output, getPartitionCount());
    }
}
